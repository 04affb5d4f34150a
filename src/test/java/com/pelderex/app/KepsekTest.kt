/*
 * Robolectric tests of the head teacher's screens: dashboard stats and menus, the head teacher's
 * own GPS-gated attendance, the teacher and student lists, the profile, the activity log and the
 * teachers' leave form. Each test logs in through dashboard(), which waits until the teacher stat
 * has loaded, and opens further screens by clicking and following the started Intent. Server time
 * is set with serverClock, often to far-future days so that entries never meet real ones, and it
 * is cleared after every test. GPS fixes go through the shadow LocationManager with rising
 * timestamps. Tests that change the password restore it in finally blocks, because all tests share
 * the seeded accounts.
 */
package com.pelderex.app

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.RequestQueue
import com.google.android.material.textfield.TextInputEditText
import com.pelderex.app.AppTest.follow
import com.pelderex.app.AppTest.idleUntil
import com.pelderex.app.AppTest.latestToast
import com.pelderex.app.AppTest.loginTo
import com.pelderex.app.AppTest.serverClock
import com.pelderex.app.AppTest.session
import com.pelderex.app.AppTest.settle
import com.pelderex.app.AppTest.texts
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Calendar

/** The head teacher: dashboard, own attendance, teacher and student data, profile, activity log, teachers' leave. */
@RunWith(RobolectricTestRunner::class)
class KepsekTest {
    /**
     * The head teacher's seeded display name, expected on the dashboard, in the session, on the
     * profile screen and in log entries.
     */
    private val nama = "Drs. H. Suparman, M.Pd."
    /**
     * Login id of a seeded teacher, used to check that teacher's list row and to log in as that
     * teacher in the leave test.
     */
    private val siti = "198204102008012005"

    /**
     * Clears any fixed server time after every test.
     */
    @After fun resetClock() = serverClock(null)

    /**
     * Runs 100 ms of main-looper time so that posted layout and list updates land.
     */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    private fun <T : Activity> open(from: Activity, id: Int, cls: Class<T>): T {
        from.findViewById<View>(id).performClick()
        return follow(from, cls).get()
    }
    /**
     * The "/" in the teacher stat (present/total) shows that the dashboard's data request has
     * returned.
     */
    private fun dashboard(): ActivityController<DashboardKepsekActivity> {
        val c = loginTo(Accounts.kepsek, DashboardKepsekActivity::class.java)
        assertTrue(idleUntil { c.get().findViewById<TextView>(R.id.tvStatGuru).text.contains("/") })
        return c
    }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Reads the texts of the child views that are attached after one frame of layout, not of every
     * adapter item, so rows(rv)[0] is the first visible row.
     */
    private fun rows(rv: RecyclerView): List<List<String>> { frame(); return (0 until rv.childCount).map { texts(rv.getChildAt(it)) } }
    /**
     * Fails if the list has no adapter yet.
     */
    private fun count(rv: RecyclerView) = rv.adapter!!.itemCount
    /**
     * Safe cast: null when no dialog is showing or the latest one is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as? AlertDialog

    private var fixes = 0
    /**
     * Each fix is stamped 5 s later than the one before, in both wall time and elapsed time (the
     * second at +10 s), so the app takes it as newer; settle(200) lets the location callback run.
     */
    private fun fix(lat: Double, lon: Double, acc: Float = 8f) {
        fixes++
        val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = acc
            time = System.currentTimeMillis() + fixes * 5000L
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + fixes * 5_000_000_000L
        })
        settle(200)
    }
    private fun atSchool(acc: Float = 8f) = fix(-5.495632, 122.843389, acc)
    /**
     * Same longitude about 0.01° further south, roughly 1.1 km from the school point.
     */
    private fun farAway() = fix(-5.5056, 122.843389)

    /** Opens AbsenKepsekActivity from the dashboard and waits for today's state. */
    private fun absen(dash: Activity, status: String): AbsenKepsekActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val a = open(dash, R.id.btnAbsenKepsek, AbsenKepsekActivity::class.java)
        // Waits until the screen's status line shows today's state as read from the server.
        assertTrue(idleUntil { text(a, R.id.tvStatusAbsen) == status })
        return a
    }
    private fun kirim(a: Activity) {
        a.findViewById<Button>(R.id.btnKirimAbsen).performClick()
        // The wait ends on either outcome: a result dialog is showing, or the button has turned to
        // "COBA LAGI"; a refusal that shows a toast is expected to leave the button in that state.
        assertTrue(idleUntil { dialog()?.isShowing == true || text(a, R.id.btnKirimAbsen) == "COBA LAGI" })
    }
    /**
     * Reads the message of the result dialog, confirms it and returns the text; it fails if no
     * dialog is showing.
     */
    private fun berhasil(): String {
        val d = dialog()!!
        val msg = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        frame()
        return msg
    }
    /**
     * pause then resume makes the dashboard reload, and the badge must then reach [badge].
     */
    private fun badgeAfterResume(c: ActivityController<DashboardKepsekActivity>, badge: String) {
        c.pause().resume()
        assertTrue(idleUntil { text(c.get(), R.id.tvStatusAbsenBadge) == badge })
    }

    @Test
    fun dashboardShowsTodayMenusAndLogsOut() {
        val c = dashboard()
        val a = c.get()
        settle()
        // Present out of total: five teachers and twelve students in the seed.
        assertTrue(text(a, R.id.tvStatGuru).matches(Regex("\\d+/5")))
        assertTrue(text(a, R.id.tvStatSiswa).matches(Regex("\\d+/12")))
        assertTrue(text(a, R.id.tvStatPelanggaran).matches(Regex("\\d+")))
        assertTrue(text(a, R.id.tvStatJurnal).matches(Regex("\\d+")))
        assertEquals("Belum Absen", text(a, R.id.tvStatusAbsenBadge))
        assertEquals("Isi Absen", text(a, R.id.tvBtnAbsen))
        // The dashboard's recent-activity block must hold at least one entry.
        assertTrue(a.findViewById<android.view.ViewGroup>(R.id.layoutLogAktivitas).childCount > 0)
        // the refreshed name and photo, kept for the next start
        assertEquals(nama, text(a, R.id.tvNamaKepsek))
        assertEquals(nama, session().getString("SESSION_NAME", ""))
        assertTrue(session().getString("FOTO_PROFIL", "")!!.startsWith("https://sekolah.example/assets/user_photos/"))
        // the installed version is the served one: no update dialog
        assertNull(ShadowDialog.getLatestDialog())

        val menus = mapOf(
            R.id.btnSettings to PengaturanKepsekActivity::class.java, R.id.cardStatGuru to LaporanGuruActivity::class.java,
            R.id.cardStatSiswa to LaporanAbsensiDetailActivity::class.java, R.id.cardStatPelanggaran to LaporanPoinActivity::class.java,
            R.id.cardStatJurnal to LaporanJurnalActivity::class.java, R.id.sectionAktivitas to LogAktivitasActivity::class.java,
            R.id.cardAktivitasList to LogAktivitasActivity::class.java, R.id.btnAbsenKepsek to AbsenKepsekActivity::class.java,
            R.id.menuDataGuru to DataGuruActivity::class.java, R.id.menuDataSiswa to DataSiswaActivity::class.java,
            R.id.menuLaporanAbsen to LaporanAbsensiMenuActivity::class.java, R.id.menuArsip to ArsipSekolahActivity::class.java,
            R.id.menuInputIzinGuru to InputIzinGuruActivity::class.java, R.id.menuEkskulKepsek to MonitoringEkskulActivity::class.java,
        )
        // As on the teacher dashboard, each tap must start its own activity, read by popping the
        // intent queue.
        for ((id, cls) in menus) {
            a.findViewById<View>(id).performClick()
            assertEquals(cls.name, shadowOf(a).nextStartedActivity?.component?.className)
        }

        a.findViewById<View>(R.id.btnLogout).performClick()
        // Confirming the logout prompt must return to LoginActivity with LOGGED_IN cleared.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        frame()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertFalse(session().getBoolean("LOGGED_IN", false))
    }

    @Test
    fun ownAttendanceInAndOutThenTheBadgeFollows() {
        serverClock("2099-03-02T07:10") // a Monday
        val c = dashboard()
        assertEquals("Belum Absen", text(c.get(), R.id.tvStatusAbsenBadge))
        var a = absen(c.get(), "Status: Belum Absen")
        atSchool()
        // With a good fix inside the radius, the button names the next step, Masuk.
        assertEquals("KIRIM ABSENSI (Masuk)", text(a, R.id.btnKirimAbsen))
        kirim(a)
        // The recorded time is the server clock's 07:10, not the phone's time.
        assertEquals("Absen masuk tercatat pukul 07:10 (Hadir)", berhasil())
        assertTrue(a.isFinishing)
        badgeAfterResume(c, "Sudah Masuk")
        assertEquals("Ambil Absen Pulang", text(c.get(), R.id.tvBtnAbsen))

        // going home: refused before the day's jam_pulang, taken after it
        serverClock("2099-03-02T12:00")
        // At 12:00 the screen is in the going-home state.
        a = absen(c.get(), "Status: Sudah Masuk (Siap Pulang)")
        atSchool()
        assertEquals("KIRIM ABSENSI (Pulang)", text(a, R.id.btnKirimAbsen))
        kirim(a)
        // The server refuses until that day's jam_pulang of 13:15; at 13:20 the same send
        // succeeds.
        assertEquals("Absen pulang baru dibuka pukul 13:15", latestToast())
        serverClock("2099-03-02T13:20")
        kirim(a)
        assertEquals("Absen pulang tercatat pukul 13:20", berhasil())
        badgeAfterResume(c, "Sudah Absen")
        assertEquals("Absensi Selesai", text(c.get(), R.id.tvBtnAbsen))
        // Once both check-ins are in, the dashboard disables the attendance button.
        assertFalse(c.get().findViewById<View>(R.id.btnAbsenKepsek).isEnabled)
    }

    @Test
    fun attendanceGatesLeaveOutsideTheRadiusAndHolidays() {
        serverClock("2099-03-03T09:00")
        val c = dashboard()
        val a = absen(c.get(), "Status: Belum Absen")
        val btn = a.findViewById<Button>(R.id.btnKirimAbsen)
        farAway()
        // About 1.1 km out, the send button is blocked.
        assertEquals("DILUAR RADIUS SEKOLAH", btn.text.toString()); assertFalse(btn.isEnabled)
        atSchool(80f)
        // At the school point but with 80 m accuracy, the button is blocked for poor accuracy.
        assertEquals("AKURASI GPS BURUK", btn.text.toString()); assertFalse(btn.isEnabled)
        // Izin is sent from anywhere; the day is then closed and the dashboard says so
        a.findViewById<Spinner>(R.id.spinnerJenisAbsen).setSelection(1)
        // Position 1 is Izin, which the screen accepts far from school, so the radius block no
        // longer applies.
        farAway()
        assertEquals("KIRIM ABSENSI (Izin)", btn.text.toString()); assertTrue(btn.isEnabled)
        kirim(a)
        assertEquals("Status Izin hari ini sudah tercatat", berhasil())
        badgeAfterResume(c, "Status: Dinas Luar/Izin")
        assertEquals("Absensi Selesai (Izin)", text(c.get(), R.id.tvBtnAbsen))

        // a day without school (Sunday) takes no attendance
        serverClock("2099-03-08T07:10")
        // The following Sunday: the badge starts over, and the server turns the send down with a
        // holiday toast.
        badgeAfterResume(c, "Belum Absen")
        val b = absen(c.get(), "Status: Belum Absen")
        atSchool()
        kirim(b)
        assertEquals("Hari ini libur, tidak ada absensi", latestToast())
    }

    @Test
    fun teachersListPagesAndSearch() {
        val a = open(dashboard().get(), R.id.menuDataGuru, DataGuruActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.rvGuru)
        // The first page holds all six teachers.
        assertTrue(idleUntil { count(rv) == 6 })
        assertEquals(listOf("Ahmad Fauzi, S.Pd.", "NIP: 198507222010011004", "Guru Mata Pelajaran"), rows(rv)[0])
        // the next page past the end is empty: the list stays as it is
        rv.scrollToPosition(5); frame(); settle()
        // The count stays at 6 after the empty page past the end.
        assertEquals(6, count(rv))

        a.findViewById<EditText>(R.id.etSearch).setText("siti")
        a.findViewById<View>(R.id.btnSearch).performClick()
        assertTrue(idleUntil { count(rv) == 1 })
        // The lowercase query finds the capitalised name, and a wali teacher's row gains a fourth
        // line naming the class.
        assertEquals(listOf("Siti Rahmawati, S.Pd.", "NIP: $siti", "Guru Mata Pelajaran", "Wali Kelas XI IPS 1"), rows(rv)[0])

        a.findViewById<EditText>(R.id.etSearch).setText("tidak ada")
        a.findViewById<View>(R.id.btnSearch).performClick()
        // A search with no match empties the list and shows the empty view.
        assertTrue(idleUntil { a.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE })
        assertEquals(0, count(rv))
    }

    @Test
    fun studentsPageByPageWithSearchAndClassFilter() {
        val a = open(dashboard().get(), R.id.menuDataSiswa, DataSiswaActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.rvSiswa)
        val search = a.findViewById<EditText>(R.id.etSearch)
        assertTrue(idleUntil { count(rv) >= 10 })
        // a search pressed while page 2 is on its way shows only what it found
        rv.scrollToPosition(9); frame()
        search.setText("wijaya")
        a.findViewById<View>(R.id.btnCari).performClick()
        // settle gives any late page-2 reply time to arrive; the list must still hold only the two
        // matches.
        assertTrue(idleUntil { count(rv) == 2 }); settle()
        assertEquals(2, count(rv))
        search.setText("")
        a.findViewById<View>(R.id.btnCari).performClick()
        assertTrue(idleUntil { count(rv) >= 10 })
        rv.scrollToPosition(count(rv) - 1); frame()
        // Scrolling to the end of the first page loads page 2, which brings the total to twelve
        // students.
        assertTrue(idleUntil { count(rv) == 12 })
        // scrolling past the last page asks for page 3, which is empty; after it, scrolling there asks nothing more
        rv.scrollToPosition(11); frame(); settle()
        assertEquals(12, count(rv))
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvEmpty).visibility)
        // A Volley event listener counts requests queued for the student endpoint while the list
        // scrolls to the top and back to the end; none may be queued once the empty page 3 has
        // marked the end.
        var asked = 0
        val l = RequestQueue.RequestEventListener { r, e -> if (e == RequestQueue.RequestEvent.REQUEST_QUEUED && r.url.endsWith("api_data_siswa.php")) asked++ }
        AppRequestQueue.get(a).addRequestEventListener(l)
        rv.scrollToPosition(0); frame(); rv.scrollToPosition(11); frame()
        AppRequestQueue.get(a).removeRequestEventListener(l)
        assertEquals(0, asked)

        search.setText("wijaya")
        a.findViewById<View>(R.id.btnCari).performClick()
        assertTrue(idleUntil { count(rv) == 2 })
        // The row shows the name, the NISN, the place and date of birth, and the class.
        assertEquals(listOf("Candra Wijaya", "NISN: 0081234503", "Jakarta, 21 September 2009", "X IPA 1"), rows(rv)[0])

        search.setText("")
        val kelas = a.findViewById<Spinner>(R.id.spKelas)
        assertEquals("-- Semua Kelas --", kelas.selectedItem)
        // Position 2 is XI IPS 1, which has four students; the search field is emptied first so
        // only the class filters.
        kelas.setSelection(2); frame()
        assertEquals("XI IPS 1", kelas.selectedItem)
        a.findViewById<View>(R.id.btnCari).performClick()
        assertTrue(idleUntil { count(rv) == 4 })
        assertTrue(rows(rv).all { it.contains("XI IPS 1") })
    }

    /** Fills the password fields of the profile screen and saves; returns the toast. */
    private fun simpan(a: Activity, lama: String, baru: String): String? {
        a.findViewById<TextInputEditText>(R.id.etPassLama).setText(lama)
        a.findViewById<TextInputEditText>(R.id.etPassBaru).setText(baru)
        val before = ShadowToast.shownToastCount()
        a.findViewById<View>(R.id.btnSimpan).performClick()
        idleUntil { ShadowToast.shownToastCount() > before }
        return latestToast()
    }
    private fun profil(dash: Activity): PengaturanKepsekActivity {
        val a = open(dash, R.id.btnSettings, PengaturanKepsekActivity::class.java)
        // The NIP line is filled only once the profile has loaded from the server.
        assertTrue(idleUntil { text(a, R.id.tvNipDisplay) == "NIP. ${Accounts.kepsek}" })
        return a
    }

    @Test
    fun profileSavesContactPhotoAndPassword() {
        val c = dashboard()
        val a = profil(c.get())
        assertEquals(nama, text(a, R.id.etNama))
        assertEquals("Pembina Tingkat I (IV/b)", a.findViewById<Spinner>(R.id.spPangkat).selectedItem)
        a.findViewById<TextInputEditText>(R.id.etNoHp).setText("081299990010")
        a.findViewById<TextInputEditText>(R.id.etEmail).setText("kepsek10@sman1pelderex.sch.id")
        // 300 arbitrary bytes rather than an image; the server must return them unchanged.
        val foto = ByteArray(300) { (it * 7).toByte() }
        val uri = Uri.parse("content://com.pelderex.test.galeri/foto/1010")
        // A supplier gives a fresh stream each time the URI is opened.
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(foto) }
        a.findViewById<View>(R.id.btnGantiFoto).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        // This screen picks with ACTION_PICK, while the teacher's settings screen uses
        // ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        try {
            assertEquals("Berhasil disimpan!", simpan(a, "password123", "rahasia10"))
            // the reload shows what was saved (sent as no_hp and email, read as nomor_telepon and email_akun)
            assertTrue(idleUntil { text(a, R.id.etNoHp) == "081299990010" })
            assertEquals("kepsek10@sman1pelderex.sch.id", text(a, R.id.etEmail))
            assertEquals("", text(a, R.id.etPassLama))
            // the dashboard takes the new photo; the server serves it back
            c.pause().resume()
            // The dashboard reload stores the new photo's URL, whose name contains kepsek_.
            assertTrue(idleUntil { session().getString("FOTO_PROFIL", "")!!.contains("kepsek_") })
            val url = URL(session().getString("FOTO_PROFIL", ""))
            assertArrayEquals(foto, (url.openConnection() as HttpURLConnection).inputStream.use { it.readBytes() })
            // the new password logs in
            session().edit().clear().commit()
            assertNotNull(AppTest.login(Accounts.kepsek, "rahasia10").second)
        } finally {
            // the seeded password back, for every other test
            session().edit().clear().commit()
            // Logs in with the new password and sets the seeded one back through the profile
            // screen; if the change never took effect, login gives null and nothing needs
            // restoring.
            AppTest.login(Accounts.kepsek, "rahasia10").second?.let { next ->
                simpan(profil(Robolectric.buildActivity(DashboardKepsekActivity::class.java, next).setup().get()), "rahasia10", "password123")
            }
        }
    }

    @Test
    fun profileChecksNameNewPasswordAndOldPassword() {
        val a = profil(dashboard().get())
        a.findViewById<TextInputEditText>(R.id.etNama).setText("")
        a.findViewById<View>(R.id.btnSimpan).performClick()
        // The checks run in order: an empty name, then a new password with no old one, then a new
        // password that is too short, each shown as a field error; a wrong old password comes back
        // from the server as a toast.
        assertEquals("Nama wajib diisi", a.findViewById<TextInputEditText>(R.id.etNama).error)
        a.findViewById<TextInputEditText>(R.id.etNama).setText(nama)
        a.findViewById<TextInputEditText>(R.id.etPassBaru).setText("abc")
        a.findViewById<View>(R.id.btnSimpan).performClick()
        assertEquals("Isi password lama", a.findViewById<TextInputEditText>(R.id.etPassLama).error)
        a.findViewById<TextInputEditText>(R.id.etPassLama).setText("password123")
        a.findViewById<View>(R.id.btnSimpan).performClick()
        assertEquals("Min 6 karakter", a.findViewById<TextInputEditText>(R.id.etPassBaru).error)
        assertEquals("Password lama salah", simpan(a, "bukan-ini", "rahasia10"))
        session().edit().clear().commit()
        // The seeded password still works afterwards, so the failed attempts changed nothing.
        assertNotNull(AppTest.login(Accounts.kepsek).second)
    }

    @Test
    fun activityLogListsAllAndFiltersByKind() {
        val a = open(dashboard().get(), R.id.sectionAktivitas, LogAktivitasActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.rvLog)
        assertTrue(idleUntil { count(rv) > 0 })
        val semua = count(rv)
        val sp = a.findViewById<Spinner>(R.id.spAksi)
        assertEquals("Semua Aktivitas", sp.selectedItem)
        // The "Izin Guru" filter is chosen by its label, not by its position.
        sp.setSelection((0 until sp.count).first { sp.getItemAtPosition(it) == "Izin Guru" }); frame()
        // The filtered count must be positive and below the unfiltered total.
        assertTrue(idleUntil { count(rv) in 1 until semua })
        val r = rows(rv)
        assertTrue(r.all { it.contains("Izin Guru") })
        // At least one entry must be the head teacher's leave record for that teacher.
        assertTrue(r.any { it.contains(nama) && it.contains("Mencatat izin guru Siti Rahmawati, S.Pd.") })
    }

    @Test
    fun leaveForATeacherShowsAsTheirStatusAndInTheLog() {
        serverClock("2099-03-02T06:00") // the log entry lands on that day, ahead of the run's other entries
        val c = dashboard()
        val a = open(c.get(), R.id.menuInputIzinGuru, InputIzinGuruActivity::class.java)
        val guru = a.findViewById<Spinner>(R.id.spinnerGuru)
        // Once loaded, the spinner holds a placeholder plus the teachers.
        assertTrue(idleUntil { guru.count > 1 })
        guru.setSelection((0 until guru.count).first { guru.getItemAtPosition(it) == "Siti Rahmawati, S.Pd." })
        // Position 1 is Sakit, as the toast below shows.
        a.findViewById<Spinner>(R.id.spinnerStatus).setSelection(1)
        a.findViewById<View>(R.id.tvTanggalMulai).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2099, 2, 2); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // DatePicker months are zero-based, so month 2 above is March; the field shows the date as
        // yyyy-MM-dd.
        frame()
        assertEquals("2099-03-02", text(a, R.id.tvTanggalMulai))
        // A duration of 2 covers the start day and the day after, as the range in the toast shows.
        a.findViewById<EditText>(R.id.etDurasi).setText("2")
        a.findViewById<EditText>(R.id.etKeterangan).setText("Demam")
        a.findViewById<View>(R.id.btnSimpan).performClick()
        assertTrue(idleUntil { a.isFinishing })
        assertEquals("Sakit Siti Rahmawati, S.Pd. tercatat: 02-03-2099 s/d 03-03-2099", latestToast())
        // the server logged it: the dashboard's latest activity shows it
        c.pause().resume()
        // The log text the server writes for this leave; after the resume reload, the dashboard's
        // recent-activity block must contain it.
        val log = "Mencatat Sakit guru Siti Rahmawati, S.Pd. (02-03-2099 s/d 03-03-2099)"
        assertTrue(idleUntil { texts(c.get().findViewById<View>(R.id.layoutLogAktivitas)).contains(log) })

        // the teacher's dashboard on the leave's second day and on the day after it (the phone locks Sundays itself)
        val minggu = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
        // The day after the leave ends shows no leave and the leave's second day shows Sakit, but
        // on a phone Sunday both show TERKUNCI; clearing the session before each login makes
        // loginTo sign in afresh as that teacher.
        for ((hari, badge) in listOf("2099-03-04" to "Belum absen masuk", "2099-03-03" to "Anda tercatat Sakit hari ini")) {
            serverClock("${hari}T07:10")
            session().edit().clear().commit()
            val tv = loginTo(siti, DashboardGuruActivity::class.java).get().findViewById<TextView>(R.id.tvBadgeStatusAbsen)
            assertTrue(tv.text.toString(), idleUntil { tv.text.toString() == if (minggu) "TERKUNCI" else badge })
        }
        // the piket screen asks the same path on any day
        Robolectric.buildActivity(AbsensiSiswaPiketActivity::class.java).setup()
        // Started without extras, the piket screen uses the teacher session still stored and, with
        // the server clock on the leave's second day, must announce the Sakit status and lock
        // input.
        assertTrue(idleUntil { latestToast() == "Status Anda hari ini adalah Sakit. Fitur input dikunci." })
    }

    @Test
    fun leaveNeedsATeacherAndADuration() {
        val a = open(dashboard().get(), R.id.menuInputIzinGuru, InputIzinGuruActivity::class.java)
        val guru = a.findViewById<Spinner>(R.id.spinnerGuru)
        assertTrue(idleUntil { guru.count > 1 })
        // Nothing is chosen at first: the placeholder is selected.
        assertEquals("-- Pilih Guru --", guru.selectedItem)
        a.findViewById<View>(R.id.btnSimpan).performClick()
        assertEquals("Pilih guru terlebih dahulu!", latestToast())
        guru.setSelection(1)
        a.findViewById<EditText>(R.id.etDurasi).setText("0")
        a.findViewById<View>(R.id.btnSimpan).performClick()
        // A duration of 0 is rejected as a field error on the duration field.
        assertEquals("Durasi minimal 1 hari", a.findViewById<EditText>(R.id.etDurasi).error)
        // settle gives any late reply time to arrive; the form must still be open.
        settle()
        assertFalse(a.isFinishing)
    }
}
