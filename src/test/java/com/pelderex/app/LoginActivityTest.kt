/*
 * Checks where the login screen sends each role and what it writes to the session preferences. It
 * covers the wrong-password, blank-field, admin and unknown-role refusals, and a saved session
 * skipping the form. The session is cleared before each case, so every result comes from that
 * login alone.
 */
package com.pelderex.app

import com.pelderex.app.AppTest.latestToast
import com.pelderex.app.AppTest.login
import com.pelderex.app.AppTest.session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun eachRoleLandsOnItsDashboardWithItsSession() {
        val roles = mapOf(
            Accounts.kepsek to DashboardKepsekActivity::class.java,
            Accounts.guruWali to DashboardGuruActivity::class.java,
            Accounts.guruBk to DashboardBKActivity::class.java,
            Accounts.siswa to DashboardSiswaActivity::class.java,
            Accounts.ortu to DashboardOrtuActivity::class.java,
        )
        for ((username, dashboard) in roles) {
            // commit() writes synchronously, so the cleared session is in place before the login
            // runs.
            session().edit().clear().commit()
            // next is the intent the login started, or null when it stayed on the form.
            val (_, next) = login(username)
            assertEquals(username, dashboard.name, next?.component?.className)
            val sp = session()
            assertTrue(sp.getBoolean("LOGGED_IN", false))
            assertEquals(username, sp.getString("NIP_USERNAME", null))
            // The default of 0 fails this check, so it proves a positive id was actually written.
            assertTrue(sp.getInt("USER_ID", 0) > 0)
            assertTrue(sp.getString("PROFILE_TYPE", "")!!.isNotEmpty())
            assertTrue(sp.getString("PROFILE_REF", "")!!.isNotEmpty())
        }
        // the wali kelas's flag comes from the classes the server has
        session().edit().clear().commit()
        login(Accounts.guruWali)
        // Each default is the opposite of the expected value, so a flag that was never written
        // fails the check.
        assertTrue(session().getBoolean("IS_WALI_KELAS", false))
        session().edit().clear().commit()
        login(Accounts.guruMapel)
        assertFalse(session().getBoolean("IS_WALI_KELAS", true))
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val (_, next) = login(Accounts.siswa, "salah")
        assertNull(next)
        assertEquals("Username atau password salah", latestToast())
        assertFalse(session().getBoolean("LOGGED_IN", false))
    }

    @Test
    fun emptyFieldAsksForTheLoginData() {
        // A username of only spaces counts as empty, so the input is trimmed before the check.
        val (_, next) = login("   ", "password123")
        assertNull(next)
        assertEquals("Silakan isi data login", latestToast())
    }

    @Test
    fun adminIsRefusedAndItsSessionCleared() {
        val (_, next) = login(Accounts.admin)
        assertNull(next)
        assertEquals("Akses Ditolak: Admin silakan login menggunakan PC/Laptop.", latestToast())
        // contains is used instead of getBoolean because the key must be removed, not just set to
        // false.
        assertFalse(session().contains("LOGGED_IN"))
    }

    @Test
    fun unknownRoleKeepsNoSessionSoTheNextLaunchShowsTheForm() {
        // Seeds a logged-in session with a role id of 7, which maps to no dashboard, before the
        // screen is launched.
        session().edit().putBoolean("LOGGED_IN", true).putInt("ROLE_ID", 7).commit()
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals("Role tidak dikenali!", latestToast())
        assertFalse(session().contains("LOGGED_IN"))
        // A second launch finds btnLogin, so the form is shown rather than a redirect.
        assertNotNull(Robolectric.buildActivity(LoginActivity::class.java).setup().get().findViewById(R.id.btnLogin))
    }

    @Test
    fun savedSessionSkipsTheForm() {
        login(Accounts.siswa)
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(DashboardSiswaActivity::class.java.name, shadowOf(again).nextStartedActivity?.component?.className)
        // The screen finishes itself after redirecting, so Back does not return to the login form.
        assertTrue(again.isFinishing)
    }
}
