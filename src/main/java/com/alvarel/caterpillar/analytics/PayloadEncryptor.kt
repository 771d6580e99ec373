/*
 * Encrypts a string with AES-GCM under a key derived from the app id and returns both the IV and
 * the ciphertext as lowercase hex.
 */
package com.alvarel.caterpillar.analytics

import com.google.common.io.BaseEncoding
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.text.Charsets.UTF_8

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object PayloadEncryptor {

    fun encrypt(appId: String, payload: String): Pair<String, String> {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Each call uses a fresh random 12-byte IV, so the same payload encrypts differently every
        // time, and the receiver needs this IV back.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val ivSpec = IvParameterSpec(iv)
        // The MD5 digest is 16 bytes, which makes an AES-128 key that depends only on appId.
        val appIdHash = MessageDigest.getInstance("MD5").digest(appId.toByteArray(UTF_8))
        val secretKey = SecretKeySpec(appIdHash, "AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        // The output of doFinal includes the GCM authentication tag after the ciphertext.
        val encryptedBytes = cipher.doFinal(payload.toByteArray(UTF_8))

        val encryptedPayload = BaseEncoding.base16().lowerCase().encode(encryptedBytes)
        val ivHex = BaseEncoding.base16().lowerCase().encode(iv)

        // The pair is (IV hex, ciphertext hex), and the IV hex is always 24 characters.
        return ivHex to encryptedPayload
    }

}
