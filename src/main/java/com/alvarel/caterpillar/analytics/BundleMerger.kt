/*
 * Combines the user, event and default parameters of one event into an ordered map.
 */
package com.alvarel.caterpillar.analytics

import android.os.Bundle

interface BundleMerger {
    fun buildParams(userProps: Bundle, eventProps: Bundle, defaultParams: Bundle): LinkedHashMap<String, Any>
}
