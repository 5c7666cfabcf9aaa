/*
 * Retrofit interface for the user name, verification code and login endpoints. Most methods return
 * Observable<ApiResult<…>> for RxJava, but sendCode returns a Call that does nothing until it is
 * executed or enqueued.
 */
package com.midaza.dottoolclient.api

import com.google.gson.JsonObject
import com.midaza.dottoolclient.model.ApiResult
import com.midaza.dottoolclient.model.UpdateUserNameDto
import com.midaza.dottoolclient.model.User

import io.reactivex.Observable

import org.json.JSONObject

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface UserServiceConfig {

    /**
     * The explicit JSON headers are required by this endpoint; the path names the server
     * controller action.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")//需要添加头
    @POST("DotUser/PostUpdateUserName")//这边是访问的controller中的方法的名称
    fun updateUserName(@Body dto: UpdateUserNameDto): Observable<ApiResult<Unit>>

    @Headers("Content-Type: application/json", "Accept: application/json")//需要添加头
    @POST("DotUser/PostSendCode")//这边是访问的controller中的方法的名称
    fun postSendCode(@Body tel: String): Observable<ApiResult<Unit>>

    /**
     * tel and code become path segments; appName and appVersion default to empty strings and are
     * still sent as query parameters.
     */
    @GET("DotUser/GetvalidateCode/{tel}/{code}")
    fun getValidateCode(@Path("tel") tel: String,
                        @Path("code") code: String,
                        @Query("appName") appName: String = "",
                        @Query("appVersion") appVersion: String = "")
            : Observable<ApiResult<List<User>>>

    /**
     * Takes a Gson JsonObject, so the caller decides which login fields go into the body.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")//需要添加头
    @POST("User/ValidLogin")//这边是访问的controller中的方法的名称
    fun passwordLogin(@Body jsonObject: JsonObject): Observable<ApiResult<User>>

    //发送验证码
    @POST("User/PostSendCode")
    @Headers("Content-Type: application/json", "Accept: application/json")//需要添加头
    fun sendCode(@Body tel: String): Call<JSONObject>
}
