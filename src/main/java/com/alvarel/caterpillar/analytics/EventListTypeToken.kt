package com.alvarel.caterpillar.analytics

import com.google.common.reflect.TypeToken

/**
 * The anonymous subclass keeps List<HoneycombSignal> at runtime, so Gson can build the element type.
 */
internal class EventListTypeToken : TypeToken<List<HoneycombSignal>>()
