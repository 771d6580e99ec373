/*
 * Keeps the device id and a first-open flag across launches.
 */
package com.alvarel.caterpillar.analytics

interface AdvIdStorage {
    fun markFirstOpen()
    fun saveAdvId(value: String)
    fun getAdvId(): String
    fun isFirstOpen(): Boolean
}
