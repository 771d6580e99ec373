// Stand-in for the collection server behind HoneyCombClient's base URL, which can't be reached here.
// Written from the library's own calls (HoneyCombService): it listens on loopback, answers each post
// with 200, and keeps and prints what each post carried, decrypted or decoded.
package com.alvarel.caterpillar.analytics.stubs

import com.google.common.io.BaseEncoding
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class CollectionServer : Dispatcher() {
    private val server = MockWebServer()
    private val hex = BaseEncoding.base16().lowerCase()

    /** What each post carried, in order of arrival. */
    val received = LinkedBlockingQueue<JsonObject>()

    val baseUrl: String get() = server.url("/v1/").toString()

    fun start() = apply {
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8()
        val appId = request.getHeader("appId").orEmpty()
        val iv = request.getHeader("appKey")
        val carried = if (iv != null) {
            // Encrypted post: AES-GCM under the MD5 of the app id, with the IV the post carries.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(md5(appId), "AES"), GCMParameterSpec(128, hex.decode(iv)))
            val payload = JsonParser.parseString(body).asJsonObject["payload"].asString
            String(cipher.doFinal(hex.decode(payload)))
        } else {
            // V0 post: the JSON, Base64 twice; the app id is the JSON's MD5.
            val json = String(Base64.getDecoder().decode(Base64.getDecoder().decode(body)))
            val md5 = hex.encode(md5(json))
            if (md5 != appId) return MockResponse().setResponseCode(400).also { println("rejected V0 post: md5 mismatch") }
            json
        }
        println("collection server received ${if (iv != null) "encrypted" else "V0"} post: $carried")
        received.add(JsonParser.parseString(carried).asJsonObject)
        return MockResponse()
    }

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray())
}
