package com.alvarel.caterpillar.analytics

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class HoneyCombClient() {
    private val retrofit: Retrofit

    init {
        val okHttpClient = OkHttpClient.Builder().build()
        retrofit = Retrofit.Builder()
            .baseUrl("https://api.example/v1/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
    }

    fun createService() : HoneyCombService {
        return retrofit.create(HoneyCombService::class.java)
    }

}
