package com.pelderex.app

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelderex.app.AppTest.idleUntil
import com.pelderex.app.Guru.row
import com.pelderex.app.Guru.rows
import com.pelderex.app.Guru.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.DayOfWeek
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class GuruJurnalTest {
    @After fun jamAsli() = AppTest.serverClock(null)

    private val today = LocalDate.now()
    /** A school day of this week (the history screen's "Minggu Ini"): tomorrow, or Monday at the weekend. */
    private val hari = if (today.dayOfWeek >= DayOfWeek.SATURDAY) today.with(DayOfWeek.MONDAY) else today.plusDays(1)
    private val namaHari = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")
    /** Budi's lessons a day in the seed's timetable. */
    private val jumlah = mapOf("Senin" to 2, "Selasa" to 3, "Rabu" to 2, "Kamis" to 3, "Jumat" to 1, "Sabtu" to 1)

    private fun jadwal(d: DashboardGuruActivity) = Guru.buka(d, R.id.menuJadwal, JadwalMengajarActivity::class.java)
    private fun rv(a: android.app.Activity, id: Int) = a.findViewById<RecyclerView>(id)
    private fun btn(v: View) = v.findViewById<Button>(R.id.btnAksi)
    private fun pilih(sp: Spinner, i: Int, done: () -> Boolean) { sp.setSelection(i); assertTrue(idleUntil(done = done)) }
    private fun warna(v: View, id: Int) = (v.findViewById<View>(id).background as ColorDrawable).color

    @Test
    fun scheduleShowsTodaysLessonsWithJournalStateAndFilters() {
        Guru.jam(hari, "09:20")
        val d = AppTest.loginTo(ACCOUNTS.guruWali, DashboardGuruActivity::class.java).get()
        val j = jadwal(d)
        val list = rv(j, R.id.rvJadwal)
        val h = namaHari[hari.dayOfWeek.value - 1]
        assertTrue(idleUntil { list.adapter?.itemCount == jumlah[h] })
        for (r in rows(list)) {
            assertEquals(h.uppercase(), text(r, R.id.tvHariItem))
            val mulai = text(r, R.id.tvJam).take(5)
            if (mulai <= "09:20") assertTrue(btn(r).isEnabled && btn(r).text in listOf("Isi Jurnal", "Edit Jurnal"))
            else { assertEquals("Belum Dimulai", btn(r).text); assertFalse(btn(r).isEnabled) }
        }
        val first = row(list, 0)
        btn(first).performClick()
        val next = shadowOf(j).nextStartedActivity
        assertEquals(InputJurnalActivity::class.java.name, next.component?.className)
        assertTrue(next.getIntExtra("JADWAL_ID", 0) > 0)
        assertEquals(text(first, R.id.tvMapel), next.getStringExtra("MAPEL"))
        assertEquals(text(first, R.id.tvKelas), next.getStringExtra("KELAS"))

        val sp = j.findViewById<Spinner>(R.id.spinnerHari)
        pilih(sp, 1) { list.adapter?.itemCount == 12 }
        for (r in rows(list)) if (text(r, R.id.tvHariItem) != h.uppercase()) {
            assertEquals("Bukan Hari Ini", btn(r).text)
            assertFalse(btn(r).isEnabled)
        }
        pilih(sp, 2) { list.adapter?.itemCount == 2 }
        assertEquals(listOf("SENIN", "SENIN"), rows(list).map { text(it, R.id.tvHariItem) })
    }

    @Test
    fun journalIsSavedAndShowsInTheScheduleAndTheHistory() {
        Guru.jam(hari, "09:20")
        val d = AppTest.loginTo(ACCOUNTS.guruWali, DashboardGuruActivity::class.java).get()
        d.findViewById<View>(R.id.menuJadwal).performClick()
        val jc = AppTest.follow(d, JadwalMengajarActivity::class.java)
        val j = jc.get()
        val list = rv(j, R.id.rvJadwal)
        assertTrue(idleUntil { (list.adapter?.itemCount ?: 0) > 0 })
        val mapel = text(row(list, 0), R.id.tvMapel)
        btn(row(list, 0)).performClick()
        val input = AppTest.follow(j, InputJurnalActivity::class.java).get()
        assertEquals(mapel, text(input, R.id.tvJudulMapel))
        val materi = input.findViewById<EditText>(R.id.etMateri)
        input.findViewById<View>(R.id.btnSimpanJurnal).performClick()
        assertEquals("Materi wajib diisi", materi.error)
        val isi = "Uji jurnal ${System.nanoTime()}"
        materi.setText(isi)
        assertEquals("Hadir", input.findViewById<Spinner>(R.id.spStatus).selectedItem)
        input.findViewById<View>(R.id.btnSimpanJurnal).performClick()
        assertTrue(idleUntil { Guru.dialog() != null })
        assertEquals("Jurnal mengajar berhasil disimpan!", Guru.dialogText())
        Guru.ok()
        assertTrue(input.isFinishing)

        // back on the schedule (onResume reloads it)
        jc.pause().resume()
        assertTrue(idleUntil { text(row(list, 0), R.id.tvKeterangan) == "Materi: $isi" })
        assertEquals("Status: Hadir", text(row(list, 0), R.id.tvStatusText))
        assertEquals("Edit Jurnal", btn(row(list, 0)).text)

        // and in this week's history
        val r = Guru.buka(d, R.id.menuJurnal, RiwayatJurnalActivity::class.java)
        val hist = rv(r, R.id.rvRiwayat)
        assertTrue(idleUntil { rows(hist).any { text(it, R.id.tvMateriItem) == "Materi: $isi" } })
        val item = rows(hist).first { text(it, R.id.tvMateriItem) == "Materi: $isi" }
        assertEquals(mapel, text(item, R.id.tvMapelItem))
        assertEquals("Status: Hadir", text(item, R.id.tvStatusItem))
        assertEquals(Color.parseColor("#10B981"), item.findViewById<TextView>(R.id.tvStatusItem).currentTextColor)
    }

    @Test
    fun historyMovesBetweenWeeksAndPrintsTheSameEntries() {
        val d = AppTest.loginTo(ACCOUNTS.guruWali, DashboardGuruActivity::class.java).get()
        val r = Guru.buka(d, R.id.menuJurnal, RiwayatJurnalActivity::class.java)
        val hist = rv(r, R.id.rvRiwayat)
        val sp = r.findViewById<Spinner>(R.id.spMinggu)
        assertEquals(5, sp.count)
        assertTrue(sp.getItemAtPosition(0).toString().startsWith("Minggu Ini ("))
        assertTrue(idleUntil { hist.adapter != null })
        // previous week: all past school days, from the seed
        pilih(sp, 1) { (hist.adapter?.itemCount ?: 0) > 0 }
        val n = hist.adapter!!.itemCount
        assertTrue(rows(hist).all { text(it, R.id.tvTanggalItem).split(" | ").size == 3 })
        r.findViewById<View>(R.id.btnDownload).performClick()
        val view = shadowOf(r).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        val senin = today.with(DayOfWeek.MONDAY).minusWeeks(1)
        assertEquals("https://school.example/api/guru/api_cetak_jurnal_guru.php?nip=${ACCOUNTS.guruWali}&start=$senin&end=${senin.plusDays(6)}",
            view.dataString)
        val (code, pdf) = Guru.fetch(view.dataString!!)
        assertEquals(200, code)
        val t = Guru.pdfText(pdf)
        assertTrue(t, t.contains("JURNAL MENGAJAR GURU") && t.contains("Budi Santoso, S.Pd.") && t.contains("Jumlah jurnal: $n"))

        // next week again: this week's entries, as the server has them
        val ini = Guru.post("https://school.example/api/guru/api_riwayat_jurnal_guru.php", "nip" to ACCOUNTS.guruWali,
            "start_date" to "${today.with(DayOfWeek.MONDAY)}", "end_date" to "${today.with(DayOfWeek.SUNDAY)}").getJSONArray("data").length()
        val before = hist.adapter
        pilih(sp, 0) { hist.adapter !== before }
        assertEquals(ini, hist.adapter!!.itemCount)
    }

    @Test
    fun classAttendanceKeepsPiketLocksAndIsStored() {
        Guru.jam(Guru.nanti(21, DayOfWeek.TUESDAY), "07:40") // Dina is Sakit that day (15-guru.sql)
        val d = AppTest.loginTo(ACCOUNTS.guruWali, DashboardGuruActivity::class.java).get()
        val j = jadwal(d)
        val list = rv(j, R.id.rvJadwal)
        assertTrue(idleUntil { list.adapter?.itemCount == 3 })
        btn(row(list, 0)).performClick()
        val input = AppTest.follow(j, InputJurnalActivity::class.java).get()
        val k = Guru.buka(input, R.id.btnAbsensiKelas, AbsensiKelasActivity::class.java)
        assertEquals("Fisika", text(k, R.id.tvJudulMapelAbsen))
        assertEquals("X IPA 1", text(k, R.id.tvJudulKelasAbsen))
        val siswa = rv(k, R.id.rvDaftarSiswa)
        assertTrue(idleUntil { siswa.adapter?.itemCount == 4 })
        val r = rows(siswa)
        assertEquals(listOf("Andi Pratama", "Bunga Citra Lestari", "Candra Wijaya", "Dina Marlina"), r.map { text(it, R.id.tvNamaSiswa) })
        assertEquals("Sakit (data piket)", text(r[3], R.id.tvKeteranganSistem))
        assertFalse(r[3].findViewById<View>(R.id.btnStatusHadir).isEnabled)
        assertEquals("Belum tercatat masuk gerbang", text(r[0], R.id.tvKeteranganSistem))
        r[0].findViewById<View>(R.id.btnStatusHadir).performClick()
        r[1].findViewById<View>(R.id.btnStatusIzin).performClick()
        r[2].findViewById<View>(R.id.btnStatusSakit).performClick()
        k.findViewById<View>(R.id.btnSimpanSemuaAbsen).performClick()
        assertTrue(idleUntil { Guru.dialogText() == "Absensi kelas berhasil disimpan!" })
        Guru.ok()
        assertTrue(k.isFinishing)

        // a sender that ignores the lock can't change the piket's row either
        val id = input.intent.getIntExtra("JADWAL_ID", 0).toString()
        Guru.post("https://school.example/api/guru/api_absensi_kelas.php", "mode" to "submit_absensi", "jadwal_id" to id,
            "nip" to ACCOUNTS.guruWali, "absensi_data" to """[{"nisn":"0081234504","status":"Hadir","is_locked":0}]""")
        val again = rows(rv(Guru.buka(input, R.id.btnAbsensiKelas, AbsensiKelasActivity::class.java), R.id.rvDaftarSiswa).also {
            assertTrue(idleUntil { it.adapter?.itemCount == 4 })
        })
        val on = mapOf(R.id.btnStatusHadir to "#10B981", R.id.btnStatusIzin to "#3B82F6", R.id.btnStatusSakit to "#F59E0B")
        listOf(R.id.btnStatusHadir, R.id.btnStatusIzin, R.id.btnStatusSakit, R.id.btnStatusSakit).forEachIndexed { i, b ->
            assertEquals(Color.parseColor(on[b]), warna(again[i], b))
        }
        assertEquals(View.GONE, again[0].findViewById<View>(R.id.tvKeteranganSistem).visibility)
        assertFalse(again[3].findViewById<View>(R.id.btnStatusSakit).isEnabled)
    }
}
