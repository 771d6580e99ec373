/*
 * Serializes batch requests with a new Gson on each call: keyed requests go as plain JSON, and V0
 * records also yield the digest and the encoded form that a V0 post carries.
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.Gson

internal fun AppendBatchRequest.toJson() = Gson().toJson(this)
/**
 * The app id sent with a record is the trimmed MD5 of its JSON.
 */
internal fun AppendBatchRequestV0.toJsonMd5() = Gson().toJson(this).md5().trim()
/**
 * Base64 is applied twice, with trimming in between.
 */
internal fun AppendBatchRequestV0.toEncodedJson() = Gson().toJson(this).encodeBase64().trim().encodeBase64()
