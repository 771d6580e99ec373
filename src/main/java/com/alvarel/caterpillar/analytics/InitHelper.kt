/*
 * Builds the SessionInfo that goes with uploads, from the package, the device, the default time
 * zone and a device id. getCreateSessionRequest gathers the parts. newDeviceLog chooses between
 * the advertising id and a random id kept in AdvIdStorage. getOrCreateDeviceId creates that random
 * id the first time it is needed, and the same id is reused afterwards.
 */
package com.alvarel.caterpillar.analytics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build.MANUFACTURER
import android.os.Build.MODEL
import android.os.Build.VERSION.RELEASE
import android.os.Build.VERSION.SDK_INT
import androidx.ads.identifier.AdvertisingIdClient
import androidx.work.await
import java.util.TimeZone
import java.util.UUID

internal suspend fun getCreateSessionRequest(
    ctx: Context,
    canCollectAdvId: Boolean,
    advIdStorage: AdvIdStorage
): SessionInfo {
    val appId = ctx.packageName
    val deviceLog = ctx.newDeviceLog(canCollectAdvId, advIdStorage)
    // The id of the default zone, such as Europe/Paris, the same in every locale.
    val geoLog = GeoLog(TimeZone.getDefault().id)
    val appInfo =
        ctx.packageManager.getPackageInfo(
            ctx.packageName,
            PackageManager.GET_ACTIVITIES
        ).let { AppInfo(buildNumber = it.versionCode, buildVersion = it.versionName.orEmpty(), packageName = ctx.packageName) }

    return SessionInfo.create(appId, deviceLog, geoLog, appInfo)
}

// Random id kept in storage, used when the advertising id is not available.
fun getOrCreateDeviceId(advIdStorage: AdvIdStorage): String {
    // An empty id means none is stored yet. Once it is set, every later call returns the same
    // value.
    if (advIdStorage.getAdvId().isEmpty()) {
        advIdStorage.saveAdvId(UUID.randomUUID().toString())
    }
    // The id is read back from storage rather than taken from the new UUID, so the caller gets
    // whatever storage now holds.
    return advIdStorage.getAdvId()
}

/**
 * osVersion is the API level as a float (for example, 34 gives 34.0), while os is the release
 * string. deviceModel joins the manufacturer and the model with a hyphen: a manufacturer X and a
 * model Y give X-Y.
 */
suspend fun Context.newDeviceLog(canCollectAdvId: Boolean, advIdStorage: AdvIdStorage) = DeviceLog(
    osVersion = SDK_INT.toFloat(),
    advId = if (canCollectAdvId) {
        // Any failure reading the advertising id falls back to the stored random id, so building
        // the session never fails here.
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(this).await().id
        } catch (e: Throwable) {
            getOrCreateDeviceId(advIdStorage)
        }
    } else {
        getOrCreateDeviceId(advIdStorage)
    }, deviceModel = "${MANUFACTURER}-${MODEL}", os = RELEASE
)
