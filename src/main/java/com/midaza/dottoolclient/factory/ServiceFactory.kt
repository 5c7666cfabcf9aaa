package com.midaza.dottoolclient.factory

import android.os.Handler
import android.os.Looper
import java.lang.reflect.Type
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit services of the app's server.
 */
object ServiceFactory {
    const val BASE_URL = "http://dot-server.example:8066/"

    private val mainHandler = Handler(Looper.getMainLooper())

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
                .baseUrl(BASE_URL)
                // org.json answers (UserServiceConfig.sendCode) are read by org.json, the rest by Gson
                .addConverterFactory(object : Converter.Factory() {
                    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit) =
                            if (type == JSONObject::class.java) Converter<ResponseBody, JSONObject> { JSONObject(it.string()) } else null
                })
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                // Call callbacks touch views, so they run on the main thread.
                .callbackExecutor { mainHandler.post(it) }
                .build()
    }

    fun <T> create(service: Class<T>): T = retrofit.create(service)
}
