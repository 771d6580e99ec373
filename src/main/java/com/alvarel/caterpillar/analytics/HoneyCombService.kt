/*
 * Declares the one upload endpoint, a POST to events resolved against the client's base URL; every
 * post names its app in the appId header.
 */
package com.alvarel.caterpillar.analytics

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface HoneyCombService {
    /** [appKey] carries the IV of an encrypted body; Retrofit leaves a null header out. */
    @POST("events")
    fun postEvent(
        @Header("appKey") appKey: String? = null,
        @Header("appId") appId: String,
        @Body body: RequestBody
    ): Call<Void>
}
