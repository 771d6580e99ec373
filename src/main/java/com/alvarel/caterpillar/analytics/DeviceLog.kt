/*
 * Describes a device for Gson serialization, each property mapped to a short JSON key such as dm
 * for the model.
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.annotations.SerializedName

data class DeviceLog(
    @SerializedName("browser") val browser: String,
    @SerializedName("browser_v") val browserVersion: Int,
    @SerializedName("os_v") val osVersion: Float,
    @SerializedName("advid") val advId: String,
    @SerializedName("platform") val platform: String,
    @SerializedName("dm") val deviceModel: String,
    @SerializedName("os") val os: String,
) {
    /**
     * Android shortcut that sets browser to empty, browserVersion to 0 and platform to android,
     * then fills the other four fields positionally.
     */
    constructor(osVersion: Float, advId: String, deviceModel: String, os: String) : this(
        "",
        0,
        osVersion,
        advId,
        "android",
        deviceModel,
        os
    )
}
