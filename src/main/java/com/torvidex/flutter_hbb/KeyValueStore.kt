/*
 * Defines keyed reads and writes of strings and booleans for a settings store.
 */
package com.torvidex.flutter_hbb

interface KeyValueStore {
    fun getString(key: String): String?

    // A null value removes the key.
    fun putString(key: String, value: String?)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean

    fun putBoolean(key: String, value: Boolean)
}
