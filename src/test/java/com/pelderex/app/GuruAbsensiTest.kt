/*
 * Tests a teacher's own check-in and check-out screen, reached from the teacher dashboard. Each
 * test sets the server's day and time through Guru.jam and opens the screen with buka(), which
 * waits until the status line shows the expected text. It feeds locations through Guru.gps before
 * tapping the send button. Camera and fine location are granted before every test, and the server
 * clock is put back after. Results are read from the dialog or toast, from the dashboard after a
 * resume, and from the server directly.
 */
package com.pelderex.app

import android.Manifest
import android.location.LocationManager
import android.widget.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.DayOfWeek
import java.time.LocalDate
import com.pelderex.app.AppTest.idleUntil
import com.pelderex.app.AppTest.latestToast

@RunWith(RobolectricTestRunner::class)
class GuruAbsensiTest {
    /**
     * The position the gps calls are offset from, the school point that distances are measured
     * against.
     */
    private val lat = -5.495537
    private val lon = 122.843336

    /**
     * Grants camera and fine location before each test, so neither screen asks for them.
     */
    @Before fun izin() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
    @After fun jamAsli() = AppTest.serverClock(null)

    private fun status(a: AbsensiGuruActivity) = Guru.text(a, R.id.tvStatusAbsen)
    private fun tombol(a: AbsensiGuruActivity) = a.findViewById<Button>(R.id.btnKirimAbsen)
    /**
     * Opens the screen from the dashboard button and waits for [statusText]. A mismatch fails with
     * the status the screen did show.
     */
    private fun buka(d: DashboardGuruActivity, statusText: String) = Guru.buka(d, R.id.btnAbsensiPribadi, AbsensiGuruActivity::class.java).also {
        assertTrue(status(it), idleUntil { status(it) == statusText })
    }

    @Test
    fun checkInAndLaterOutWithSelfieAndGps() {
        val hari = Guru.nanti(14, DayOfWeek.WEDNESDAY)
        Guru.jam(hari, "07:10")
        val c = AppTest.loginTo(Accounts.guruWali, DashboardGuruActivity::class.java)
        val a = buka(c.get(), "Status: Silakan Absen Masuk (Ditutup 08:00)")
        assertEquals("Masuk", a.findViewById<Spinner>(R.id.spinnerJenisAbsen).selectedItem)
        // 0.0002 degrees of latitude is about 0.0002 × 111 km ≈ 22.2 m, which the distance line
        // shows to one decimal.
        Guru.gps(lat + 0.0002, lon, 12f) // about 22 m from the school point
        assertEquals("Jarak: 22.2 m", Guru.text(a, R.id.tvLokasiInfo))
        assertTrue(tombol(a).isEnabled)
        tombol(a).performClick()
        assertTrue(idleUntil { Guru.dialog() != null })
        assertEquals("Absen Masuk berhasil pukul 07:10 (Hadir)", Guru.dialogText())
        Guru.ok()
        // Confirming the success dialog closes the screen.
        assertTrue(a.isFinishing)

        // the selfie is stored and served; the dashboard reads the same record
        val foto = Guru.fetch("https://sekolah.example/assets/foto_absen_guru/${Accounts.guruWali}_${hari}_masuk.jpg")
        assertEquals(0xFF.toByte(), foto[0])
        // Pausing and resuming the dashboard makes it read the day's record again, now with the
        // check-in.
        c.pause().resume()
        val btn = c.get().findViewById<TextView>(R.id.btnAbsensiPribadi)
        // On the phone's Sunday the dashboard shows its holiday lock instead, so these checks are
        // skipped.
        if (!Guru.minggu) {
            assertTrue(idleUntil { btn.text.startsWith("Tunggu Jam") })
            assertEquals("Sudah Absen", Guru.text(c.get(), R.id.tvStatusMasukInfo))
        }
        // Reopened before 13:20, the screen says it is not yet time to go home and labels the
        // button that way.
        buka(c.get(), "Status: Belum Memasuki Jam Pulang").let { assertEquals("BELUM JAM PULANG", tombol(it).text) }

        Guru.jam(hari, "13:20")
        val b = buka(c.get(), "Status: Sudah Masuk (Siap Pulang)")
        assertEquals("Pulang", b.findViewById<Spinner>(R.id.spinnerJenisAbsen).selectedItem)
        Guru.gps(lat, lon, 8f)
        tombol(b).performClick()
        assertTrue(idleUntil { Guru.dialogText()?.startsWith("Absen Pulang") == true })
        assertEquals("Absen Pulang berhasil pukul 13:20", Guru.dialogText())
        // After check-out the day is finished, and the button stays disabled.
        val s = buka(c.get(), "Status: Absensi Hari Ini Selesai")
        assertEquals("ABSEN SELESAI", tombol(s).text)
        assertFalse(tombol(s).isEnabled)
        c.pause().resume()
        if (!Guru.minggu) assertTrue(idleUntil { btn.text == "Selesai" })
    }

    @Test
    fun outOfRangeWeakOrFakeGpsKeepsTheButtonOff() {
        Guru.jam(Guru.nanti(14, DayOfWeek.WEDNESDAY), "07:20")
        val d = Guru.dash(Accounts.guruMapel)
        val a = buka(d, "Status: Silakan Absen Masuk (Ditutup 08:00)")
        // -0.002 degrees of latitude is about 222 m, outside the allowed radius.
        Guru.gps(lat - 0.002, lon, 10f) // about 222 m away
        assertEquals("DI LUAR RADIUS", tombol(a).text)
        assertFalse(tombol(a).isEnabled)
        // At the school point but with 75 m accuracy, the reading counts as too weak.
        Guru.gps(lat, lon, 75f)
        assertEquals("GPS LEMAH", tombol(a).text)
        assertFalse(tombol(a).isEnabled)
        // A mock location is flagged as fake, whatever its distance or accuracy.
        Guru.gps(lat, lon, 5f, mock = true)
        assertEquals("FAKE GPS TERDETEKSI", tombol(a).text)
        assertEquals("TERDETEKSI FAKE GPS!", Guru.text(a, R.id.tvLokasiInfo))
        assertFalse(tombol(a).isEnabled)
        // a GPS refresh replaces the screen's location request, it adds none
        Guru.tap(a, R.id.btnRefreshLokasi)
        // Exactly one location listener is still registered after the refresh.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).locationUpdateListeners.size)
        // nothing was sent: the day is still open for check-in
        buka(d, "Status: Silakan Absen Masuk (Ditutup 08:00)")
    }

    @Test
    fun aSecondCheckInTheSameDayAndALateOneAreRefused() {
        val hari = Guru.nanti(15, DayOfWeek.THURSDAY)
        Guru.jam(hari, "07:40")
        val d = Guru.dash(Accounts.guruMapel)
        val a = buka(d, "Status: Silakan Absen Masuk (Ditutup 08:00)")
        Guru.gps(lat, lon, 10f)
        // meanwhile the same teacher checks in from another phone
        val lain = Guru.post("${Guru.API}api_absen_guru.php", "mode" to "submit_absen",
            "nip" to Accounts.guruMapel, "koordinat" to "$lat,$lon", "image" to "/9j/4AAQ", "tipe" to "Masuk")
        // The other phone's check-in at 07:40 is recorded as Terlambat.
        assertEquals("Absen Masuk berhasil pukul 07:40 (Terlambat)", lain.getString("message"))
        tombol(a).performClick()
        // This screen's send is refused because the server already has the check-in, and the
        // refusal is shown as a toast.
        assertTrue(idleUntil { latestToast() == "Anda sudah absen masuk hari ini" })
        // The button returns to its ready label after the refusal.
        assertEquals("AMBIL FOTO & KIRIM", tombol(a).text)
        buka(d, "Status: Belum Memasuki Jam Pulang")

        Guru.jam(hari.plusDays(1), "08:05") // Friday, past 08:00 with no check-in
        buka(d, "Status: Absensi Masuk Ditutup (Lewat 08:00)").let {
            // Past 08:00 with no check-in, the button shows the closed label and stays disabled.
            assertEquals("ABSEN DITUTUP", tombol(it).text)
            assertFalse(tombol(it).isEnabled)
        }
    }

    @Test
    fun leaveEnteredByTheHeadTeacherLocksTheDay() {
        // the seed's Izin of Siti Rahmawati: the 4th school day before today
        var hari = LocalDate.now()
        var n = 0
        // Steps back one day at a time, counting only non-Sundays, until the fourth school day.
        // From a Tuesday, Monday is 1, Saturday 2, Friday 3 and Thursday 4, the same day as
        // BkKit.hariSekolah(4).
        while (n < 4) { hari = hari.minusDays(1); if (hari.dayOfWeek != DayOfWeek.SUNDAY) n++ }
        Guru.jam(hari, "07:00")
        val d = Guru.dash(Guru.SITI)
        if (!Guru.minggu) {
            // The dashboard button shows the leave as its status, and the badge names it.
            assertTrue(idleUntil { Guru.text(d, R.id.btnAbsensiPribadi) == "Status: Izin" })
            assertEquals("Anda tercatat Izin hari ini", Guru.text(d, R.id.tvBadgeStatusAbsen))
        }
        val a = buka(d, "Status: Terdata Izin")
        // The send button shows the leave and stays disabled, so no check-in can be sent that day.
        assertEquals("ANDA Izin", tombol(a).text)
        assertFalse(tombol(a).isEnabled)
    }
}
