/*
 * Gson body that appends a list of events to the job named by job_id; device, geo and app may be
 * null.
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.annotations.SerializedName

internal data class AppendBatchRequest(
    @SerializedName("job_id")
    val jobId: String,
    @SerializedName("events")
    val events: List<HoneycombSignal>,
    @SerializedName("device")
    val device: DeviceLog?,
    @SerializedName("geo")
    val geoLog: GeoLog?,
    @SerializedName("app")
    val appInfo: AppInfo?
)
