package com.alvarel.caterpillar.analytics

import android.os.Bundle
import java.util.LinkedHashMap

class EventParamsBuilder : BundleMerger {
    object EventParamsBuilderFactory {
        fun create() = EventParamsBuilder()
    }

    override fun buildParams(
        userProps: Bundle,
        eventProps: Bundle,
        defaultParams: Bundle
    ): LinkedHashMap<String, Any> = linkedMapOf<String, Any>().apply {
        if (!defaultParams.isEmpty) put("dp", bundleToMap(defaultParams))
        if (!userProps.isEmpty) put("up", bundleToMap(userProps))
        put("ep", bundleToMap(eventProps))
    }
}
