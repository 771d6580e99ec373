/*
 * Merges three Bundles into one ordered map keyed dp, up and ep for default, user and event
 * properties.
 */
package com.alvarel.caterpillar.analytics

import android.os.Bundle
import java.util.LinkedHashMap

class EventParamsBuilder : BundleMerger {
    companion object EventParamsBuilderFactory {
        fun create() = EventParamsBuilder()
    }

    override fun buildParams(
        userProps: Bundle,
        eventProps: Bundle,
        defaultParams: Bundle
    ): LinkedHashMap<String, Any> = linkedMapOf<String, Any>().apply {
        if (!defaultParams.isEmpty) put("dp", defaultParams.bundleToMap())
        if (!userProps.isEmpty) put("up", userProps.bundleToMap())
        put("ep", eventProps.bundleToMap())
    }
}
