/*
 * Gson payload with a timezone under "tz" and an optional IP under "ip".
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.annotations.SerializedName

internal data class GeoLog(
    @SerializedName("tz") val timezone: String,
    @SerializedName("ip") val ip: String = "",
)
