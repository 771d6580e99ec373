/*
 * Gson payload for one analytics event; when not passed in, uid gets a fresh random UUID and
 * timestamp gets the wall-clock millis at construction.
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.annotations.SerializedName
import java.util.UUID

internal data class HoneycombSignal(
    @SerializedName("event") val event: String,
    @SerializedName("sid") val sid: String,
    @SerializedName("params") val params: Map<String, Any>,
    @SerializedName("uid") val uid: String = UUID.randomUUID().toString(),
    @SerializedName("client_timestamp") val timestamp: Long = System.currentTimeMillis(),
)
