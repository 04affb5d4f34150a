/*
 * Tests the counsellor (guru BK) dashboard, and defines BkKit, the helpers that the other BK tests
 * import. Each test logs in through AppTest, fixes the server's clock with serverClock, and reads
 * the views directly. The After hook then puts the real clock back. The dashboard's Sunday lock
 * follows the phone's own calendar rather than the server clock, so assertions on the attendance
 * block branch on BkKit.minggu. Answers arrive asynchronously, so tests poll with idleUntil or
 * settle before reading, and BkKit.rows waits for a fresh adapter before it binds rows by hand.
 */
package com.pelderex.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.pelderex.app.AppTest.latestToast
import com.pelderex.app.AppTest.loginTo
import com.pelderex.app.AppTest.serverClock
import com.pelderex.app.AppTest.session
import com.pelderex.app.AppTest.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Steps the guru BK tests share. */
internal object BkKit {
    /** The phone's day decides the Sunday lock. */
    val minggu get() = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY

    /** The n-th school day (Senin..Sabtu) before today: day n of the seed (01-seed.sql, seed_hari). */
    fun hariSekolah(n: Int): LocalDate =
        generateSequence(LocalDate.now().minusDays(1)) { it.minusDays(1) }.filter { it.dayOfWeek != DayOfWeek.SUNDAY }.elementAt(n - 1)

    /** Pulls to refresh, as the finger does (the listener the screen registered). */
    fun pull(v: SwipeRefreshLayout) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(v) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /**
     * Selects the entry whose item equals [label] exactly. first() throws NoSuchElementException
     * when no entry matches, so a mistyped label fails the test at once.
     */
    fun pick(s: Spinner, label: String) {
        s.setSelection((0 until s.count).first { s.getItemAtPosition(it) == label })
        // Runs the main looper 50 ms forward so the spinner's selection listener gets to run
        // before the caller waits for rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** Waits until [rv] gets an adapter other than [before] (each answer sets one; null: the first) and binds every row. */
    fun rows(rv: RecyclerView, before: RecyclerView.Adapter<*>?): List<View> {
        // The failure message carries the latest toast, so a wait that ends without an answer
        // still shows what the screen last reported.
        assertTrue("no answer: ${AppTest.latestToast()}", AppTest.idleUntil { rv.adapter != null && rv.adapter !== before })
        // a selection may fire more than one request: the screen shows the last answer
        do { val seen = rv.adapter; AppTest.settle(1500) } while (rv.adapter !== seen)
        // The unchecked cast lets createViewHolder and bindViewHolder take the concrete holder
        // type; any adapter fits, since only itemView is kept.
        @Suppress("UNCHECKED_CAST") val ad = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each position gets its own fresh holder, bound by hand instead of laid out, so every
        // item is returned however long the list is. For example, an adapter with 3 items gives 3
        // views even if the RecyclerView was never measured.
        return (0 until ad.itemCount).map { i -> ad.createViewHolder(rv, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView }
    }

    /**
     * Reads a child TextView's text as a String. If [id] is not inside [v], findViewById gives
     * null and reading text throws.
     */
    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
}

@RunWith(RobolectricTestRunner::class)
class BkDashboardTest {

    /**
     * Resets the server clock after each test so a fixed time never leaks into the next one.
     */
    @After fun realClock() = serverClock(null)

    @Test
    fun dashboardShowsProfileClockAndTodaysAttendanceAndRefreshes() {
        serverClock("2001-01-08T06:30") // a Monday before check-in closes, with nothing recorded
        val c = loginTo(Accounts.guruBk, DashboardBKActivity::class.java)
        val a = c.get()
        assertEquals("Rina Kusumawati, S.Psi.", a.findViewById<TextView>(R.id.tvNamaGuru).text.toString())
        // Only the server's clock is fixed: tvTanggal is compared with the phone's own date from
        // Date(), in the Indonesian locale.
        assertEquals(SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID")).format(Date()), a.findViewById<TextView>(R.id.tvTanggal).text.toString())
        // Only the HH:mm:ss shape is checked, since the ticking clock moves on while the test
        // runs.
        assertTrue(Regex("\\d\\d:\\d\\d:\\d\\d").matches(a.findViewById<TextView>(R.id.tvJam).text))
        val btn = a.findViewById<MaterialButton>(R.id.btnAbsensiPribadi)
        val badge = a.findViewById<TextView>(R.id.tvBadgeStatusAbsen)
        val masuk = a.findViewById<TextView>(R.id.tvStatusMasukInfo)
        val pulang = a.findViewById<TextView>(R.id.tvStatusPulangInfo)
        val piket = a.findViewById<View>(R.id.menuPiket)
        // On the phone's Sunday the attendance block shows fixed holiday texts. The button stays
        // disabled, and the duty (piket) menu is disabled and dimmed to half alpha.
        if (BkKit.minggu) {
            assertEquals(listOf("TERKUNCI", "LIBUR (HARI MINGGU)", "Libur", "Libur"), listOf(badge.text, btn.text, masuk.text, pulang.text).map { it.toString() })
            assertFalse(btn.isEnabled)
            assertFalse(piket.isEnabled)
            assertEquals(0.5f, piket.alpha)
        } else {
            // The badge starts as the placeholder "Mengecek...", so waiting until it changes
            // ensures the status answer has arrived before the button and infos are read.
            assertTrue(AppTest.idleUntil { badge.text.toString() != "Mengecek..." })
            // the badge shows the server's own words (statusAbsenGuru); the button and infos are the app's for status "belum"
            assertEquals(listOf("Absen Masuk", "Belum Absen", "-"), listOf(btn.text, masuk.text, pulang.text).map { it.toString() })
            assertTrue(btn.isEnabled && piket.isEnabled)
        }
        // the update check: the server's version is the installed one, so no blocking dialog
        settle(1500)
        // getLatestDialog is null only if no dialog has been shown at all in this test, so any
        // update prompt would fail here.
        assertNull(ShadowDialog.getLatestDialog())

        // pull to refresh after check-in has closed
        serverClock("2001-01-08T09:00")
        BkKit.pull(a.findViewById(R.id.swipeRefreshLayout))
        assertEquals("Halaman diperbarui", latestToast())
        if (!BkKit.minggu) {
            assertTrue(AppTest.idleUntil { badge.text.toString() != "Mengecek..." })
            // At 09:00 with nothing recorded, check-in is past its close: both infos take their
            // missed states and the button shows its closed label, disabled.
            assertEquals(listOf("Absen Masuk Ditutup", "Terlewat", "Dibatalkan"), listOf(btn.text, masuk.text, pulang.text).map { it.toString() })
            assertFalse(btn.isEnabled)
        }

        // a day of the counsellor's seeded Cuti (seed days 20..18): shown as the leave, and check-in stays shut
        serverClock("${BkKit.hariSekolah(19)}T06:30")
        BkKit.pull(a.findViewById(R.id.swipeRefreshLayout))
        if (!BkKit.minggu) {
            // The badge is matched by its exact leave text, so the wait ends only once this
            // refresh's answer is shown.
            assertTrue(AppTest.idleUntil { badge.text.toString() == "Anda tercatat Cuti hari ini" })
            assertEquals(listOf("Status: Cuti", "Cuti", "Cuti"), listOf(btn.text, masuk.text, pulang.text).map { it.toString() })
            assertFalse(btn.isEnabled)
        }

        // the clock stops ticking once the screen is gone
        c.pause().stop().destroy()
        // The text is blanked after destroy. If the clock kept ticking, two seconds of idling
        // would write a time back into it.
        val jam = a.findViewById<TextView>(R.id.tvJam).apply { text = "" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("", jam.text.toString())
    }

    @Test
    fun eachMenuOpensItsScreenAndLogoutEndsTheSession() {
        // A weekday at 06:30 with nothing recorded keeps the check-in button enabled, so on
        // non-Sunday runs it can join the menu map below.
        serverClock("2001-01-08T06:30")
        val a = loginTo(Accounts.guruBk, DashboardBKActivity::class.java).get()
        // Lets the dashboard's first answers land before any menu is clicked.
        settle()
        val menus = mapOf(
            R.id.menuJadwal to JadwalMengajarActivity::class.java, R.id.menuJurnal to RiwayatJurnalActivity::class.java,
            R.id.menuNilai to InputNilaiActivity::class.java, R.id.menuPiket to AbsensiSiswaPiketActivity::class.java,
            R.id.menuPelanggaran to InputPelanggaranActivity::class.java, R.id.menuKebaikan to TindakLanjutActivity::class.java,
            R.id.menuEkskul to EkskulActivity::class.java, R.id.menuArsip to ArsipSekolahActivity::class.java,
            R.id.menuAbsensiKelas to LaporanAbsensiKelasActivity::class.java,
            R.id.menuDataPelanggaranSiswa to SemuaPelanggaranActivity::class.java,
            R.id.menuStatistikPelanggaran to StatistikPelanggaranActivity::class.java,
            R.id.layoutProfilRight to PengaturanActivity::class.java,
        ) + (if (BkKit.minggu) emptyMap() else mapOf(R.id.btnAbsensiPribadi to AbsensiGuruActivity::class.java))
        // nextStartedActivity pops the queue of started intents, so each click is checked against
        // its own intent. A click that starts nothing gives null and fails the comparison.
        for ((id, cls) in menus) {
            a.findViewById<View>(id).performClick()
            assertEquals(cls.name, shadowOf(a).nextStartedActivity?.component?.className)
        }

        // Logout first asks for confirmation; only the dialog's positive button ends the session.
        a.findViewById<View>(R.id.btnLogout).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles the main looper so anything the confirmation queued has run before the started
        // activity, toast and finishing state are read.
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // The flags must match exactly. NEW_TASK with CLEAR_TASK clears the dashboard's task, so
        // Back cannot return to it after logout.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertEquals("Berhasil Keluar", latestToast())
        assertTrue(a.isFinishing)
        // The stored login key is gone from the session preferences, so the session ends as well
        // as the screen closing.
        assertFalse(session().contains("NIP_USERNAME"))
    }
}
