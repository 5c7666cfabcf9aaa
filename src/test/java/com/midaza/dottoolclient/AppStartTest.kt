/*
 * Checks that the application built from the manifest is DotToolApplication with App.instance set.
 * It also checks that the launch intent points at UserLoginActivity and that the login screen's
 * account field, send-code row and password field are visible after setup.
 */
package com.midaza.dottoolclient

import android.view.View
import com.midaza.dottoolclient.view.impl.UserLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun bootsFromManifestAndOpensLoginScreen() {
        val application = RuntimeEnvironment.getApplication()
        assertTrue(application is DotToolApplication)
        assertNotNull("Tinker handed the start over to App", App.instance)

        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        // Class names are compared because the launch intent carries only the component's name.
        assertEquals(UserLoginActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(UserLoginActivity::class.java, launch).setup().get()
        listOf(R.id.edtTxtAccount, R.id.linearSendCode, R.id.editPwd).forEach {
            assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility)
        }
    }
}
