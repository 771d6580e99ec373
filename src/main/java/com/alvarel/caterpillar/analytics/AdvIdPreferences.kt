/*
 * Stores the ADV_ID string and a FIRST_OPEN flag in the private hcmb_pref SharedPreferences file.
 * Callers get instances only through the companion's create. The write methods go through one
 * shared editor and use apply(), so the disk write happens asynchronously while reads go straight
 * to prefs.
 */
package com.alvarel.caterpillar.analytics

import android.content.Context
import android.content.SharedPreferences

internal class AdvIdPreferences private constructor(context: Context) : AdvIdStorage {

    private val prefs: SharedPreferences
    private val editor: SharedPreferences.Editor

    init {
        prefs = context.getSharedPreferences("hcmb_pref", Context.MODE_PRIVATE)
        editor = prefs.edit()
    }

    override fun markFirstOpen() {
        editor
            .putBoolean("FIRST_OPEN", false)
            .apply()
    }

    override fun saveAdvId(value: String) {
        editor
            .putString("ADV_ID", value)
            .apply()
    }
    /**
     * An unset ADV_ID reads as an empty string rather than null.
     */
    override fun getAdvId(): String = prefs.getString("ADV_ID", "") ?: ""

    /**
     * Reads true until markFirstOpen has stored false.
     */
    override fun isFirstOpen(): Boolean = prefs.getBoolean("FIRST_OPEN", true)

    companion object AdvIdPreferencesFactory {
        fun create(context: Context): AdvIdPreferences =
            AdvIdPreferences(context)
    }
}
