/*
 * Builds one Retrofit instance over a default OkHttpClient with Gson conversion and hands out
 * HoneyCombService implementations from it.
 */
package com.alvarel.caterpillar.analytics

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class HoneyCombClient(
    baseUrl: String = System.getProperty(BASE_URL_PROPERTY) ?: "https://api.example/v1/"
) {
    private val retrofit: Retrofit

    init {
        val okHttpClient = OkHttpClient.Builder().build()
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            // Callbacks run on the main thread, as Retrofit does on a device, where RetryingCallback finds a Looper.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
    }

    /**
     * Each call returns a new service proxy, but all proxies share this client's settings and its
     * main-thread callback executor.
     */
    fun createService() : HoneyCombService {
        return retrofit.create(HoneyCombService::class.java)
    }

    companion object {
        /** System property that points the client at another collection server. */
        const val BASE_URL_PROPERTY = "caterpillar.analytics.base_url"
    }

}
