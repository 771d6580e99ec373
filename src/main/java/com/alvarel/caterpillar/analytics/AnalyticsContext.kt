/*
 * Declares an internal analytics class that is constructed from an application Context.
 */
package com.alvarel.caterpillar.analytics

import android.content.Context

internal class AnalyticsContext(
    applicationContext: Context
) {

}
