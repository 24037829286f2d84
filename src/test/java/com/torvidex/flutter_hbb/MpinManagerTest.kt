/*
 * Tests MpinManager under Robolectric through its public methods while reading its private
 * preferences file directly, exposing the raw salt, hash and biometric flag. Direct edits use
 * commit(), which writes synchronously, before the manager reads again.
 */
package com.torvidex.flutter_hbb

import android.content.Context
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MpinManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = MpinManager.create(context)
    /**
     * Robolectric resets application state per test, so this file starts empty each time.
     */
    private val prefs = context.getSharedPreferences("remote_dots_mpin_prefs", Context.MODE_PRIVATE)

    @Test
    fun createdManagersShareTheContextsPreferences() {
        manager.setPin("1234")
        assertTrue(prefs.contains("mpin_hash_b64"))
        // A second manager from the same context accepts the PIN, so state lives in preferences,
        // not the instance.
        assertTrue(MpinManager.create(context).verifyPin("1234"))
    }

    @Test
    fun setPinStoresAFreshSaltEachTime() {
        assertTrue(manager.setPin("1234"))
        val firstSalt = prefs.getString("mpin_salt_b64", null)
        assertTrue(manager.setPin("1234"))
        // Equal salts would mean the second call reused the first salt.
        assertNotEquals(firstSalt, prefs.getString("mpin_salt_b64", null))
    }

    @Test
    fun verifyPinMatchesOnlyTheStoredPin() {
        manager.setPin("4321")
        assertTrue(manager.verifyPin("4321"))
        assertFalse(manager.verifyPin("4322"))
    }

    @Test
    fun clearPinRemovesThePinAndBiometricUnlock() {
        manager.setPin("1234")
        manager.setBiometricEnabled(true)
        assertTrue(manager.hasPin())
        manager.clearPin()
        assertFalse(manager.hasPin())
        // Default true lets this pass only if false is stored, not merely absent.
        assertFalse(prefs.getBoolean("mpin_biometric_enabled", true))
        assertFalse(manager.verifyPin("1234"))
    }

    @Test
    fun biometricFlagFollowsTheSetter() {
        manager.setPin("1234")
        manager.setBiometricEnabled(true)
        assertTrue(manager.isBiometricEnabled())
        manager.setBiometricEnabled(false)
        assertFalse(manager.isBiometricEnabled())
    }

    @Test
    fun invalidPinsAreRefusedAndLeaveTheStoredPin() {
        manager.setPin("5678")
        // Empty, too short, a letter, a leading space and non-ASCII digits must each be refused;
        // the pin labels any failure.
        for (pin in listOf("", "123", "12a4", " 1234", "\u0661\u0662\u0663\u0664")) {
            assertFalse(pin, manager.setPin(pin))
        }
        assertTrue(manager.verifyPin("5678"))
        assertTrue(manager.setPin("0000"))
    }

    @Test
    fun storedHashIsSha256OfSaltThenPin() {
        manager.setPin("2468")
        val salt = Base64.getDecoder().decode(prefs.getString("mpin_salt_b64", null))
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt)
        // toByteArray() is UTF-8, so the expected value is Base64 of SHA-256 over salt bytes then
        // PIN bytes.
        digest.update("2468".toByteArray())
        assertEquals(Base64.getEncoder().encodeToString(digest.digest()), prefs.getString("mpin_hash_b64", null))
    }

    @Test
    fun verifyPinFailsWithoutAPinOrWithCorruptedData() {
        assertFalse(manager.verifyPin("1234"))
        manager.setPin("1234")
        // A stored hash that is not the expected digest must fail verification, not throw.
        prefs.edit().putString("mpin_hash_b64", "short").commit()
        assertFalse(manager.verifyPin("1234"))
        manager.setPin("1234")
        prefs.edit().putString("mpin_salt_b64", "not base64!").commit()
        assertFalse(manager.verifyPin("1234"))
    }

    @Test
    fun biometricUnlockNeedsAStoredPin() {
        manager.setBiometricEnabled(true)
        // Default true shows enabling without a PIN stored false.
        assertFalse(prefs.getBoolean("mpin_biometric_enabled", true))
        manager.setPin("1234")
        assertFalse(manager.isBiometricEnabled())
        manager.clearPin()
        // Even forced on, the flag reads disabled while no PIN exists.
        prefs.edit().putBoolean("mpin_biometric_enabled", true).commit()
        assertFalse(manager.isBiometricEnabled())
    }
}
