/*
 * Robolectric tests of the teacher dashboard, plus the Guru helper object that the other teacher
 * tests reuse. Guru covers login, setting the server clock, view lookup and clicks, laying out
 * RecyclerView rows, reading the latest dialog, simulated GPS fixes and direct HTTP calls to the
 * test server. A test sets the server clock first with jam, then logs in through AppTest so the
 * dashboard loads that moment's state. The @After hook clears the clock so no test passes its time
 * on to the next. The dashboard test reads the wali flag back from the server, checks the
 * attendance button for the phone's weekday, refreshes, opens every menu and logs out.
 */
package com.pelderex.app

import android.app.Activity
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import org.junit.After
import org.junit.Test
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.*
import org.json.JSONObject
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters.nextOrSame
import java.util.Calendar
import com.pelderex.app.AppTest.idleUntil
import com.pelderex.app.AppTest.latestToast
import com.pelderex.app.AppTest.session

/** Steps the teacher tests share. */
object Guru {
    const val SITI = "198204102008012005"
    /**
     * Base URL of the teacher endpoints: tests append a PHP script name and post to it or fetch it
     * directly, without going through the app's screens.
     */
    const val API = "https://school.example/api/guru/"
    /**
     * Logs in as [user] and returns the started DashboardGuruActivity; it defaults to the wali
     * account, so callers that need the wali menus pass nothing.
     */
    fun dash(user: String = Accounts.guruWali) = AppTest.loginTo(user, DashboardGuruActivity::class.java).get()
    /** Phone-side Sunday: the dashboards lock the attendance button themselves. */
    val minggu get() = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY

    /** The first [day] at least [days] ahead: a school day no other test writes. */
    fun nanti(days: Long, day: DayOfWeek): LocalDate = LocalDate.now().plusDays(days).with(nextOrSame(day))
    /**
     * Joins [date] and [time] into "YYYY-MM-DDTHH:MM" and hands it to AppTest.serverClock; tests
     * call it before logging in so the dashboard reads that moment.
     */
    fun jam(date: LocalDate, time: String) = AppTest.serverClock("${date}T$time")

    /**
     * Both overloads look [id] up from an Activity or from a row View and fail if the view is
     * missing.
     */
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    fun tap(v: View, id: Int) = v.findViewById<View>(id).performClick()
    /**
     * Clicks [id] on [from], then uses AppTest.follow to drive the Intent that click started to a
     * created [cls], so the caller gets the next screen ready to inspect.
     */
    fun <T : Activity> buka(from: Activity, id: Int, cls: Class<T>): T = tap(from, id).let { AppTest.follow(from, cls).get() }

    /** Row [i] of a RecyclerView, scrolled into view and laid out (the adapter may just have been replaced). */
    fun row(rv: RecyclerView, i: Int): View {
        var v: View? = null
        // Retries for up to 3000 ms; each pass scrolls, lets the main looper run 20 ms of layout,
        // and stops once a view holder exists for [i].
        idleUntil(3000) {
            rv.scrollToPosition(i)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            rv.findViewHolderForAdapterPosition(i)?.itemView.also { v = it } != null
        }
        // If no holder appeared within the wait, v is still null and this throws.
        return v!!
    }
    /**
     * One laid-out view per adapter position; the list is empty when there is no adapter.
     */
    fun rows(rv: RecyclerView) = (0 until (rv.adapter?.itemCount ?: 0)).map { row(rv, it) }

    /**
     * The latest dialog shown in the process, or null when none has been shown yet.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    fun dialogText() = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    /**
     * Draining the main looper after the click lets the button's handler, and anything it posts,
     * run before the next assertion.
     */
    fun ok() { dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Counts fixes so that each simulated location is stamped later than the one before.
     */
    private var fix = 0L
    /**
     * Feeds one GPS fix through the shadow LocationManager and lets the app settle for 100 ms;
     * [mock] sets the Location's mock flag.
     */
    fun gps(lat: Double, lon: Double, acc: Float, mock: Boolean = false) {
        val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = acc; time = System.currentTimeMillis()
            isMock = mock
            // For example, the third fix is stamped 9 s ahead of the current elapsed time.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + ++fix * 3_000_000_000 // past the 2 s update interval
        })
        AppTest.settle(100)
    }

    /** GET from the stand-in server, as a browser or an image loader would (throws unless 200). */
    fun fetch(url: String) = URL(url).readBytes()
    /**
     * Setting doOutput makes this a POST; the values in [form] are URL-encoded, the keys are sent
     * as given, and the reply is parsed as one JSON object.
     */
    fun post(url: String, vararg form: Pair<String, String>): JSONObject = (URL(url).openConnection() as HttpURLConnection).let { c ->
        c.doOutput = true
        c.outputStream.use { o -> o.write(form.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }.toByteArray()) }
        // Reading inputStream throws on an error status, so a failed request fails the test
        // instead of returning JSON.
        JSONObject(c.inputStream.readBytes().toString(Charsets.UTF_8))
    }
    /**
     * Reads the bytes with the com.lowagie PDF reader and joins the text of pages 1..numberOfPages
     * with newlines, so a test can search the whole document.
     */
    fun pdfText(bytes: ByteArray): String = PdfReader(bytes).let { r -> (1..r.numberOfPages).joinToString("\n") { PdfTextExtractor(r).getTextFromPage(it) } }
}

@RunWith(RobolectricTestRunner::class)
class GuruDashboardTest {
    /**
     * Clears the fixed server time after every test.
     */
    @After fun jamAsli() = AppTest.serverClock(null)

    @Test
    fun dashboardShowsTheDayTheWaliMenusAndOpensEachScreen() {
        // nanti(42, TUESDAY) is the first Tuesday at least 42 days from today.
        Guru.jam(Guru.nanti(42, DayOfWeek.TUESDAY), "09:00") // no check-in that day, after 08:00
        // the cached flag says "not wali"; the server's answer shows the wali menus
        val next = AppTest.login(Accounts.guruWali).second
        // Overwrites the cached flag after login, so the wali menus can only become visible
        // through the server's answer.
        session().edit().putBoolean("IS_WALI_KELAS", false).commit()
        val c = Robolectric.buildActivity(DashboardGuruActivity::class.java, next).setup()
        val d = c.get()
        val wali = d.findViewById<View>(R.id.layoutWaliKelas)
        // Waits for the asynchronous profile load; the server's value must then be written back to
        // the session.
        assertTrue(idleUntil { wali.visibility == View.VISIBLE })
        assertTrue(session().getBoolean("IS_WALI_KELAS", false))
        assertEquals("Budi Santoso, S.Pd.", Guru.text(d, R.id.tvNamaGuru))
        // Only the format is checked, because the clock shows the phone's own time.
        assertTrue(Guru.text(d, R.id.tvJam).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        val btn = d.findViewById<TextView>(R.id.btnAbsensiPribadi)
        if (Guru.minggu) {
            assertEquals("LIBUR (HARI MINGGU)", btn.text.toString())
            assertEquals("TERKUNCI", Guru.text(d, R.id.tvBadgeStatusAbsen))
        } else {
            // On other days, a server clock past the check-in deadline closes the button;
            // idleUntil waits for the server's reply to replace the initial text.
            assertTrue(idleUntil { btn.text == "Absen Masuk Ditutup" })
            assertFalse(btn.isEnabled)
            assertEquals("Batas absen masuk sudah lewat", Guru.text(d, R.id.tvBadgeStatusAbsen))
            assertEquals("Terlewat", Guru.text(d, R.id.tvStatusMasukInfo))
        }
        // Checked before any tap, so a dialog here could only have come from startup.
        assertNull("no update prompt for the current version", ShadowDialog.getLatestDialog())

        // pull to refresh
        val swipe = d.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh handler, reached through SwipeRefreshLayout's private mListener because a
        // swipe gesture is not simulated, must show this toast and stop the spinner.
        assertEquals("Halaman diperbarui", latestToast())
        assertFalse(swipe.isRefreshing)

        // Each clickable view paired with the activity it must start.
        val menus = mapOf(
            R.id.btnAbsensiPribadi to AbsensiGuruActivity::class.java, R.id.menuJadwal to JadwalMengajarActivity::class.java,
            R.id.menuJurnal to RiwayatJurnalActivity::class.java, R.id.menuNilai to InputNilaiActivity::class.java,
            R.id.menuPiket to AbsensiSiswaPiketActivity::class.java, R.id.menuPelanggaran to InputPelanggaranActivity::class.java,
            R.id.menuKebaikan to TindakLanjutActivity::class.java, R.id.menuRekapAbsen to RekapAbsenWaliActivity::class.java,
            R.id.menuRekapPelanggaran to DaftarPelanggaranKelasActivity::class.java, R.id.menuEkskul to EkskulActivity::class.java,
            R.id.menuArsip to ArsipSekolahActivity::class.java, R.id.menuAbsensiKelas to LaporanAbsensiKelasActivity::class.java,
            R.id.layoutProfilRight to PengaturanActivity::class.java,
        )
        // nextStartedActivity pops the queue of started intents, so each check sees only what the
        // latest tap started; a tap that starts nothing gives null and fails.
        for ((id, cls) in menus) {
            Guru.tap(d, id)
            assertEquals(cls.name, shadowOf(d).nextStartedActivity?.component?.className)
        }

        Guru.tap(d, R.id.btnLogout)
        assertEquals("Apakah Anda yakin ingin keluar?", Guru.dialogText())
        // Confirming must start LoginActivity, finish the dashboard, drop LOGGED_IN from the
        // session and show the goodbye toast.
        Guru.ok()
        val out = shadowOf(d).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, out.component?.className)
        assertTrue(d.isFinishing)
        assertFalse(session().contains("LOGGED_IN"))
        assertEquals("Berhasil Keluar", latestToast())
    }

    @Test
    fun aTeacherWithoutAClassHasNoWaliMenus() {
        val next = AppTest.login(Accounts.guruMapel).second
        // This time the cached flag is set to true, so a hidden wali layout shows that the
        // server's answer wins in this direction too.
        session().edit().putBoolean("IS_WALI_KELAS", true).commit()
        val c = Robolectric.buildActivity(DashboardGuruActivity::class.java, next).setup()
        val d = c.get()
        val wali = d.findViewById<View>(R.id.layoutWaliKelas)
        assertTrue(idleUntil { wali.visibility == View.GONE })
        assertFalse(session().getBoolean("IS_WALI_KELAS", true))
        assertEquals("Ahmad Fauzi, S.Pd.", Guru.text(d, R.id.tvNamaGuru))
        // the clock stops with the screen
        c.pause().stop().destroy()
        // After destroy, the field is blanked and two seconds of looper time pass; a clock still
        // ticking would rewrite the text.
        d.findViewById<TextView>(R.id.tvJam).text = ""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("", Guru.text(d, R.id.tvJam))
    }
}
