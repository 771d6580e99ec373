package com.alvarel.caterpillar.analytics

import android.os.Bundle

/** Logs one event by name with its parameters, as IAnalytics.logEvent does. */
internal typealias LogEventAdapter = (String, Bundle) -> Unit
