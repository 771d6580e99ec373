/*
 * Small extension helpers that turn strings into Base64 or MD5 hex text and turn bundles into
 * insertion-ordered maps.
 */
package com.alvarel.caterpillar.analytics

import android.os.Bundle
import android.util.Base64
import java.math.BigInteger
import java.security.MessageDigest

internal fun String.encodeBase64() =
    Base64.encode(
        this.toByteArray(Charsets.UTF_8), Base64.NO_WRAP
    ).decodeToString()

/**
 * Keys whose value is null are skipped, so the map can hold fewer entries than the bundle.
 */
internal fun Bundle.bundleToMap(): LinkedHashMap<String, Any> {
    val map = LinkedHashMap<String, Any>()
    for (k in keySet()) {
        val value = get(k)
        if (value != null) {
            map[k] = value
        }
    }
    return map
}

internal fun String.md5(): String {
    val bytes = MessageDigest.getInstance("MD5").digest(this.toByteArray(Charsets.UTF_8))
    // Signum 1 keeps the digest non-negative, and padding restores leading zero digits that
    // toString(16) drops.
    return BigInteger(1, bytes).toString(16).padStart(32, '0')
}
