/*
 * Application delegate that runs under the Tinker loader, so the framework calls it rather than it
 * being the Application itself. When the base context is attached, it installs MultiDex and Tinker
 * through Bugly's Beta. On create, it initializes Bugly, the ActiveAndroid database and the map
 * engine, and then publishes itself through the static instance. Other code reaches the logged-in
 * user and the app identity through that instance.
 */
package com.midaza.dottoolclient

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.multidex.MultiDex

import com.activeandroid.ActiveAndroid
import com.midaza.dottoolclient.model.UserTable
import com.midaza.mapmodule.MapModuleFactory
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import com.tencent.tinker.loader.app.DefaultApplicationLike

class App(
        application: Application,
        tinkerFlags: Int,
        tinkerLoadVerifyFlag: Boolean,
        applicationStartElapsedTime: Long,
        applicationStartMillisTime: Long,
        tinkerResultIntent: Intent?
) : DefaultApplicationLike(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent) {

    /**
     * Holds the logged-in user, and stays null until some caller assigns it.
     */
    var currentUser: UserTable? = null

    override fun onCreate() {
        super.onCreate()
        Bugly.init(application, "YOUR_BUGLY_APP_ID", true)
        ActiveAndroid.initialize(application)
        initMapSDK()
        // Assigned last, so App.instance stays null until every initialization step above has
        // returned.
        instance = this
    }

    override fun onBaseContextAttached(base: Context?) {
        super.onBaseContextAttached(base)
        // Runs before onCreate, so classes in secondary dex files are loadable by the time the
        // SDKs are initialized.
        MultiDex.install(base)
        Beta.installTinker(this)
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    fun registerActivityLifecycleCallback(callbacks: Application.ActivityLifecycleCallbacks) {
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    /**
     * Calls callBack synchronously and only when currentUser is set; with no user the callback is
     * never invoked.
     */
    fun getUserId(callBack: (userId: String) -> Unit) {
        if (currentUser != null) {
            callBack(currentUser!!.userId)
        }
    }

    private fun initMapSDK(){
        val mapEngine = MapModuleFactory.getMapEngine()
        // Passes Bugly.applicationContext rather than application; onCreate calls this only after
        // Bugly.init.
        mapEngine.startWithLicense(Bugly.applicationContext,"YOUR_MAP_SDK_LICENSE")
    }

    fun getAppName(): String {
        return Bugly.applicationContext.packageName
    }

    /**
     * Returns a fixed string that is not read from the package info, so it changes only when
     * edited here.
     */
    fun getVersion(): String {
        return "2.7.2"
    }

    companion object {

        /**
         * Holds the delegate, which references the Application; the private setter leaves onCreate
         * as the only writer.
         */
        @SuppressLint("StaticFieldLeak")
        var instance: App? = null
            private set
    }

}
