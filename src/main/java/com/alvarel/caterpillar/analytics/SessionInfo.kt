/*
 * Session descriptor that Gson writes with a session_id, a module name and device, geo and app
 * details. Because the constructor is private, callers build it through the factory, which assigns
 * a new random UUID as the session ID on every call.
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.annotations.SerializedName
import java.util.UUID

internal data class SessionInfo private constructor(
    @SerializedName("session_id")
    val sessionId: String,
    @SerializedName("module")
    private val module: String,
    @SerializedName("device")
    val deviceLog: DeviceLog,
    @SerializedName("geo")
    val geoLog: GeoLog,
    @SerializedName("app")
    val appInfo: AppInfo
) {

    companion object SessionInfoFactory {

        /**
         * Two sessions built from the same inputs get different IDs, so they are not equal.
         */
        fun create(
            module: String,
            deviceLog: DeviceLog,
            geoLog: GeoLog,
            appInfo: AppInfo
        ): SessionInfo = SessionInfo(
            sessionId = UUID.randomUUID().toString(),
            module = module,
            deviceLog = deviceLog,
            geoLog = geoLog,
            appInfo = appInfo
        )
    }
}
