/*
 * Keeps a numeric PIN in a key-value store as a random 16-byte salt and a Base64 SHA-256 digest of
 * the salt followed by the PIN's UTF-8 bytes, and later checks entries against that pair.
 * verifyPin can only succeed after setPin has stored both values. hasPin, isBiometricEnabled and
 * setBiometricEnabled treat a missing or empty salt or hash as no PIN. clearPin removes both
 * values and turns the biometric flag off.
 */
package com.torvidex.flutter_hbb

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class MpinManager(
    private val store: KeyValueStore,
    private val random: SecureRandom = SecureRandom(),
) {
    companion object MpinHelper {
        private const val KEY_SHARED_PREFERENCES = "remote_dots_mpin_prefs"
        private const val MPIN_SALT_B64_KEY = "mpin_salt_b64"
        private const val MPIN_HASH_B64_KEY = "mpin_hash_b64"
        private const val MPIN_BIOMETRIC_ENABLED_KEY = "mpin_biometric_enabled"

        /**
         * Backs the manager with the app-private shared preferences file and the default
         * SecureRandom.
         */
        fun create(context: Context): MpinManager {
            val prefs = context.getSharedPreferences(
                KEY_SHARED_PREFERENCES,
                Context.MODE_PRIVATE,
            )
            return MpinManager(
                store = SharedPreferencesStore(prefs),
            )
        }

        // At least four ASCII digits.
        fun isValidPin(pin: String): Boolean = pin.length >= 4 && pin.all { it in '0'..'9' }

        /**
         * The salt is fed to the digest before the PIN, so the same PIN under a new salt gives a
         * different hash.
         */
        fun hashPin(salt: ByteArray, pin: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(salt)
            digest.update(pin.toByteArray(Charsets.UTF_8))
            return Base64.getEncoder().encodeToString(digest.digest())
        }

        // Compares every character without an early exit so timing does not reveal the mismatch position.
        fun constantTimeEquals(a: String, b: String): Boolean {
            // hashPin output is always 44 characters, so for two of its hashes this early exit
            // never fires.
            if (a.length != b.length) {
                return false
            }
            var diff = 0
            for (i in a.indices) {
                diff = diff or (a[i].code xor b[i].code)
            }
            return diff == 0
        }
    }

    fun hasPin(): Boolean {
        val salt = store.getString(MPIN_SALT_B64_KEY)
        val hash = store.getString(MPIN_HASH_B64_KEY)
        return !salt.isNullOrEmpty() && !hash.isNullOrEmpty()
    }

    /**
     * An invalid PIN such as "123" or "12a4" returns false and leaves the store untouched. A valid
     * PIN replaces any earlier salt and hash.
     */
    fun setPin(pin: String): Boolean {
        if (!isValidPin(pin)) {
            return false
        }
        val salt = ByteArray(16)
        random.nextBytes(salt)
        val saltB64 = Base64.getEncoder().encodeToString(salt)
        val hashB64 = hashPin(salt, pin)
        store.putString(MPIN_SALT_B64_KEY, saltB64)
        store.putString(MPIN_HASH_B64_KEY, hashB64)
        return true
    }

    fun verifyPin(pin: String): Boolean {
        val saltB64 = store.getString(MPIN_SALT_B64_KEY) ?: return false
        val expectedHashB64 = store.getString(MPIN_HASH_B64_KEY) ?: return false
        if (saltB64.isEmpty() || expectedHashB64.isEmpty()) {
            return false
        }
        // A stored salt that is not valid Base64 makes decode throw, and that is reported as a
        // failed match.
        return try {
            val salt = Base64.getDecoder().decode(saltB64)
            val hashB64 = hashPin(salt, pin)
            constantTimeEquals(hashB64, expectedHashB64)
        } catch (_: IllegalArgumentException) {
            false
        }
    }

    fun clearPin() {
        store.putString(MPIN_SALT_B64_KEY, null)
        store.putString(MPIN_HASH_B64_KEY, null)
        store.putBoolean(MPIN_BIOMETRIC_ENABLED_KEY, false)
    }

    fun isBiometricEnabled(): Boolean {
        return hasPin() && store.getBoolean(MPIN_BIOMETRIC_ENABLED_KEY, false)
    }

    fun setBiometricEnabled(enabled: Boolean) {
        // Enabling is refused while no PIN exists, so the flag stays false until setPin succeeds.
        store.putBoolean(MPIN_BIOMETRIC_ENABLED_KEY, enabled && hasPin())
    }
}
