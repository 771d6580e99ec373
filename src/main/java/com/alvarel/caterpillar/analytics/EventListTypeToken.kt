package com.alvarel.caterpillar.analytics

import com.google.common.reflect.TypeToken

/**
 * The anonymous subclass keeps List<EventSignal> at runtime, so Gson can build the element type.
 */
class EventListTypeToken : TypeToken<List<EventSignal>>()
