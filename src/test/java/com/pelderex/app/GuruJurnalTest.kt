/*
 * Robolectric tests of a teacher's timetable, the teaching journal, the journal history and class
 * attendance, all run as the wali teacher against the test server. Most tests fix the server clock
 * on a school day before logging in, open JadwalMengajarActivity from the dashboard, and follow a
 * row button's Intent into InputJurnalActivity. That Intent's JADWAL_ID, MAPEL and KELAS extras
 * feed the later screens. Saved data is then checked where it shows up again: the schedule after
 * onResume, the week's history, the printable PDF, or a second opening of the attendance screen.
 * The @After hook clears the server clock.
 */
package com.pelderex.app

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Test
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.DayOfWeek
import java.time.LocalDate
import com.pelderex.app.AppTest.idleUntil
import com.pelderex.app.Guru.row
import com.pelderex.app.Guru.rows
import com.pelderex.app.Guru.text

@RunWith(RobolectricTestRunner::class)
class GuruJurnalTest {
    @After fun jamAsli() = AppTest.serverClock(null)

    /**
     * JUnit creates a new instance for each test, so every test reads the current date afresh.
     */
    private val today = LocalDate.now()
    /** A school day of this week (the history screen's "Minggu Ini"): tomorrow, or Monday at the weekend. */
    private val hari = if (today.dayOfWeek >= DayOfWeek.SATURDAY) today.with(DayOfWeek.MONDAY) else today.plusDays(1)
    /**
     * Indexed by dayOfWeek.value - 1, so Monday (1) maps to SENIN; Sunday (7) would fall off the
     * end, but hari is never a Sunday.
     */
    private val namaHari = "SENIN SELASA RABU KAMIS JUMAT SABTU".split(" ")
    /**
     * Same index as namaHari: a Wednesday (value 3) expects jumlah[2] = 2 rows.
     */
    private val jumlah = listOf(2, 3, 2, 3, 1, 1) // Budi's lessons a day in the seed's timetable

    private fun jadwal(d: DashboardGuruActivity) = Guru.buka(d, R.id.menuJadwal, JadwalMengajarActivity::class.java)
    private fun rv(a: android.app.Activity, id: Int) = a.findViewById<RecyclerView>(id)
    private fun btn(v: View) = v.findViewById<Button>(R.id.btnAksi)
    /**
     * Selects spinner position [i] and waits until [done] holds, because a new selection reloads
     * the list from the server.
     */
    private fun pilih(sp: Spinner, i: Int, done: () -> Boolean) { sp.setSelection(i); assertTrue(idleUntil(done = done)) }

    @Test
    fun scheduleShowsTodaysLessonsWithJournalStateAndFilters() {
        // 09:20 splits the day: lessons that start at or before it are open, and later ones have
        // not started yet.
        Guru.jam(hari, "09:20")
        val d = Guru.dash()
        val j = jadwal(d)
        val list = rv(j, R.id.rvJadwal)
        val h = namaHari[hari.dayOfWeek.value - 1]
        assertTrue(idleUntil { list.adapter?.itemCount == jumlah[hari.dayOfWeek.value - 1] })
        for (r in rows(list)) {
            assertEquals(h, text(r, R.id.tvHariItem))
            // Compares "HH:MM" strings, which sort in clock order when zero-padded: "08:40" <=
            // "09:20" is true, while "10:00" <= "09:20" is false.
            val mulai = text(r, R.id.tvJam).take(5)
            if (mulai <= "09:20") assertTrue(btn(r).isEnabled && btn(r).text in listOf("Isi Jurnal", "Edit Jurnal"))
            else { assertEquals("Belum Dimulai", btn(r).text); assertFalse(btn(r).isEnabled) }
        }
        val first = row(list, 0)
        btn(first).performClick()
        // The row button must launch the journal input with a positive schedule id and the row's
        // subject and class as extras.
        val next = shadowOf(j).nextStartedActivity
        assertEquals(InputJurnalActivity::class.java.name, next.component?.className)
        assertTrue(next.getIntExtra("JADWAL_ID", 0) > 0)
        assertEquals(text(first, R.id.tvMapel), next.getStringExtra("MAPEL"))
        assertEquals(text(first, R.id.tvKelas), next.getStringExtra("KELAS"))

        val sp = j.findViewById<Spinner>(R.id.spinnerHari)
        // Position 1 lists the whole week, twelve lessons in the seed (2+3+2+3+1+1); rows for
        // other days must stay disabled.
        pilih(sp, 1) { list.adapter?.itemCount == 12 }
        for (r in rows(list)) if (text(r, R.id.tvHariItem) != h) {
            assertEquals("Bukan Hari Ini", btn(r).text)
            assertFalse(btn(r).isEnabled)
        }
        // Position 2 shows only Monday's two lessons.
        pilih(sp, 2) { list.adapter?.itemCount == 2 }
        assertEquals(listOf("SENIN", "SENIN"), rows(list).map { text(it, R.id.tvHariItem) })
    }

    @Test
    fun journalIsSavedAndShowsInTheScheduleAndTheHistory() {
        Guru.jam(hari, "09:20")
        val d = Guru.dash()
        Guru.tap(d, R.id.menuJadwal)
        val jc = AppTest.follow(d, JadwalMengajarActivity::class.java)
        val j = jc.get()
        val list = rv(j, R.id.rvJadwal)
        assertTrue(idleUntil { (list.adapter?.itemCount ?: 0) > 0 })
        val mapel = text(row(list, 0), R.id.tvMapel)
        btn(row(list, 0)).performClick()
        val input = AppTest.follow(j, InputJurnalActivity::class.java).get()
        assertEquals(mapel, text(input, R.id.tvJudulMapel))
        val materi = input.findViewById<EditText>(R.id.etMateri)
        Guru.tap(input, R.id.btnSimpanJurnal)
        // Saving with empty material stops at the field error.
        assertEquals("Materi wajib diisi", materi.error)
        // nanoTime makes the text unique, so the later lookups can match only this run's entry.
        val isi = "Uji jurnal ${System.nanoTime()}"
        materi.setText(isi)
        Guru.tap(input, R.id.btnSimpanJurnal)
        assertTrue(idleUntil { Guru.dialog() != null })
        assertEquals("Jurnal mengajar berhasil disimpan!", Guru.dialogText())
        Guru.ok()
        assertTrue(input.isFinishing)

        // back on the schedule (onResume reloads it)
        jc.pause().resume()
        // pause then resume triggers the schedule's reload; row 0 must now show the saved
        // material, a Hadir status and the edit label.
        assertTrue(idleUntil { text(row(list, 0), R.id.tvKeterangan) == "Materi: $isi" })
        assertEquals("Status: Hadir", text(row(list, 0), R.id.tvStatusText))
        assertEquals("Edit Jurnal", btn(row(list, 0)).text)

        // and in this week's history
        val r = Guru.buka(d, R.id.menuJurnal, RiwayatJurnalActivity::class.java)
        val hist = rv(r, R.id.rvRiwayat)
        // The entry is found by its text rather than its position, because the week may hold other
        // entries.
        assertTrue(idleUntil { rows(hist).any { text(it, R.id.tvMateriItem) == "Materi: $isi" } })
        val item = rows(hist).first { text(it, R.id.tvMateriItem) == "Materi: $isi" }
        assertEquals(mapel, text(item, R.id.tvMapelItem))
        assertEquals("Status: Hadir", text(item, R.id.tvStatusItem))
        assertEquals(Color.parseColor("#10B981"), item.findViewById<TextView>(R.id.tvStatusItem).currentTextColor)
    }

    @Test
    fun historyMovesBetweenWeeksAndPrintsTheSameEntries() {
        val d = Guru.dash()
        val r = Guru.buka(d, R.id.menuJurnal, RiwayatJurnalActivity::class.java)
        val hist = rv(r, R.id.rvRiwayat)
        val sp = r.findViewById<Spinner>(R.id.spMinggu)
        // The spinner offers five weeks.
        assertEquals(5, sp.count)
        assertTrue(idleUntil { hist.adapter != null })
        val senin = today.with(DayOfWeek.MONDAY)
        // Counts the entries the server returns for the seven days starting at Monday [m]; this is
        // the list size the screen must show.
        fun banyak(m: LocalDate) = Guru.post("${Guru.API}api_riwayat_jurnal_guru.php", "nip" to Accounts.guruWali,
            "start_date" to "$m", "end_date" to "${m.plusDays(6)}").getJSONArray("data").length()
        // previous week: all past school days, from the seed
        val n = banyak(senin.minusWeeks(1)).also { assertTrue(it > 0) }
        val ini = hist.adapter
        // Waits for a new adapter as well as the count, so a stale list that happens to have the
        // same size cannot pass.
        pilih(sp, 1) { hist.adapter !== ini && hist.adapter?.itemCount == n }
        Guru.tap(r, R.id.btnDownload)
        val view = shadowOf(r).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The link covers the selected week: from that week's Monday to the Sunday before this
        // week's Monday, that is, from M-7 days to M-1 day when this week's Monday is M.
        assertEquals("${Guru.API}api_cetak_jurnal_guru.php?nip=${Accounts.guruWali}&start=${senin.minusWeeks(1)}&end=${senin.minusDays(1)}",
            view.dataString)
        // Fetches the link and extracts the PDF text; the title, the teacher's name and the entry
        // count must agree with the list.
        val t = Guru.pdfText(Guru.fetch(view.dataString!!))
        assertTrue(t, t.contains("JURNAL MENGAJAR GURU") && t.contains("Budi Santoso, S.Pd.") && t.contains("Jumlah jurnal: $n"))
        // and the next week again
        val lalu = hist.adapter
        val n0 = banyak(senin)
        // Going back to position 0 must load this week's count again into a fresh adapter.
        pilih(sp, 0) { hist.adapter !== lalu && hist.adapter?.itemCount == n0 }
    }

    @Test
    fun classAttendanceKeepsPiketLocksAndIsStored() {
        // nanti(21, WEDNESDAY) is the first Wednesday at least three weeks from today.
        Guru.jam(Guru.nanti(21, DayOfWeek.WEDNESDAY), "07:40") // Hana is Sakit that day (15-guru.sql)
        val d = Guru.dash()
        val j = jadwal(d)
        val list = rv(j, R.id.rvJadwal)
        assertTrue(idleUntil { list.adapter?.itemCount == 2 })
        btn(row(list, 0)).performClick()
        val input = AppTest.follow(j, InputJurnalActivity::class.java).get()
        // The attendance screen is opened from the journal input, which passes on the schedule's
        // subject and class.
        val k = Guru.buka(input, R.id.btnAbsensiKelas, AbsensiKelasActivity::class.java)
        assertEquals("Matematika", text(k, R.id.tvJudulMapelAbsen))
        assertEquals("XI IPS 1", text(k, R.id.tvJudulKelasAbsen))
        val siswa = rv(k, R.id.rvDaftarSiswa)
        assertTrue(idleUntil { siswa.adapter?.itemCount == 4 })
        val r = rows(siswa)
        assertEquals(listOf("Eko Saputra", "Fitri Handayani", "Gilang Ramadhan", "Hana Safitri"), r.map { text(it, R.id.tvNamaSiswa) })
        // The fourth student carries the piket's status, and that row's Hadir button is disabled;
        // a student with no gate check-in gets a note instead.
        assertEquals("Sakit (data piket)", text(r[3], R.id.tvKeteranganSistem))
        assertFalse(r[3].findViewById<View>(R.id.btnStatusHadir).isEnabled)
        assertEquals("Belum tercatat masuk gerbang", text(r[0], R.id.tvKeteranganSistem))
        Guru.tap(r[0], R.id.btnStatusHadir)
        Guru.tap(r[1], R.id.btnStatusIzin)
        Guru.tap(r[2], R.id.btnStatusSakit)
        Guru.tap(k, R.id.btnSimpanSemuaAbsen)
        assertTrue(idleUntil { Guru.dialogText() == "Absensi kelas berhasil disimpan!" })
        Guru.ok()
        assertTrue(k.isFinishing)

        // a sender that ignores the lock can't change the piket's row either
        Guru.post("${Guru.API}api_absensi_kelas.php", "mode" to "submit_absensi", "jadwal_id" to "${input.intent.getIntExtra("JADWAL_ID", 0)}",
            "nip" to Accounts.guruWali, "absensi_data" to """[{"nisn":"0071234504","status":"Hadir","is_locked":0}]""")
        // Reopening the screen must show the stored states: Hadir, Izin and Sakit as chosen, and
        // the locked row still Sakit after the direct post.
        val again = rows(rv(Guru.buka(input, R.id.btnAbsensiKelas, AbsensiKelasActivity::class.java), R.id.rvDaftarSiswa).also {
            assertTrue(idleUntil { it.adapter?.itemCount == 4 })
        })
        val sakit = R.id.btnStatusSakit to "#F59E0B"
        // In row order, the background colour of each expected button marks the status that was
        // selected.
        listOf(R.id.btnStatusHadir to "#10B981", R.id.btnStatusIzin to "#3B82F6", sakit, sakit).forEachIndexed { i, (b, c) ->
            assertEquals(Color.parseColor(c), (again[i].findViewById<View>(b).background as ColorDrawable).color)
        }
        // The gate note is expected to be hidden on the first row, now marked Hadir.
        assertEquals(View.GONE, again[0].findViewById<View>(R.id.tvKeteranganSistem).visibility)
        assertFalse(again[3].findViewById<View>(R.id.btnStatusSakit).isEnabled)
    }
}
