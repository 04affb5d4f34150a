/*
 * Drives the duty-teacher screens through Robolectric. Each test pins the server clock with `jam`
 * to a time on `hari`, opens a screen, and feeds it scanned card text or form input. It then reads
 * back what the recap or the permit monitoring lists for that day. The helpers form one path:
 * `open` starts an activity, `scan` hands text to the screen's barcode callback, `pickDate`
 * confirms the latest date dialog, and `rows` binds every adapter position to read its texts.
 * `rekap` and `monitoring` wait for the swipe refresh to stop before reading, and `resetClock`
 * clears the pinned time after every test.
 */
package com.pelderex.app

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.pelderex.app.AppTest.idleUntil
import com.pelderex.app.AppTest.texts
import org.junit.After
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
import java.net.URL
import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.util.Date
import java.util.Locale

/** The duty teacher's hub and its six screens, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PiketTest {
    // A school day six weeks ahead: nothing is recorded on it but what these tests record.
    private val hari: LocalDate = LocalDate.now().plusDays(42).let { if (it.dayOfWeek == DayOfWeek.SUNDAY) it.plusDays(1) else it }
    /**
     * Card texts the tests scan or search for; the screens look each one up and show the matching
     * student's name, while `9999999999` matches nobody and is refused.
     */
    private val dina = "0081234504"; private val hana = "0071234504"; private val joko = "0061234502"
    private val lina = "0061234504"; private val indra = "0061234501"; private val eko = "0071234501"

    /**
     * Runs after every test and passes null, so a time pinned by `jam` or `serverClock` never
     * carries into the next test.
     */
    @After fun resetClock() = AppTest.serverClock(null)

    /**
     * Builds a date-time on `hari`: for example `jam("07:05")` pins the server at `<hari>T07:05`,
     * so an arrival scanned next is recorded at 07:05 of that day.
     */
    private fun jam(hm: String) = AppTest.serverClock("${hari}T$hm")
    /** The n-th school day before today, as the seed numbers them. */
    private fun seedDay(n: Int) = (1L..28).map { LocalDate.now().minusDays(it) }.filter { it.dayOfWeek != DayOfWeek.SUNDAY }[n - 1]
    /**
     * Returns idleUntil's boolean instead of asserting, so each caller wraps it in assertTrue; the
     * toast must match the text exactly.
     */
    private fun toasted(text: String) = idleUntil { ShadowToast.showedToast(text) }
    /**
     * Starts the activity with an explicit intent naming its own class and runs setup(), so it is
     * created, started and resumed before the test touches its views.
     */
    private fun <T : Activity> open(cls: Class<T>): T = Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls)).setup().get()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Camera permission is granted only when asked for, because the card-scanning screens need it
     * and the other screens do not.
     */
    private fun loginPiket(camera: Boolean = false) {
        AppTest.login(Accounts.guruWali)
        if (camera) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    /** Hands a card's text to the callback the screen registered on its barcode view, as the camera would. */
    private fun scan(a: Activity, text: String) {
        // BarcodeView keeps the screen's registered callback in a private field, so reflection
        // reads it and calls it with a QR_CODE result. This runs the screen's own handling at
        // once, with no camera frame, no raw bytes and no result points.
        val f = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }
        (f.get(a.findViewById<CompoundBarcodeView>(R.id.barcodeScannerView).barcodeView) as BarcodeCallback)
            .barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
    }

    /**
     * Must follow a click that opened a DatePickerDialog, since it takes the latest shown dialog
     * and fails on any other kind.
     */
    private fun pickDate(d: LocalDate) {
        val dlg = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog counts months from zero, so March (monthValue 3) is passed as 2.
        dlg.updateDate(d.year, d.monthValue - 1, d.dayOfMonth)
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Each row of a list, as its item layout shows it. */
    @Suppress("UNCHECKED_CAST")
    private fun rows(a: Activity, id: Int): List<List<String>> {
        // Builds and binds a fresh view holder for each position instead of reading laid-out
        // children, so rows outside the visible area are read too; the list is empty while no
        // adapter is set.
        val rv = a.findViewById<RecyclerView>(id)
        val ad = rv.adapter as? RecyclerView.Adapter<RecyclerView.ViewHolder> ?: return emptyList()
        return (0 until ad.itemCount).map { i -> ad.createViewHolder(rv, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView.let(::texts) }
    }

    /** RekapAbsensiPiketActivity on a date and a class (spinner position, 0 = Semua Kelas), once its answer is in. */
    private fun rekap(a: RekapAbsensiPiketActivity, d: LocalDate, kelas: Int): RekapAbsensiPiketActivity {
        // Waits for three things: the class spinner to hold 4 entries, the list adapter to exist
        // and the first load to finish. A date picked earlier could otherwise be overwritten by
        // that first answer.
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val sp = a.findViewById<Spinner>(R.id.spFilterKelas)
        assertTrue(idleUntil { sp.adapter?.count == 4 && a.findViewById<RecyclerView>(R.id.rvRekap).adapter != null && !swipe.isRefreshing })
        // the date first: every answer after it is of that date, whenever the class's selection is told
        click(a, R.id.btnPilihTanggal); pickDate(d)
        // Runs the queued main-thread work so the load for the picked date has started before the
        // wait for it to end.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(idleUntil { !swipe.isRefreshing })
        // Changing the selection starts a load for that class on the chosen date.
        sp.setSelection(kelas)
        // After each settled second the loop checks again and repeats while a refresh is running,
        // since a load can start after the first wait already saw the refresh stopped.
        do { assertTrue(idleUntil { !swipe.isRefreshing && sp.selectedItemPosition == kelas }); AppTest.settle(1000) } while (swipe.isRefreshing)
        return a
    }
    /**
     * Opens a fresh recap, picks the date and class, and returns the one row naming the student;
     * single() fails when no row or more than one row matches.
     */
    private fun rekapRow(d: LocalDate, kelas: Int, nama: String) =
        rows(rekap(open(RekapAbsensiPiketActivity::class.java), d, kelas), R.id.rvRekap).single { nama in it }
    /**
     * Reads the number inside a count box's own tvCountBox; a blank or non-numeric text throws
     * NumberFormatException.
     */
    private fun count(a: Activity, box: Int) = a.findViewById<View>(box).findViewById<TextView>(R.id.tvCountBox).text.toString().toInt()

    /**
     * The first wait's result is not asserted: it only lets the screen's initial load finish
     * before the date dialog is opened.
     */
    private fun monitoring(a: MonitoringIzinActivity, d: LocalDate): List<List<String>> {
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        idleUntil { !swipe.isRefreshing }
        click(a, R.id.btnFilterTanggal); pickDate(d)
        assertTrue(idleUntil { !swipe.isRefreshing })
        return rows(a, R.id.rvMonitoring)
    }

    /**
     * Pins 07:00 on `hari`. The teacher has no check-in there, so the four input cards stay
     * disabled while the two viewing cards stay enabled.
     */
    @Test
    fun hubShowsTodayAndLocksInputUntilTheTeachersOwnCheckIn() {
        jam("07:00")
        val dash = AppTest.loginTo(Accounts.guruWali, DashboardGuruActivity::class.java).get()
        click(dash, R.id.menuPiket)
        val c = AppTest.follow(dash, AbsensiSiswaPiketActivity::class.java)
        val hub = c.get()
        assertTrue(toasted("Anda belum Absen Masuk. Fitur input dikunci."))
        // The date line is compared with the device's own date from Date(), formatted in the
        // Indonesian locale, not with the pinned server time.
        assertEquals(SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID")).format(Date()), hub.findViewById<TextView>(R.id.tvDateDisplay).text)
        for (id in listOf(R.id.btnScanQR, R.id.btnInputHarian, R.id.btnIzinKeluar, R.id.btnIzinPulang))
            assertFalse(hub.findViewById<CardView>(id).isEnabled)
        assertTrue(hub.findViewById<CardView>(R.id.btnPantauIzin).isEnabled && hub.findViewById<CardView>(R.id.btnRiwayatHarian).isEnabled)
        // past the teachers' check-in window, and a teacher on leave (the BK teacher's Cuti in the seed), from the BK dashboard
        jam("08:30"); c.pause().resume()
        assertTrue(toasted("Waktu absen Anda terlewat. Fitur input dikunci."))
        // The clock moves to seedDay(19), the seed day on which the BK teacher is on leave; the
        // session is cleared before that account logs in.
        AppTest.serverClock("${seedDay(19)}T07:00")
        AppTest.session().edit().clear().commit()
        val bk = AppTest.loginTo(Accounts.guruBk, DashboardBKActivity::class.java).get()
        click(bk, R.id.menuPiket)
        val hubBk = AppTest.follow(bk, AbsensiSiswaPiketActivity::class.java).get()
        assertTrue(toasted("Status Anda hari ini adalah Cuti. Fitur input dikunci."))
        assertFalse(hubBk.findViewById<CardView>(R.id.btnScanQR).isEnabled)
    }

    @Test
    fun hubUnlocksOnceTheTeacherHasCheckedInAndOpensItsInputs() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // Camera and fine location were granted above because the personal check-in below needs a
        // GPS fix, set through Guru.gps.
        AppTest.serverClock("${Guru.nanti(56, DayOfWeek.TUESDAY)}T07:10") // a day no other test writes
        val dash = AppTest.loginTo(Accounts.guruWali, DashboardGuruActivity::class.java).get()
        val absen = Guru.buka(dash, R.id.btnAbsensiPribadi, AbsensiGuruActivity::class.java)
        assertTrue(idleUntil { Guru.text(absen, R.id.tvStatusAbsen).startsWith("Status: Silakan Absen Masuk") })
        Guru.gps(-5.495537, 122.843336, 10f)
        click(absen, R.id.btnKirimAbsen)
        assertTrue(idleUntil { Guru.dialog() != null })
        // Confirms the dialog the check-in shows, which must happen before the hub opens and reads
        // the teacher's status.
        Guru.ok()
        click(dash, R.id.menuPiket)
        val hub = AppTest.follow(dash, AbsensiSiswaPiketActivity::class.java).get()
        assertTrue(idleUntil { hub.findViewById<CardView>(R.id.btnScanQR).isEnabled })
        val inputs = mapOf(R.id.btnScanQR to ScanQRSiswaActivity::class.java, R.id.btnInputHarian to InputPengecualianSiswaActivity::class.java,
            R.id.btnIzinKeluar to IzinKeluarSiswaActivity::class.java, R.id.btnIzinPulang to IzinPulangCepatActivity::class.java)
        for ((id, cls) in inputs) {
            assertTrue(hub.findViewById<CardView>(id).isEnabled)
            click(hub, id)
            // nextStartedActivity removes the intent it returns, so each click in the loop is
            // checked against its own started screen.
            assertEquals(cls.name, shadowOf(hub).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun scanQrRecordsArrivalAndDepartureOnceEach() {
        // `hari` at 07:05 counts as on time for arrival.
        loginPiket(camera = true); jam("07:05")
        val a = open(ScanQRSiswaActivity::class.java)
        val tv = a.findViewById<TextView>(R.id.tvScanResult)
        // Waits until the "Memverifikasi..." placeholder is replaced, then idles 600 ms more of
        // main-looper time before the next scan.
        fun scanned(text: String): String {
            scan(a, text)
            assertTrue(idleUntil { tv.text != "Memverifikasi..." })
            return tv.text.toString().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)) }
        }
        assertEquals("Masuk: Dina Marlina (X IPA 1) Tepat Waktu, pukul 07:05", scanned(dina))
        assertEquals("Dina Marlina sudah absen masuk pukul 07:05", scanned(dina))
        assertEquals("QR tidak dikenal: data siswa tidak ditemukan", scanned("9999999999"))
        // Only the first arrival is counted; the repeated scan and the unknown card leave the
        // counter at 1.
        assertEquals("1", a.findViewById<TextView>(R.id.tvScanCounter).text)
        // The mode switch comes before the clock moves to 13:30, so the next scans are departures
        // at that time.
        click(a, R.id.btnModePulang); jam("13:30")
        assertEquals("Pulang: Dina Marlina (X IPA 1), pukul 13:30", scanned(dina))
        assertEquals("Dina Marlina sudah absen pulang pukul 13:30", scanned(dina))
        // Class position 1 in the recap is the class shown in the arrival text, and the row
        // carries both recorded times.
        rekapRow(hari, 1, "Dina Marlina").let { assertTrue("$it", it.containsAll(listOf("HADIR", "M: 07:05", "P: 13:30"))) }
    }

    @Test
    fun scanRulesAndTheSessionCheck() {
        loginPiket(camera = true); jam("09:00")
        val a = open(ScanQRSiswaActivity::class.java)
        val tv = a.findViewById<TextView>(R.id.tvScanResult)
        fun scanned(text: String) = scan(a, text).let { idleUntil { tv.text != "Memverifikasi..." }; tv.text.toString() }
            .also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)) }
        // The same arrival rule at 09:00 marks `eko` as late.
        assertEquals("Masuk: Eko Saputra (XI IPS 1) Terlambat, pukul 09:00", scanned(eko))
        click(a, R.id.btnModePulang)
        // In departure mode before closing time, the screen refuses and names the departure time
        // inside the brackets.
        assertTrue(scanned(eko).startsWith("Belum jam pulang ("))
        assertEquals("Indra Kurniawan belum absen masuk hari ini", scanned(indra))
        // Removing NIP_USERNAME from the session makes the next scan fail with the session message
        // instead of recording anything.
        AppTest.session().edit().remove("NIP_USERNAME").commit()
        assertEquals("Gagal: Sesi Guru Habis. Silakan Login Ulang.", scanned(eko))
        // The refused departures leave `eko`'s row with no departure time in the recap.
        assertTrue(rekapRow(hari, 2, "Eko Saputra").containsAll(listOf("TERLAMBAT", "M: 09:00", "P: -")))
    }

    @Test
    fun earlyLeavePermitNeedsReasonAndPhotoAndCountsInTheRecap() {
        loginPiket(camera = true); jam("10:00")
        val a = open(IzinPulangCepatActivity::class.java)
        scan(a, hana)
        // The form only appears after a card is scanned, and it shows the scanned card text.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutForm).visibility)
        assertEquals(hana, a.findViewById<TextView>(R.id.tvNisnTerScan).text)
        val et = a.findViewById<EditText>(R.id.etKeterangan)
        click(a, R.id.btnSimpan)
        // The reason is checked first, so the photo is not yet looked at.
        assertEquals("Alasan wajib diisi!", et.error)
        et.setText("Demam, dijemput orang tua")
        // A RESULT_OK with a null intent carries no bitmap, so the save that follows is refused
        // for the missing photo.
        click(a, R.id.btnAmbilFoto) // a camera that answers OK without a thumbnail attaches nothing
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        click(a, R.id.btnSimpan)
        assertEquals("Bukti foto wajib dilampirkan!", AppTest.latestToast())
        click(a, R.id.btnAmbilFoto)
        val camera = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera intent is ACTION_IMAGE_CAPTURE, and its thumbnail comes back as a Bitmap in
        // the "data" extra; a 24x24 image is enough to be accepted.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)))
        click(a, R.id.btnSimpan)
        assertTrue(idleUntil { a.isFinishing })
        assertEquals("Izin pulang cepat Hana Safitri disimpan (pukul 10:00)", AppTest.latestToast())
        // the photo is stored and served back; the permit counts in the day's recap
        val foto = URL("https://sekolah.example/assets/bukti_pulang_cepat/pulang_${hana}_${hari}_100000.jpg").readBytes()
        assertTrue(foto.isNotEmpty())
        val r = rekap(open(RekapAbsensiPiketActivity::class.java), hari, 2)
        rows(r, R.id.rvRekap).single { "Hana Safitri" in it }.let { assertTrue("$it", it.containsAll(listOf("PULANG CEPAT", "P: 10:00"))) }
        // The box counts at least this permit; the test only needs it counted, not an exact total.
        assertTrue(count(r, R.id.boxPulangCepat) >= 1)
        // the same card again: the student has already gone home
        jam("10:20")
        val b = open(IzinPulangCepatActivity::class.java)
        scan(b, hana); b.findViewById<EditText>(R.id.etKeterangan).setText("Lagi")
        click(b, R.id.btnAmbilFoto)
        shadowOf(b).receiveResult(shadowOf(b).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)))
        click(b, R.id.btnSimpan)
        assertTrue(toasted("Hana Safitri sudah pulang pukul 10:00"))
        assertFalse(b.isFinishing)
    }

    @Test
    fun recapCountsWhatItListsForADayAndAClass() {
        val dash = AppTest.loginTo(Accounts.guruWali, DashboardGuruActivity::class.java).get()
        click(dash, R.id.menuPiket)
        val hub = AppTest.follow(dash, AbsensiSiswaPiketActivity::class.java).get()
        click(hub, R.id.btnRiwayatHarian)
        // Class position 0 takes every class on seedDay(1), which lists 12 students with exactly
        // one status each.
        val a = rekap(AppTest.follow(hub, RekapAbsensiPiketActivity::class.java).get(), seedDay(1), 0)
        val statuses = setOf("HADIR", "TERLAMBAT", "PULANG CEPAT", "ALPA", "IZIN", "SAKIT")
        val all = rows(a, R.id.rvRekap)
        assertEquals(12, all.size)
        assertTrue(all.all { r -> r.count { it in statuses } == 1 })
        // each box counts the rows it filters the list to
        val boxes = mapOf(R.id.boxHadir to "HADIR", R.id.boxBelumMasuk to "BELUM MASUK", R.id.boxTerlambat to "TERLAMBAT",
            R.id.boxIzin to "IZIN", R.id.boxSakit to "SAKIT", R.id.boxPulangCepat to "PULANG CEPAT", R.id.boxAlpa to "ALPA",
            R.id.boxBelumPulang to "BELUM PULANG")
        // Clicking a box filters the list to its status and sets the filter label, and the box's
        // number must equal the filtered item count.
        for ((box, mode) in boxes) {
            click(a, box)
            assertEquals("Status: $mode", a.findViewById<TextView>(R.id.tvFilterStatus).text)
            assertEquals(mode, count(a, box), a.findViewById<RecyclerView>(R.id.rvRekap).adapter!!.itemCount)
        }
        // These five statuses split the 12 rows between them: for example 12 = HADIR + IZIN +
        // SAKIT + PULANG CEPAT + ALPA. BELUM MASUK, TERLAMBAT and BELUM PULANG are left out of the
        // sum.
        assertEquals(12, count(a, R.id.boxHadir) + count(a, R.id.boxIzin) + count(a, R.id.boxSakit) + count(a, R.id.boxPulangCepat) + count(a, R.id.boxAlpa))
        // a day without school lists nobody and counts nobody
        rekap(a, generateSequence(LocalDate.now().minusDays(1)) { it.minusDays(1) }.first { it.dayOfWeek == DayOfWeek.SUNDAY }, 0)
        assertTrue(toasted("Tidak ada data"))
        assertEquals(listOf(0, 0), listOf(rows(a, R.id.rvRekap).size, count(a, R.id.boxBelumMasuk)))
        // one class; and the head teacher reaches the same recap from the report menu
        assertTrue(rows(rekap(open(RekapAbsensiPiketActivity::class.java), seedDay(1), 2), R.id.rvRekap).let { r -> r.size == 4 && r.all { "XI IPS 1" in it } })
        // The session is cleared so the head teacher's login starts from nothing.
        AppTest.session().edit().clear().commit()
        val kepsek = AppTest.loginTo(Accounts.kepsek, DashboardKepsekActivity::class.java).get()
        click(kepsek, R.id.menuLaporanAbsen)
        val menu = AppTest.follow(kepsek, LaporanAbsensiMenuActivity::class.java).get()
        click(menu, R.id.btnLapKehadiranSiswa)
        assertEquals(12, rows(rekap(AppTest.follow(menu, RekapAbsensiPiketActivity::class.java).get(), seedDay(1), 0), R.id.rvRekap).size)
    }

    @Test
    fun monitoringListsTheLeavePermitsOfADate() {
        val dash = AppTest.loginTo(Accounts.guruWali, DashboardGuruActivity::class.java).get()
        click(dash, R.id.menuPiket)
        val hub = AppTest.follow(dash, AbsensiSiswaPiketActivity::class.java).get()
        click(hub, R.id.btnPantauIzin)
        val a = AppTest.follow(hub, MonitoringIzinActivity::class.java).get()
        // seedDay(2) is a seed day with a completed leave permit: out at 09:10, back at 09:40.
        val rows = monitoring(a, seedDay(2))
        // java.sql.Date.valueOf turns the LocalDate into a Date that SimpleDateFormat can format.
        assertEquals(SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID")).format(java.sql.Date.valueOf(seedDay(2))),
            a.findViewById<TextView>(R.id.tvTanggalFilter).text)
        assertTrue(rows.single { "Gilang Ramadhan" in it }.containsAll(
            listOf("XI IPS 1", "Kembali", "Keluar: 09:10 | Kembali: 09:40", "Alasan: Fotokopi bahan tugas kelompok")))
    }

    @Test
    fun leavePermitIsRecordedAndTheNextScanRecordsTheReturn() {
        loginPiket(camera = true); jam("09:00")
        val a = open(IzinKeluarSiswaActivity::class.java)
        scan(a, lina)
        // Waits for the form because the scanned card is looked up before the form is shown.
        assertTrue(idleUntil { a.findViewById<View>(R.id.layoutForm).visibility == View.VISIBLE })
        assertEquals("Lina Marlina (XII IPA 2)", a.findViewById<TextView>(R.id.tvNamaSiswa).text)
        click(a, R.id.btnSimpan)
        // The reason is checked before the duration, so each field's error appears in turn.
        assertEquals("Alasan wajib diisi!", a.findViewById<EditText>(R.id.etKeterangan).error)
        a.findViewById<EditText>(R.id.etKeterangan).setText("Membeli obat di apotek")
        click(a, R.id.btnSimpan)
        assertEquals("Durasi wajib diisi (menit)!", a.findViewById<EditText>(R.id.etDurasi).error)
        a.findViewById<EditText>(R.id.etDurasi).setText("30")
        click(a, R.id.btnSimpan)
        assertTrue(idleUntil { a.isFinishing })
        // The permit starts at the pinned 09:00 with a 30-minute limit.
        assertEquals("Izin keluar Lina Marlina dicatat pukul 09:00 (maks. 30 menit)", AppTest.latestToast())
        assertTrue(monitoring(open(MonitoringIzinActivity::class.java), hari).single { "Lina Marlina" in it }
            .containsAll(listOf("Di Luar", "Keluar: 09:00 | Kembali: -", "Alasan: Membeli obat di apotek")))
        // scanning her card again records the return; an unknown card is refused
        jam("09:45")
        val b = open(IzinKeluarSiswaActivity::class.java)
        scan(b, lina)
        // Out at 09:00 with 30 minutes allowed means due back at 09:30, so a return at 09:45 is 15
        // minutes late.
        assertTrue(toasted("Lina Marlina kembali pukul 09:45 (terlambat 15 menit)"))
        // After the return is recorded, the scanner is shown again and no form is opened.
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.layoutScanner).visibility)
        scan(b, "9999999999")
        assertTrue(toasted("Data siswa tidak ditemukan"))
        assertTrue(monitoring(open(MonitoringIzinActivity::class.java), hari).single { "Lina Marlina" in it }
            .containsAll(listOf("Kembali", "Keluar: 09:00 | Kembali: 09:45")))
    }

    @Test
    fun exceptionIsStoredAndShownInTheRecap() {
        loginPiket(); jam("07:10")
        val a = open(InputPengecualianSiswaActivity::class.java)
        val siswa = a.findViewById<Spinner>(R.id.spinnerSiswa)
        // Waits until 4 classes and more than the placeholder student are loaded, so the first
        // save runs with nothing picked.
        assertTrue(idleUntil { a.findViewById<Spinner>(R.id.spinnerKelas).adapter?.count == 4 && siswa.adapter.count > 1 })
        click(a, R.id.btnSimpan)
        assertEquals("Pilih siswa terlebih dahulu!", AppTest.latestToast())
        a.findViewById<EditText>(R.id.etCariSiswa).setText("joko")
        click(a, R.id.btnCari)
        // Searching "joko" leaves the placeholder plus one match, hence a count of 2.
        assertTrue(idleUntil { siswa.adapter.count == 2 })
        assertEquals("Joko Susilo (XII IPA 2)", siswa.adapter.getItem(1))
        siswa.setSelection(1)
        // Status position 0 is the one saved as Sakit.
        a.findViewById<Spinner>(R.id.spinnerStatus).setSelection(0)
        click(a, R.id.btnSimpan)
        assertEquals("Keterangan wajib diisi!", a.findViewById<EditText>(R.id.etKeterangan).error)
        a.findViewById<EditText>(R.id.etKeterangan).setText("Demam, surat dari orang tua")
        click(a, R.id.btnSimpan)
        assertTrue(idleUntil { a.isFinishing })
        assertEquals("Sakit untuk Joko Susilo (XII IPA 2) disimpan", AppTest.latestToast())
        val r = rekap(open(RekapAbsensiPiketActivity::class.java), hari, 3)
        // Class position 3 holds `joko`'s class, and an exception row carries neither an arrival
        // nor a departure time.
        rows(r, R.id.rvRekap).single { "Joko Susilo" in it }.let { assertTrue("$it", it.containsAll(listOf("SAKIT", "M: -", "P: -"))) }
        assertTrue(count(r, R.id.boxSakit) >= 1)
    }

    @Test
    fun anExceptionBlocksScanAndLeaveAndAPresentStudentGetsNone() {
        loginPiket(camera = true); jam("07:20")
        val a = open(InputPengecualianSiswaActivity::class.java)
        val siswa = a.findViewById<Spinner>(R.id.spinnerSiswa)
        val sp = a.findViewById<Spinner>(R.id.spinnerKelas)
        assertTrue(idleUntil { sp.adapter?.count == 4 && siswa.adapter.count > 1 })
        // Class position 3 lists four students after the placeholder, so the count becomes 5 and
        // `indra` is searched among positions 1 to 4.
        sp.setSelection(3)
        assertTrue(idleUntil { siswa.adapter.count == 5 })
        siswa.setSelection((1 until 5).first { siswa.adapter.getItem(it) == "Indra Kurniawan (XII IPA 2)" })
        // Status position 2 saves as Dispensasi, which the recap shows as IZIN.
        a.findViewById<Spinner>(R.id.spinnerStatus).setSelection(2)
        a.findViewById<EditText>(R.id.etKeterangan).setText("Lomba OSN tingkat kota")
        click(a, R.id.btnSimpan)
        assertTrue(toasted("Dispensasi untuk Indra Kurniawan (XII IPA 2) disimpan"))
        assertTrue("IZIN" in rekapRow(hari, 3, "Indra Kurniawan"))
        // the card of a student with an exception: no arrival, no leave permit
        val scanner = open(ScanQRSiswaActivity::class.java)
        scan(scanner, indra)
        assertTrue(idleUntil { scanner.findViewById<TextView>(R.id.tvScanResult).text == "Indra Kurniawan tercatat Izin hari ini" })
        val keluar = open(IzinKeluarSiswaActivity::class.java)
        scan(keluar, indra)
        // The leave form still opens for `indra`; the refusal only comes on save.
        assertTrue(idleUntil { keluar.findViewById<View>(R.id.layoutForm).visibility == View.VISIBLE })
        keluar.findViewById<EditText>(R.id.etKeterangan).setText("Pulang ambil buku")
        keluar.findViewById<EditText>(R.id.etDurasi).setText("20")
        click(keluar, R.id.btnSimpan)
        assertTrue(toasted("Indra Kurniawan tercatat Izin hari ini"))
        // a student who has scanned in gets no exception
        val masuk = open(ScanQRSiswaActivity::class.java)
        // `lina` scans in first, so an exception for her is refused after the search.
        scan(masuk, lina)
        assertTrue(idleUntil { masuk.findViewById<TextView>(R.id.tvScanResult).text.startsWith("Masuk: Lina Marlina") })
        val b = open(InputPengecualianSiswaActivity::class.java)
        val s2 = b.findViewById<Spinner>(R.id.spinnerSiswa)
        assertTrue(idleUntil { s2.adapter.count > 1 })
        b.findViewById<EditText>(R.id.etCariSiswa).setText(lina)
        click(b, R.id.btnCari)
        assertTrue(idleUntil { s2.adapter.count == 2 })
        s2.setSelection(1)
        b.findViewById<EditText>(R.id.etKeterangan).setText("Sakit perut")
        click(b, R.id.btnSimpan)
        assertTrue(toasted("Lina Marlina sudah tercatat hadir hari ini: gunakan Izin Pulang Cepat atau Izin Keluar"))
    }

    @Test
    fun bkTeacherPicksAClassForTheAttendanceReport() {
        val dash = AppTest.loginTo(Accounts.guruBk, DashboardBKActivity::class.java).get()
        click(dash, R.id.menuAbsensiKelas)
        val a = AppTest.follow(dash, LaporanAbsensiKelasActivity::class.java).get()
        val sp = a.findViewById<Spinner>(R.id.spFilterKelas)
        assertTrue(idleUntil { sp.adapter?.count == 4 })
        // Position 0 is a placeholder prompt, followed by the three classes.
        assertEquals(listOf("-- Pilih Kelas --", "X IPA 1", "XI IPS 1", "XII IPA 2"), (0 until 4).map { sp.adapter.getItem(it).toString() })
    }
}
