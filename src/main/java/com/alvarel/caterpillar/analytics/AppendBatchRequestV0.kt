/*
 * Request body that pairs a job_id with one opaque payload string.
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.annotations.SerializedName

internal data class AppendBatchRequestV0(
    @SerializedName("job_id")
    val jobId: String,
    @SerializedName("payload")
    val payload: String
)
