/*
 * Exercises the student screens. Logins go through `dashboard`, which waits until the class name
 * replaces "-". Tests open each screen from its menu and read its lists with `rows`, which binds
 * every adapter position to a fresh holder. Several checks tie two screens together: the severity
 * counters against the violation list, the attendance totals against the history, and the grade
 * subjects against `jadwalXipa1`. Tests clear the session from AppTest or overwrite its
 * NIP_USERNAME to act as an unknown or logged-out student. The password test restores the old
 * password in a finally block so later logins keep working.
 */
package com.pelderex.app

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.textfield.TextInputEditText
import com.pelderex.app.AppTest.follow
import com.pelderex.app.AppTest.idleUntil
import com.pelderex.app.AppTest.latestToast
import com.pelderex.app.AppTest.login
import com.pelderex.app.AppTest.loginTo
import com.pelderex.app.AppTest.session
import com.pelderex.app.AppTest.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.DayOfWeek
import java.time.LocalDate

/** The student's screens (role 5) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SiswaScreensTest {

    /**
     * The class line starts as "-", so its change means the dashboard's summary has arrived.
     */
    private fun dashboard(nisn: String = Accounts.siswa): DashboardSiswaActivity {
        val a = loginTo(nisn, DashboardSiswaActivity::class.java).get()
        assertTrue(idleUntil { a.tv(R.id.tvKelasSiswa).text.toString() != "-" })
        return a
    }

    /** Taps [menu] on [from] and starts the screen it opens. */
    private fun <T : Activity> open(from: Activity, menu: Int, cls: Class<T>): T {
        from.findViewById<View>(menu).performClick()
        return follow(from, cls).get()
    }

    private fun Activity.tv(id: Int) = findViewById<TextView>(id)

    /** Row [i] of a list, bound as the screen binds it. */
    @Suppress("UNCHECKED_CAST")
    private fun row(rv: RecyclerView, i: Int): View {
        // The adapter's holder type is unknown here, hence the unchecked cast. Each call creates
        // and binds a new holder, so rows not laid out on screen are read too.
        val ad = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return ad.createViewHolder(rv, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView
    }

    /** Every row's visible texts. */
    private fun rows(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).map { texts(row(rv, it)) }

    /**
     * Throws NumberFormatException when the counter is blank or not a number.
     */
    private fun int(a: Activity, id: Int) = a.tv(id).text.toString().toInt()

    // X IPA 1's lessons per day (seed timetable)
    private val jadwalXipa1 = mapOf(
        DayOfWeek.MONDAY to listOf("Matematika", "Bahasa Indonesia", "Bimbingan Konseling"),
        DayOfWeek.TUESDAY to listOf("Fisika", "Kimia", "Bahasa Inggris"),
        DayOfWeek.WEDNESDAY to listOf("Sejarah Indonesia", "Matematika", "Bimbingan Konseling"),
        DayOfWeek.THURSDAY to listOf("Biologi", "Fisika", "Bahasa Indonesia"),
        DayOfWeek.FRIDAY to listOf("Kimia", "Bahasa Inggris"),
        DayOfWeek.SATURDAY to listOf("Pendidikan Jasmani, Olahraga dan Kesehatan", "Matematika", "Sejarah Indonesia"),
    )

    @Test
    fun dashboardShowsTheSummaryRefreshesAndOpensEveryScreen() {
        val a = dashboard()
        assertEquals("Andi Pratama", a.tv(R.id.tvNamaSiswa).text.toString())
        assertEquals("X IPA 1", a.tv(R.id.tvKelasSiswa).text.toString())
        assertTrue(a.tv(R.id.tvTahunAjaran).text.matches(Regex("Tahun Ajaran Aktif: \\d{4}/\\d{4} \\((Ganjil|Genap)\\)")))
        assertTrue(int(a, R.id.tvStatRingan) >= 2) // Andi's two seeded violations are Ringan
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.badgeNotif).visibility) // his unread notification
        assertEquals("https://sekolah.example/assets/user_photos/user_default_photo.png", session().getString("FOTO_PROFIL", ""))
        // Lets pending loads finish before counting dialogs, so an update prompt shown late would
        // still be caught.
        AppTest.settle()
        assertTrue(ShadowDialog.getShownDialogs().isEmpty()) // the app is the served version: no update prompt

        // pull to refresh loads again
        a.tv(R.id.tvKelasSiswa).text = ""
        // The class line was blanked just before, so only a new load can make it show the class
        // again. The refresh listener has no public getter and is read from mListener, then called
        // as a pull gesture would call it.
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(idleUntil { a.tv(R.id.tvKelasSiswa).text.toString() == "X IPA 1" })

        val menus = mapOf(
            R.id.menuPelanggaranSaya to RiwayatPelanggaranActivity::class.java, R.id.menuAbsensi to RiwayatAbsenActivity::class.java,
            R.id.menuJadwal to JadwalPelajaranActivity::class.java, R.id.menuNilai to NilaiSiswaActivity::class.java,
            R.id.menuTataTertib to TataTertibActivity::class.java, R.id.menuAbsensiMapel to AbsensiMapelSiswaActivity::class.java,
            R.id.navPengumuman to PengumumanActivity::class.java, R.id.navProfil to ProfilSiswaActivity::class.java,
            R.id.navPengaturan to PengaturanSiswaActivity::class.java,
        )
        // nextStartedActivity removes each intent as it is read, so every menu is checked against
        // the screen it starts.
        for ((id, cls) in menus) {
            a.findViewById<View>(id).performClick()
            assertEquals(cls.name, shadowOf(a).nextStartedActivity.component?.className)
        }

        // logout asks first, then clears the session and goes back to the login
        a.findViewById<View>(R.id.btnLogout).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Cancelling leaves the session logged in.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { true }
        assertTrue(session().getBoolean("LOGGED_IN", false))
        a.findViewById<View>(R.id.btnLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { true }
        // Confirming empties the whole session store.
        assertTrue(session().all.isEmpty())
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // The flags must equal NEW_TASK | CLEAR_TASK exactly, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
    }

    @Test
    fun violationHistoryListsViolationsAndFollowUpsMatchingTheDashboard() {
        val dash = dashboard("0071234501") // Eko: a Sedang violation with a follow-up
        val a = open(dash, R.id.menuPelanggaranSaya, RiwayatPelanggaranActivity::class.java)
        assertTrue(idleUntil { a.tv(R.id.tvPeriode).text.startsWith("Periode: Semester ") })
        val list = rows(a.findViewById(R.id.rvRiwayat))
        // Texts by position: [0] the violation, [1] severity with points, then from [3] on the
        // description and who recorded it.
        val bolos = list.first { it[0] == "Bolos jam pelajaran" }
        assertEquals("Sedang (20 Poin)", bolos[1])
        assertEquals(listOf("Tidak mengikuti pelajaran jam 5-6", "Oleh: Rina Kusumawati, S.Psi."), bolos.drop(3))
        val tindak = list.first { it[0] == "Teguran lisan" }
        assertEquals("Pembinaan", tindak[1])
        assertTrue(tindak[3].startsWith("Tindak lanjut: Bolos jam pelajaran. Siswa mengakui"))
        // the dashboard's counts by severity are these violations
        for ((id, k) in listOf(R.id.tvStatRingan to "Ringan", R.id.tvStatSedang to "Sedang", R.id.tvStatBerat to "Berat")) {
            // Only rows whose second text starts with "<severity> (" are counted, so follow-up
            // rows labelled "Pembinaan" are left out of the dashboard's numbers.
            assertEquals(k, int(dash, id), list.count { it[1].startsWith("$k (") })
        }
    }

    @Test
    fun attendanceHistoryShowsEveryRecordedDayCountedOnTheDashboard() {
        val dash = dashboard()
        val a = open(dash, R.id.menuAbsensi, RiwayatAbsenActivity::class.java)
        assertTrue(idleUntil { a.tv(R.id.tvPeriode).text.startsWith("Periode: Semester ") })
        val list = rows(a.findViewById(R.id.rvAbsen))
        assertTrue(list.size >= 20)
        // Each first text reads as an Indonesian weekday, a two-digit day, a month word and a
        // four-digit year.
        assertTrue(list.all { it[0].matches(Regex("(Senin|Selasa|Rabu|Kamis|Jumat|Sabtu), \\d\\d \\S+ \\d{4}")) })
        // each day is one of hadir, izin, sakit or alpa
        val counted = listOf(R.id.tvHadirTotal, R.id.tvHadirIzin, R.id.tvHadirSakit, R.id.tvHadirAlpa).sumOf { int(dash, it) }
        // Hadir, izin, sakit and alpa together equal the number of listed days; late days are
        // counted inside them and checked separately.
        assertEquals(list.size, counted)
        assertEquals(int(dash, R.id.tvHadirTelat), list.count { it.contains("Terlambat") })
        assertTrue(list.filter { it[1] == "MANUAL" }.all { it[3].startsWith("Keterangan: ") })
        assertTrue(list.any { it[1] == "OTOMATIS" && it[2] == "Masuk" })
    }

    @Test
    fun timetableShowsTheClassLessonsByDay() {
        val a = open(dashboard(), R.id.menuJadwal, JadwalPelajaranActivity::class.java)
        assertTrue(idleUntil { a.tv(R.id.tvKelas).text.toString() == "Kelas: X IPA 1" })
        val days = a.findViewById<LinearLayout>(R.id.containerDays)
        // The day container holds one TextView per school day, and texts() reads them in order.
        assertEquals(listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu"), texts(days))
        (0 until days.childCount).map { days.getChildAt(it) }.first { (it as TextView).text == "Jumat" }.performClick()
        assertEquals(
            listOf(listOf("07.30\n08.45", "Kimia", "Ahmad Fauzi, S.Pd.", "Lab IPA 2"), listOf("09.00\n10.15", "Bahasa Inggris", "Siti Rahmawati, S.Pd.", "R. 101")),
            rows(a.findViewById(R.id.rvJadwal)))
    }

    @Test
    fun gradesShowEverySubjectOfTheClassWithTheStudentsScores() {
        val a = open(dashboard(), R.id.menuNilai, NilaiSiswaActivity::class.java)
        assertTrue(idleUntil { a.tv(R.id.tvTahunAjaran).text.startsWith("Semester ") })
        val list = rows(a.findViewById(R.id.recyclerview_nilai))
        // Compared as sets, so lessons held several times a week, such as Matematika, count once.
        assertEquals(jadwalXipa1.values.flatten().toSet(), list.map { it[0] }.toSet())
        val mtk = list.first { it[0] == "Matematika" }
        assertEquals("Budi Santoso, S.Pd.", mtk[1])
        // The score follows the "Ulangan Harian 1" label and is either a number or "-".
        assertTrue(mtk.indexOf("Ulangan Harian 1") > 0 && mtk[mtk.indexOf("Ulangan Harian 1") + 1].matches(Regex("[\\d.]+|-")))
        assertTrue(list.any { it.drop(2) == listOf("Belum ada data penilaian.") })
    }

    @Test
    fun rulesShowBothTabs() {
        val a = open(dashboard(), R.id.menuTataTertib, TataTertibActivity::class.java)
        assertTrue(idleUntil { a.tv(R.id.tvPeriode).text.startsWith("Tahun Ajaran ") })
        val rv = a.findViewById<RecyclerView>(R.id.rvRules)
        val pel = rows(rv)
        assertEquals(8, pel.size)
        assertEquals(listOf("Ringan", "Datang terlambat ke sekolah setelah pukul 07.15"), pel[0])
        // The sanctions tab reloads the same RecyclerView, so `rv` is read again after the click.
        a.findViewById<View>(R.id.btnTabSanksi).performClick()
        val sanksi = rows(rv)
        assertEquals(4, sanksi.size)
        assertEquals(listOf("Berat", "Pemanggilan orang tua dan pembinaan oleh guru BK"), sanksi[2])
    }

    @Test
    fun lessonAttendanceFollowsThePickedDate() {
        val a = open(dashboard(), R.id.menuAbsensiMapel, AbsensiMapelSiswaActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.rvAbsenMapel)
        val loaded = { a.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        // The screen counts as loaded once its progress bar is GONE.
        assertTrue(idleUntil(done = loaded))
        val today = LocalDate.now()
        // A day with no timetable entry, Sunday included, expects an empty list.
        assertEquals(jadwalXipa1[today.dayOfWeek] ?: emptyList<String>(), rows(rv).map { it[1] })
        if (today.dayOfWeek == DayOfWeek.SUNDAY) assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvEmpty).visibility)

        fun pick(d: LocalDate): List<List<String>> {
            a.findViewById<View>(R.id.btnPilihTanggal).performClick()
            val dpd = ShadowDialog.getLatestDialog() as DatePickerDialog
            // Months are zero-based in DatePickerDialog.
            dpd.updateDate(d.year, d.monthValue - 1, d.dayOfMonth)
            dpd.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertTrue(idleUntil(done = loaded))
            return rows(rv)
        }
        // a Friday ahead: the class's lessons, none taken yet
        val friday = today.plusWeeks(1).with(DayOfWeek.FRIDAY)
        assertEquals(listOf(listOf("07.30 - 08.45", "Kimia", "Ahmad Fauzi, S.Pd.", "Belum Diabsen"), listOf("09.00 - 10.15", "Bahasa Inggris", "Siti Rahmawati, S.Pd.", "Belum Diabsen")), pick(friday))
        assertTrue(a.tv(R.id.tvTanggalFilter).text.startsWith("Jumat, "))
        // the last school days: what the teachers recorded
        val past = (1..4L).map { today.minusDays(it) }.filter { it.dayOfWeek != DayOfWeek.SUNDAY }.take(3).flatMap { pick(it) }
        assertTrue(past.any { it[3] in listOf("Hadir", "Sakit", "Izin", "Alpa", "Bolos") })
    }

    @Test
    fun announcementsMarkNewOnesAndDownloadTheAttachment() {
        // Granted so the download's notification can be posted and then counted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = open(dashboard(), R.id.navPengumuman, PengumumanActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.rvPengumuman)
        assertTrue(idleUntil { (rv.adapter?.itemCount ?: 0) > 0 })
        val first = rows(rv)[0]
        assertEquals(listOf("BARU", "Jadwal Penilaian Tengah Semester"), first.subList(1, 3))
        assertEquals("Unduh Lampiran", first.last())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.badgeNotif).visibility)
        assertTrue(rows(rv).none { it.contains("Pendaftaran Ekstrakurikuler Semester Ini") && it.contains("BARU") })

        // the attachment lands in Downloads, with its notification
        val cr = shadowOf(a.contentResolver)
        val file = ByteArrayOutputStream() // Robolectric numbers the rows it inserts: whichever the screen gets writes here
        (1..100).forEach { cr.registerOutputStream(android.net.Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "$it"), file) }
        row(rv, 0).findViewById<View>(R.id.layoutLampiran).performClick()
        // Allows up to 30 seconds for the download, and shows the latest toast if it fails.
        assertTrue(latestToast(), idleUntil(30000) { latestToast() == "Download Selesai ✅" })
        // A PDF file starts with the bytes "%PDF".
        assertEquals("%PDF", String(file.toByteArray().copyOf(4)))
        val values = cr.insertStatements.last().contentValues
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("Info_Jadwal Penilaian Tengah Semester_\\d+\\.pdf")))
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // single() also requires that exactly one notification was posted.
        val n = shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Mengunduh: Jadwal Penilaian Tengah Semester", n.extras.getCharSequence("android.title").toString())
        assertEquals("Download Selesai", n.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun profileShowsTheStudentAndTheBottomBarsReachIt() {
        val dash = dashboard()
        val a = open(dash, R.id.navProfil, ProfilSiswaActivity::class.java)
        assertTrue(idleUntil { a.findViewById<View>(R.id.cardProfilSiswa).visibility == View.VISIBLE })
        assertEquals(
            listOf("Andi Pratama", "NISN: 0081234501  |  NIS: 2425001", "Kelas X IPA 1", "Tempat, Tanggal Lahir", "Jakarta, 14 Februari 2009",
                "Jenis Kelamin", "Laki-laki", "Alamat", "Jl. Cipinang Baru No. 4, Jakarta Timur", "No. HP", "085710000101",
                "Email", "andi.pratama@siswa.example", "Orang Tua", "Ayah: Slamet Pratama\nIbu: Yuni Astuti"),
            texts(a.findViewById<View>(R.id.cardProfilSiswa)))
        // its own bar goes on to the other tabs; the Pengumuman and Pengaturan bars come back to it
        a.findViewById<View>(R.id.navPengaturan).performClick()
        // Going to the settings tab finishes the profile screen.
        assertTrue(a.isFinishing)
        val pengaturan = follow(a, PengaturanSiswaActivity::class.java).get()
        val info = open(pengaturan, R.id.navPengumuman, PengumumanActivity::class.java)
        for (bar in listOf(pengaturan, info)) {
            bar.findViewById<View>(R.id.navProfil).performClick()
            assertEquals(ProfilSiswaActivity::class.java.name, shadowOf(bar).nextStartedActivity.component?.className)
        }
        // A fresh profile screen is built so its home button is not mixed up with intents recorded
        // earlier.
        val home = Robolectric.buildActivity(ProfilSiswaActivity::class.java).setup().get()
        home.findViewById<View>(R.id.navHome).performClick()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(DashboardSiswaActivity::class.java.name, next.component?.className)
        // Only the CLEAR_TOP bit is tested, so other flags may be set as well.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun passwordChangeChecksTheFormAndTheOldPasswordThenTheNewOneLogsIn() {
        val nisn = "0081234504" // Dina: no other test logs in as her
        val a = open(dashboard(nisn), R.id.navPengaturan, PengaturanSiswaActivity::class.java)
        // Counts the toasts before the click and waits for a new one, so each result is the toast
        // from this submit and not a leftover.
        fun kirim(lama: String, baru: String, ulang: String = baru): String? {
            a.findViewById<TextInputEditText>(R.id.etPassLama).setText(lama)
            a.findViewById<TextInputEditText>(R.id.etPassBaru).setText(baru)
            a.findViewById<TextInputEditText>(R.id.etKonfirmasiPass).setText(ulang)
            val before = ShadowToast.shownToastCount()
            a.findViewById<View>(R.id.btnSimpanPass).performClick()
            idleUntil { ShadowToast.shownToastCount() > before }
            return latestToast()
        }
        assertEquals("Semua kolom harus diisi!", kirim(AppTest.PASSWORD, ""))
        // "12345" has 5 characters, one short of the minimum of 6.
        assertEquals("Password baru minimal 6 karakter", kirim(AppTest.PASSWORD, "12345"))
        assertEquals("Konfirmasi password tidak cocok", kirim(AppTest.PASSWORD, "rahasia1", "rahasia2"))
        // The old password is checked only after the form rules pass.
        assertEquals("Password lama salah", kirim("bukanpassword", "rahasia1"))
        assertEquals("Password Berhasil Diubah!", kirim(AppTest.PASSWORD, "rahasia1"))
        assertEquals("", a.findViewById<TextInputEditText>(R.id.etPassLama).text.toString())
        session().edit().clear().commit()
        try {
            // login returns a pair whose second is the started intent; null means the old password
            // no longer opens the dashboard.
            assertNull(login(nisn).second)
            assertEquals("Username atau password salah", latestToast())
            assertEquals(DashboardSiswaActivity::class.java.name, login(nisn, "rahasia1").second?.component?.className)
        } finally {
            // Restores the account's username and its original password even when an assertion
            // above failed, so other tests can still log in.
            session().edit().putString("NIP_USERNAME", nisn).commit()
            assertEquals("Password Berhasil Diubah!", kirim("rahasia1", AppTest.PASSWORD))
        }
    }

    @Test
    fun screensShowTheServersMessageForAnUnknownStudent() {
        // A card that no student has makes each screen show the server's message.
        session().edit().putString("NIP_USERNAME", "0000000000").commit()
        for (cls in listOf(DashboardSiswaActivity::class.java, RiwayatPelanggaranActivity::class.java, RiwayatAbsenActivity::class.java,
            JadwalPelajaranActivity::class.java, NilaiSiswaActivity::class.java, ProfilSiswaActivity::class.java)) {
            // Resetting toasts keeps a message from the previous screen from satisfying the wait.
            ShadowToast.reset()
            Robolectric.buildActivity(cls).setup()
            assertTrue(cls.simpleName, idleUntil { latestToast() == "Data siswa tidak ditemukan" })
        }
        val mapel = Robolectric.buildActivity(AbsensiMapelSiswaActivity::class.java).setup().get()
        // This screen shows the message in its empty-state text instead of a toast.
        assertTrue(idleUntil { mapel.tv(R.id.tvEmpty).text.toString() == "Data siswa tidak ditemukan" })
        // a later load with no lessons says so, not the earlier message
        session().edit().putString("NIP_USERNAME", Accounts.siswa).commit()
        mapel.findViewById<View>(R.id.btnPilihTanggal).performClick()
        // with(SUNDAY) picks the Sunday of the current ISO week, which is today when today is
        // Sunday.
        val sunday = LocalDate.now().with(DayOfWeek.SUNDAY)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(sunday.year, sunday.monthValue - 1, sunday.dayOfMonth) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { mapel.findViewById<View>(R.id.progressBar).visibility == View.GONE })
        // The new load replaces the earlier message with its own empty-state text.
        assertEquals("Tidak ada jadwal pelajaran pada tanggal ini.", mapel.tv(R.id.tvEmpty).text.toString())
        // without a session the grades screen asks to log in again and sends nothing
        session().edit().clear().commit()
        ShadowToast.reset()
        Robolectric.buildActivity(NilaiSiswaActivity::class.java).setup()
        // Checked without waiting: the toast is already shown during setup.
        assertEquals("Sesi habis. Silakan login ulang.", latestToast())
    }
}
