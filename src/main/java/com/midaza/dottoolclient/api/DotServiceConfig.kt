/*
 * Retrofit interface for the dot, beacon and task endpoints, with paths relative to the base URL
 * of whatever Retrofit instance creates it. Each method returns an RxJava Observable of the
 * server's ApiResult envelope, so no request is sent until it is subscribed.
 */
package com.midaza.dottoolclient.api

import com.midaza.dottoolclient.model.ApiResult
import com.midaza.dottoolclient.model.BatchUploadDotDto
import com.midaza.dottoolclient.model.CompleteTaskModel
import com.midaza.dottoolclient.model.DotTaskDetailsModel
import com.midaza.dottoolclient.model.DotTaskModel
import com.midaza.model.BeaconInfo

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface DotServiceConfig {

    /**
     * dotId is substituted into the path and the BeaconInfo is serialized as the request body.
     */
    @POST("Dot/PostBeaconInfo/{dotId}")
    fun postBeaconInfo(@Path("dotId") dotId: String, @Body requestBody: BeaconInfo): Observable<ApiResult<Unit>>

    /**
     * Has the same path-plus-body shape as postBeaconInfo but calls the delete action.
     */
    @POST("Dot/PostDelBeaconInfo/{dotId}")
    fun postDelBeaconInfo(@Path("dotId") dotId: String, @Body requestBody: BeaconInfo): Observable<ApiResult<Unit>>

    @GET("DotTask/GetTasksByUserId/{userid}")
    fun getTasksByUserId(@Path("userid") userId: String): Observable<ApiResult<ArrayList<DotTaskModel>>>

    @GET("DotTask/GetDotTaskInfoByDotid/{dotid}")
    fun getDotTaskInfoByDotid(@Path("dotid") dotId: String): Observable<ApiResult<DotTaskDetailsModel>>

    @GET("DotTask/GetDotInfosByBdid/{bdId}")
    fun getDotInfosByBdid(@Path("bdId") bdId: String): Observable<ApiResult<List<BeaconInfo>>>

    /**
     * Sends the whole list in a single request; the server answers with a list of ints.
     */
    @POST("Dot/postUploadDots")
    fun postUploadDots(@Body upDotsList: List<BatchUploadDotDto>): Observable<ApiResult<List<Int>>>

    /**
     * Unlike the other path ids this one is an Int, which Retrofit writes into the path as its
     * decimal text.
     */
    @GET("DotUser/GetDotsByUserid/{id}")
    fun getDotsByUserId(@Path("id") id: Int): Observable<ApiResult<ArrayList<CompleteTaskModel>>>

    @GET("DotTask/GetDotInfosByMapid/{mapId}")
    fun getDotInfosByMapid(@Path("mapId") mapId: String): Observable<ApiResult<List<BeaconInfo>>>


}
