/*
 * Implements KeyValueStore over Android SharedPreferences, one read or one edited write per call.
 */
package com.torvidex.flutter_hbb

import android.content.SharedPreferences

class SharedPreferencesStore(
    private val prefs: SharedPreferences,
) : KeyValueStore {
    override fun getString(key: String): String? = prefs.getString(key, null)

    // The editor removes a key put as null.
    override fun putString(key: String, value: String?) {
        // apply() updates memory at once and saves to disk later, so reads see the write
        // immediately.
        prefs.edit().putString(key, value).apply()
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    override fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }
}
