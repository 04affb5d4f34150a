/*
 * Tests the extracurricular screens: the coach's list, the members, new sessions, manual and
 * QR-scan attendance, and the history. detail() walks from the dashboard through the list to one
 * ekskul's detail screen. mulai() then taps start and picks a method in the dialog, and buatSesi()
 * fills and saves the session form and follows to the attendance screen it opens. Lists are read
 * as laid-out children through rows() and matched by text with row(). Every later screen is
 * reached by following the intent the previous one started. Running sessions are found again by
 * later mulai() calls, so the order of steps within a test matters.
 */
package com.pelderex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.pelderex.app.AppTest.follow
import com.pelderex.app.AppTest.idleUntil
import com.pelderex.app.AppTest.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EkskulTest {
    private val dewi = "199001052015032001" // Pelatih of Basket (all groups)

    /** The laid-out rows of a list, once it has [min] of them. */
    private fun rows(a: Activity, id: Int, min: Int = 1): List<View> {
        val rv = a.findViewById<RecyclerView>(id)
        // Waits for at least [min] items; the failure message lists the screen's texts.
        assertTrue("${a.javaClass.simpleName}: ${texts(a)}", idleUntil { (rv.adapter?.itemCount ?: 0) >= min })
        // Measures and lays out at 1080 by 20000 px so the RecyclerView attaches a child for every
        // row, not just those a normal screen height would show. A list taller than that would be
        // cut short.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Returns the first row with any text containing [text]. first() throws if none matches, and a
     * substring shared by two rows picks the earlier one.
     */
    private fun row(rows: List<View>, text: String) = rows.first { r -> texts(r).any { it.contains(text) } }

    /** Logs in (as a fresh phone: no session kept) and starts the dashboard. */
    private fun <T : Activity> loginTo(nip: String, dashboard: Class<T>): T {
        // Clearing the session preferences with a synchronous commit makes each login start like a
        // fresh phone, so an earlier login in the same test does not carry over.
        AppTest.session().edit().clear().commit()
        return AppTest.loginTo(nip, dashboard).get()
    }

    /** Logs in, taps the dashboard's ekskul menu and opens [ekskul] from the list. */
    private fun detail(nip: String, dashboard: Class<out Activity>, ekskul: String = "Basket"): DetailEkskulActivity {
        val d = loginTo(nip, dashboard)
        d.findViewById<View>(R.id.menuEkskul).performClick()
        val list = follow(d, EkskulActivity::class.java).get()
        // Taps the first list row whose texts contain the ekskul name.
        row(rows(list, R.id.rvEkskul), ekskul).performClick()
        return follow(list, DetailEkskulActivity::class.java).get()
    }

    /** Taps "Mulai Absensi", waits for the session check and picks the method. */
    private fun mulai(d: DetailEkskulActivity, scan: Boolean) {
        // The previous dialog is remembered so the wait ends only on a new, showing dialog, not
        // one left from an earlier mulai().
        val before = ShadowDialog.getLatestDialog()
        d.findViewById<View>(R.id.btnMulaiAbsen).performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } })
        // Taps the chosen method's button inside the dialog's own layout.
        ShadowDialog.getLatestDialog().findViewById<View>(if (scan) R.id.btnPilihScanQR else R.id.btnPilihManual).performClick()
    }

    /** Fills the new-session form that [from] opened and saves it; returns the attendance screen it opens. */
    private fun <T : Activity> buatSesi(from: Activity, materi: String, next: Class<T>, jam: Pair<String, String>? = null): T {
        val k = follow(from, InputKegiatanEkskulActivity::class.java).get()
        // Start and end times are typed only when given; otherwise the form's own values stand.
        jam?.let { k.findViewById<EditText>(R.id.etJamMulai).setText(it.first); k.findViewById<EditText>(R.id.etJamSelesai).setText(it.second) }
        k.findViewById<EditText>(R.id.etMateri).setText(materi)
        k.findViewById<EditText>(R.id.etLokasi).setText("Lapangan")
        k.findViewById<View>(R.id.btnSimpanLanjut).performClick()
        // The form finishes once the save succeeds. If it never does, the latest toast becomes the
        // failure message.
        assertTrue(AppTest.latestToast(), idleUntil { k.isFinishing })
        assertEquals("Sesi Berhasil Dibuat!", AppTest.latestToast())
        // Follows from the form, because the form, not the detail screen, starts the attendance
        // screen.
        return follow(k, next).get()
    }

    private fun riwayatRow(d: DetailEkskulActivity, materi: String): View {
        d.findViewById<View>(R.id.btnRiwayatEkskul).performClick()
        return row(rows(follow(d, RiwayatEkskulActivity::class.java).get(), R.id.rvRiwayat), materi)
    }

    private fun scan(a: InputAbsenScanActivity, nisn: String): String {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)) // the screen is ready for the next card
        val bv = a.findViewById<CompoundBarcodeView>(R.id.barcodeScannerView).barcodeView
        // The scanner's private callback is read by reflection and fed a result directly, so no
        // camera frame is needed.
        val cb = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(bv) as BarcodeCallback
        // The result carries only the scanned text and the QR format; raw bytes, points and the
        // source image are null.
        cb.barcodeResult(BarcodeResult(Result(nisn, null, null, BarcodeFormat.QR_CODE), null))
        val tv = a.findViewById<TextView>(R.id.tvScanResult)
        // Waits until the result line leaves its verifying text, which means this card's answer is
        // shown.
        assertTrue(idleUntil { tv.text.toString() != "Memverifikasi..." })
        return tv.text.toString()
    }

    @Test
    fun coachSeesTheEkskulHeCoachesWithRoleAndGroup() {
        val rina = detail(Accounts.guruBk, DashboardBKActivity::class.java)
        // The counsellor is Pembina of Basket, and her group is shown after a " | " separator.
        assertEquals(listOf("Basket", "Pembina", " | Putri"),
            listOf(R.id.tvNamaEkskulDetail, R.id.tvPeranDetail, R.id.tvKelompokDetail).map { rina.findViewById<TextView>(it).text.toString() })
        val d = loginTo(dewi, DashboardGuruActivity::class.java)
        d.findViewById<View>(R.id.menuEkskul).performClick()
        // The coach account sees exactly one ekskul row, whose texts are its name and role.
        assertEquals(listOf("Basket", "Pelatih"), texts(rows(follow(d, EkskulActivity::class.java).get(), R.id.rvEkskul).single()))
        // a teacher who coaches nothing gets the server's word
        val budi = loginTo(Accounts.guruWali, DashboardGuruActivity::class.java)
        budi.findViewById<View>(R.id.menuEkskul).performClick()
        val empty = follow(budi, EkskulActivity::class.java).get().findViewById<TextView>(R.id.tvEmpty)
        // The empty text becomes visible only once the list answer has come back with nothing.
        assertTrue(idleUntil { empty.visibility == View.VISIBLE })
        assertEquals("Anda belum terdaftar sebagai pembina ekstrakurikuler", empty.text.toString())
    }

    @Test
    fun groupCoachSeesTheMembersOfHerGroup() {
        val d = detail(Accounts.guruBk, DashboardBKActivity::class.java)
        d.findViewById<View>(R.id.btnDataAnggota).performClick()
        val a = follow(d, DataAnggotaActivity::class.java).get()
        val rows = rows(a, R.id.rvAnggota).map { texts(it) }
        // The first member row's texts are name, NISN, and class with group. The second row is
        // checked only for the name and the group after "Kel: ".
        assertEquals(listOf("Bunga Citra Lestari", "NISN: 0081234502", "Kelas: X IPA 1  |  Kel: Putri"), rows[0])
        assertEquals(listOf("Kartika Wijaya", "Putri"), listOf(rows[1][0], rows[1][2].substringAfter("Kel: ")))
        // Only the two members of the Putri group are listed.
        assertEquals(2, rows.size)
        assertEquals("Total Anggota Aktif: 2 Siswa", a.findViewById<TextView>(R.id.tvSubAnggota).text.toString())
    }

    @Test
    fun manualAttendanceIsSavedAndShownWhenTheSessionIsResumedAndInTheHistory() {
        val d = detail(dewi, DashboardGuruActivity::class.java)
        mulai(d, scan = false)
        // No running session exists yet, so starting offers a new one.
        assertTrue(ShadowToast.showedToast("Akan membuka: Buat Sesi Baru"))
        val m = buatSesi(d, "Latihan lay-up berpasangan", InputAbsenManualActivity::class.java)
        assertEquals("Kegiatan: Latihan lay-up berpasangan", m.findViewById<TextView>(R.id.tvMateriManual).text.toString())
        // Waits until all five members are bound.
        val rows = rows(m, R.id.rvSiswa, 5)
        assertEquals(5, rows.size)
        // Each tap sets that student's status; the fourth member checked below is left untouched.
        mapOf("Eko Saputra" to R.id.rbHadir, "Gilang Ramadhan" to R.id.rbSakit, "Bunga Citra Lestari" to R.id.rbAlpa)
            .forEach { (nama, rb) -> row(rows, nama).findViewById<View>(rb).performClick() }
        // Gives the status saves time to land before the session is reopened.
        AppTest.settle(1500)
        // the running session is found again, with what was set
        mulai(d, scan = false)
        // The same session is found running and resumed, so the form is skipped.
        assertTrue(ShadowToast.showedToast("Melanjutkan sesi: Latihan lay-up berpasangan"))
        val again = rows(follow(d, InputAbsenManualActivity::class.java).get(), R.id.rvSiswa, 5)
        val checked = listOf("Eko Saputra", "Gilang Ramadhan", "Bunga Citra Lestari", "Kartika Wijaya")
            .map { row(again, it).findViewById<RadioGroup>(R.id.rgAbsen).checkedRadioButtonId }
        // -1 is RadioGroup's value when no button is checked, so the untouched member has no
        // status.
        assertEquals(listOf(R.id.rbHadir, R.id.rbSakit, R.id.rbAlpa, -1), checked)
        val r = riwayatRow(d, "Latihan lay-up berpasangan")
        // The history row totals H 1, S 1, I 0, A 1 for this session, listed under Kelompok:
        // Global.
        assertTrue(texts(r).toString(), texts(r).containsAll(listOf("Kelompok: Global", "H: 1", "S: 1", "I: 0", "A: 1")))
    }

    @Test
    fun scanningCardsMarksMembersPresentAndRefusesOthers() {
        // Camera permission is granted up front so the scan screen can start its scanner without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val d = detail(Accounts.guruMapel, DashboardGuruActivity::class.java, "Pramuka")
        mulai(d, scan = true)
        val s = buatSesi(d, "Latihan semaphore", InputAbsenScanActivity::class.java)
        assertEquals(listOf("Scan Absensi: Pramuka", "Kegiatan: Latihan semaphore"),
            listOf(R.id.tvHeaderScan, R.id.tvMateriKegiatan).map { s.findViewById<TextView>(it).text.toString() })
        val counter = s.findViewById<TextView>(R.id.tvScanCounter)
        // A member's card is marked Hadir and counted. A non-member and an unknown card are
        // refused, and a repeat scan is reported as already marked, leaving the counter at 1.
        assertEquals("Andi Pratama: Hadir", scan(s, "0081234501"))
        assertEquals("1", counter.text.toString())
        assertEquals("Eko Saputra bukan anggota Pramuka", scan(s, "0071234501"))
        assertEquals("Kartu tidak dikenal: 12345", scan(s, "12345"))
        assertEquals("Andi Pratama sudah tercatat Hadir", scan(s, "0081234501"))
        assertEquals("1", counter.text.toString())
        // the session's history shows who was marked
        val r = riwayatRow(d, "Latihan semaphore")
        assertTrue(texts(r).containsAll(listOf("H: 1", "S: 0", "A: 0")))
        r.performClick()
        val detail = follow(d, DetailRiwayatActivity::class.java).get()
        val list = rows(detail, R.id.rvSiswaRiwayat).map { texts(it) }
        // The recap counts only the one marked member in its total and tallies.
        assertEquals("Total: 1 Siswa  |  H:1  S:0  I:0  A:0", detail.findViewById<TextView>(R.id.tvRekapDetail).text.toString())
        assertEquals(listOf("Andi Pratama", "NISN: 0081234501", "X IPA 1 | Kel: Regu Elang", "Hadir"), list.first { it[0] == "Andi Pratama" })
        // The other four members are listed with status Belum, not yet marked.
        assertEquals(4, list.count { it.last() == "Belum" })
    }

    @Test
    fun historyFiltersByMonthAndOpensASessionsAttendance() {
        val d = detail(Accounts.guruMapel, DashboardGuruActivity::class.java, "Pramuka")
        d.findViewById<View>(R.id.btnRiwayatEkskul).performClick()
        val h = follow(d, RiwayatEkskulActivity::class.java).get()
        // Waits for at least three sessions, one of them the seeded one.
        val all = rows(h, R.id.rvRiwayat, 3).map { texts(it) }
        assertTrue(all.toString(), all.any { "Tali temali dan simpul dasar" in it })
        // the oldest month's button shows only that month's sessions
        val filter = h.findViewById<android.widget.LinearLayout>(R.id.layoutFilterContainer)
        assertEquals("Semua", (filter.getChildAt(0) as TextView).text.toString())
        // The last filter button is the oldest month; its label is also the suffix each listed
        // row's first text must end with.
        val bulan = filter.getChildAt(filter.childCount - 1) as TextView
        filter.getChildAt(0).performClick() // two taps at once: only the last one's answer is listed
        bulan.performClick()
        // Waits for loading to end, then settles, so a late answer to the first tap would still
        // land and be caught.
        assertTrue(idleUntil { h.findViewById<View>(R.id.progressBar).visibility == View.GONE })
        AppTest.settle(1500)
        val inMonth = rows(h, R.id.rvRiwayat).map { texts(it)[0] }
        // Every row's first text ends with the month label, and the month never lists more rows
        // than Semua.
        assertTrue(inMonth.toString(), inMonth.size <= all.size && inMonth.all { it.endsWith(bulan.text.toString()) })
        // a seeded session: its counts and its attendance list agree
        filter.getChildAt(0).performClick()
        val r = row(rows(h, R.id.rvRiwayat, all.size), "Tali temali dan simpul dasar")
        // Counts are taken in the order the row shows its H, S, I, A texts, which the comparison
        // below relies on.
        val counts = texts(r).filter { it.matches(Regex("[HSIA]: \\d+")) }.map { it.substringAfter(": ").toInt() }
        r.performClick()
        val detail = follow(h, DetailRiwayatActivity::class.java).get()
        assertEquals("Materi: Tali temali dan simpul dasar", detail.findViewById<TextView>(R.id.tvMateriDetail).text.toString())
        val status = rows(detail, R.id.rvSiswaRiwayat, 5).map { texts(it).last() }
        // The detail's statuses, counted as Hadir, Sakit, Izin, Alpa, must equal the row's counts
        // in that order.
        assertEquals(counts, listOf("Hadir", "Sakit", "Izin", "Alpa").map { s -> status.count { it == s } })
        assertEquals(5, counts.sum())
    }

    @Test
    fun groupSessionCarriesTheGroupAndIsRunningOnlyUntilItsEnd() {
        try {
            // The server clock is set to 10:00, after the 07:00-08:00 session made below has
            // ended.
            AppTest.serverClock("10:00")
            val d = detail(Accounts.guruBk, DashboardBKActivity::class.java)
            mulai(d, scan = false)
            val m = buatSesi(d, "Free throw putri", InputAbsenManualActivity::class.java, "07:00" to "08:00")
            // The counsellor coaches only the Putri group, so the new session carries KELOMPOK
            // Putri and lists just that group's members.
            assertEquals("Putri", m.intent.getStringExtra("KELOMPOK"))
            assertEquals(listOf("Bunga Citra Lestari", "Kartika Wijaya"), rows(m, R.id.rvSiswa).map { texts(it)[0] })
            // at 10:00 the 07:00-08:00 session is over: a new one is asked for
            mulai(d, scan = false)
            assertEquals("Akan membuka: Buat Sesi Baru", AppTest.latestToast())
            // The session form is started again for a new session.
            assertEquals(InputKegiatanEkskulActivity::class.java.name, shadowOf(d).nextStartedActivity.component?.className)
            // at 07:30 it runs: attendance goes on in it, for the group
            AppTest.serverClock("07:30")
            mulai(d, scan = false)
            assertTrue(ShadowToast.showedToast("Melanjutkan sesi: Free throw putri"))
            val next: Intent = shadowOf(d).nextStartedActivity
            // The resumed intent carries the same session id and group that the form passed on
            // when the session was made.
            assertEquals(listOf(m.intent.getStringExtra("KEGIATAN_ID"), "Putri"), listOf(next.getStringExtra("KEGIATAN_ID"), next.getStringExtra("KELOMPOK")))
        } finally {
            // Restores the real clock even when an assertion fails.
            AppTest.serverClock(null)
        }
    }

    @Test
    fun sessionFormNeedsTopicAndPlaceAndUnknownSessionsAreRefused() {
        // The form is built directly from extras, without a login.
        val k = Robolectric.buildActivity(InputKegiatanEkskulActivity::class.java,
            Intent().putExtra("EKSKUL_ID", "2").putExtra("METODE_ABSEN", "MANUAL")).setup().get()
        k.findViewById<EditText>(R.id.etMateri).setText("Latihan")
        // Lokasi is left empty, so the save is refused.
        k.findViewById<View>(R.id.btnSimpanLanjut).performClick()
        assertEquals("Materi dan Lokasi wajib diisi!", AppTest.latestToast())
        // The form stays open after the validation error.
        assertFalse(k.isFinishing)
        // A KEGIATAN_ID with no session behind it makes the list show the empty text.
        val m = Robolectric.buildActivity(InputAbsenManualActivity::class.java,
            Intent().putExtra("EKSKUL_ID", "2").putExtra("KEGIATAN_ID", "999999")).setup().get()
        val empty = m.findViewById<TextView>(R.id.tvEmpty)
        assertTrue(idleUntil { empty.visibility == View.VISIBLE })
        assertEquals("Sesi tidak ditemukan", empty.text.toString())
    }
}
