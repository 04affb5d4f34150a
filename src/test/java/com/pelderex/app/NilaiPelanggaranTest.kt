/*
 * Drives the teacher screens end to end under Robolectric. Each test logs in through the AppTest
 * helpers and opens a screen from the dashboard menu. It waits with idleUntil for the lists that
 * arrive from requests, then acts on views as a user would and checks toasts, spinner items, list
 * rows and exported PDFs. The grade tests share openNilai, muatJudulBaru and simpan, which must
 * run in that order: a title's student rows exist only after loading, and saving reads those rows.
 * The violation and report tests reach a student's detail through the wali's class list. Downloads
 * are read back from MediaStore or from the viewed URL and turned into text with PdfReader.
 */
package com.pelderex.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.RequestQueue
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import com.pelderex.app.AppTest.follow
import com.pelderex.app.AppTest.idleUntil
import com.pelderex.app.AppTest.latestToast
import com.pelderex.app.AppTest.loginTo
import com.pelderex.app.AppTest.settle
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
import java.net.URL
import java.time.Duration
import java.time.LocalDate

/** Teachers' grades, violations, follow-ups and class reports. */
@RunWith(RobolectricTestRunner::class)
class NilaiPelanggaranTest {

    /**
     * Logs in as the given account, which defaults to the wali teacher, and returns the dashboard
     * activity, so every test starts from a fresh login.
     */
    private fun dashboard(user: String = Accounts.guruWali) = loginTo(user, DashboardGuruActivity::class.java).get()

    /**
     * Clicks the menu view on the dashboard and returns the activity that follow builds from what
     * that click started, typed as cls.
     */
    private fun <T : Activity> open(dash: Activity, menu: Int, cls: Class<T>): T {
        dash.findViewById<View>(menu).performClick()
        return follow(dash, cls).get()
    }

    /**
     * Returns the adapter items as strings, or an empty list while no adapter is set, so callers
     * can poll this before the data arrives.
     */
    private fun items(sp: Spinner) = (0 until (sp.adapter?.count ?: 0)).map { sp.adapter.getItem(it).toString() }

    /** Picks the first item containing [text], as a tap would (one selection event, not Robolectric's extra one). */
    private fun pick(sp: Spinner, text: String) {
        // Matching is by substring, so "Matematika" also finds a label such as "Matematika - X IPA
        // 1". If nothing matches, the assertion message lists every item.
        val i = items(sp).indexOfFirst { it.contains(text) }
        assertTrue("$text in ${items(sp)}", i >= 0)
        // The property is set only around setSelection and cleared in finally, so a failing
        // selection cannot leave it set for later tests.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        try { sp.setSelection(i) } finally { System.clearProperty("robolectric.useRealSpinnerSelection") }
        // Lets the work posted by the selection listener run before the caller asserts on its
        // results.
        settle(300)
    }

    /** Each row of a RecyclerView, bound to a fresh view (its texts; click it to follow the row). */
    @Suppress("UNCHECKED_CAST")
    private fun rowViews(rv: RecyclerView): List<View> {
        // Returns no rows while the adapter is unset or not of this type, so a list that is still
        // loading reads as empty.
        val ad = rv.adapter as? RecyclerView.Adapter<RecyclerView.ViewHolder> ?: return emptyList()
        // Creates and binds a new holder for each position instead of reading laid-out children.
        // This way rows off screen are included and the order is the adapter's. The views are
        // detached copies: typing into them changes nothing on screen.
        return (0 until ad.itemCount).map { i -> ad.createViewHolder(rv, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView }
    }
    /**
     * Each row as its texts in view order, so rows(rv)[i][0] is the first text of row i.
     */
    private fun rows(rv: RecyclerView) = rowViews(rv).map { texts(it) }

    /**
     * Sets the text and then idles the main looper for 600 ms. Any work the change posts within
     * that time runs before the caller checks the filtered list.
     */
    private fun typeSearch(et: EditText, text: String) {
        et.setText(text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /**
     * Clicks the first child that has a text starting with the label. If there is none, first
     * throws NoSuchElementException and the test fails.
     */
    private fun clickCard(layout: LinearLayout, text: String) =
        (0 until layout.childCount).map { layout.getChildAt(it) }.first { texts(it).any { t -> t.startsWith(text) } }.performClick()

    /** Lets a download post its notifications (POST_NOTIFICATIONS granted, as a user would). */
    private fun allowNotifications() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** The bytes of the file a download saved in Downloads (MediaStore) under a name starting with [prefix]. */
    @Suppress("DEPRECATION")
    private fun downloaded(a: Activity, prefix: String): ByteArray =
        a.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.DATA),
            "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?", arrayOf("$prefix%"), null)!!
            .use { assertTrue("no $prefix file in Downloads", it.moveToFirst()); java.io.File(it.getString(0)).readBytes() }

    private fun pdfText(bytes: ByteArray): String {
        // Checks the five-byte %PDF- header first, so a body that is not a PDF fails with a clear
        // message rather than a parser exception.
        assertTrue("not a PDF", String(bytes.take(5).toByteArray()) == "%PDF-")
        val r = PdfReader(bytes)
        // Extracts every page from 1 to numberOfPages and joins them with newlines, so callers can
        // search the whole document with contains.
        return (1..r.numberOfPages).joinToString("\n") { PdfTextExtractor(r).getTextFromPage(it) }
    }

    /**
     * Reads the integer after "label: " in the first row text that starts with it; for example,
     * "A: 2" gives 2 for label A. The trailing ": " keeps "PC" from matching a label like "P". A
     * missing label or a non-number throws.
     */
    private fun count(row: List<String>, label: String) = row.first { it.startsWith("$label: ") }.substringAfter(": ").toInt()

    // ------------------------------------------------------------------ grades

    private fun openNilai(): InputNilaiActivity {
        // Opens the grade screen and waits for the title spinner's adapter before picking subject
        // and class. It then waits again until the titles hold the new-title entry and the two
        // seeded titles.
        val a = open(dashboard(), R.id.menuNilai, InputNilaiActivity::class.java)
        val judul = a.findViewById<Spinner>(R.id.spRiwayatJudul)
        assertTrue(idleUntil { judul.adapter != null })
        pick(a.findViewById(R.id.spMapel), "Matematika")
        pick(a.findViewById(R.id.spKelas), "X IPA 1")
        assertTrue(idleUntil { items(judul).containsAll(listOf("+ BUAT JUDUL BARU", "Ulangan Harian 1", "Tugas 1")) })
        return a
    }

    /**
     * Measures the list at 1000 px wide with unbounded height and lays it out, so every position
     * gets a laid-out holder. Without this, findViewHolderForAdapterPosition returns null and the
     * !! throws. Unlike rowViews, these are the live views, so text typed into them is typed on
     * the screen itself.
     */
    private fun nilaiRows(a: Activity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.rvInputNilai)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        rv.layout(0, 0, 1000, rv.measuredHeight)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Types a new title and loads the students for it. The wait expects exactly four rows, the
     * number of students the class list shows elsewhere in these tests.
     */
    private fun muatJudulBaru(a: Activity, judul: String) {
        a.findViewById<EditText>(R.id.etJudulBaru).setText(judul)
        a.findViewById<Button>(R.id.btnLoadSiswa).performClick()
        assertTrue(idleUntil { a.findViewById<RecyclerView>(R.id.rvInputNilai).adapter!!.itemCount == 4 })
    }

    /**
     * Fills the score fields in row order and saves; zip stops at the shorter of the rows and the
     * values. It then waits until the save button is enabled again, and callers read the toast
     * after that.
     */
    private fun simpan(a: Activity, nilai: List<String>) {
        nilaiRows(a).zip(nilai).forEach { (v, n) -> v.findViewById<EditText>(R.id.etNilaiSiswa).setText(n) }
        a.findViewById<Button>(R.id.btnSimpanNilai).performClick()
        assertTrue(idleUntil { a.findViewById<Button>(R.id.btnSimpanNilai).isEnabled })
    }

    /**
     * Saves scores under a new title, reloads that title from the list and checks that scores and
     * note come back, then checks the exported PDF.
     */
    @Test
    fun nilaiDisimpanDimuatLagiDanDieksporSebagaiPdf() {
        val a = openNilai()
        // The nanoTime suffix makes the title new on each run, so the save creates a title instead
        // of meeting one left by an earlier run.
        val judul = "Kuis ${System.nanoTime() % 1000000}"
        muatJudulBaru(a, judul)
        assertEquals(listOf("Andi Pratama", "NISN: 0081234501", "Bunga Citra Lestari"), nilaiRows(a).flatMap { texts(it) }.take(3))
        a.findViewById<EditText>(R.id.etKeteranganGlobal).setText("Kuis bab 2")
        // The fourth score is blank, and the toast then counts 3 students, so a blank field is not
        // saved as a score.
        simpan(a, listOf("90", "75.5", "60", ""))
        assertEquals("Nilai '$judul' berhasil disimpan untuk 3 siswa", latestToast())

        // the title now comes back in the list, with its scores
        val spJudul = a.findViewById<Spinner>(R.id.spRiwayatJudul)
        assertTrue(idleUntil { judul in items(spJudul) })
        pick(spJudul, judul)
        assertTrue(idleUntil { latestToast() == "Data nilai lama berhasil dimuat" })
        // The reloaded fields match what was typed, including the blank fourth one.
        assertEquals(listOf("90", "75.5", "60", ""), nilaiRows(a).map { it.findViewById<EditText>(R.id.etNilaiSiswa).text.toString() })
        assertEquals("Kuis bab 2", a.findViewById<EditText>(R.id.etKeteranganGlobal).text.toString())

        // The download starts an ACTION_VIEW intent whose data is a URL. The test fetches that URL
        // directly and parses the bytes.
        a.findViewById<Button>(R.id.btnDownloadNilai).performClick()
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        val pdf = pdfText(URL(view.dataString).readBytes())
        // The average covers only the three scored students: (90 + 75.5 + 60) / 3 = 225.5 / 3 ≈
        // 75.17. The PDF also names the pass, fail and unscored states.
        listOf(judul, "Matematika", "X IPA 1", "Kuis bab 2", "Andi Pratama", "Tuntas", "Belum Tuntas", "Belum dinilai", "Rata-rata: 75.17")
            .forEach { assertTrue("$it in PDF", pdf.contains(it)) }
    }

    /**
     * Checks the guard messages when nothing is loaded, rejects an out-of-range score, saves a
     * valid one, then deletes the title through its confirm dialog.
     */
    @Test
    fun judulWajibNilaiDiperiksaDanJudulDihapus() {
        val a = openNilai()
        // Saving with no rows, loading with an empty title and downloading with no existing title
        // chosen each fail with their own message.
        a.findViewById<Button>(R.id.btnSimpanNilai).performClick()
        assertEquals("Tidak ada data untuk disimpan", latestToast())
        a.findViewById<Button>(R.id.btnLoadSiswa).performClick()
        assertEquals("Judul wajib diisi!", a.findViewById<EditText>(R.id.etJudulBaru).error)
        a.findViewById<Button>(R.id.btnDownloadNilai).performClick()
        assertEquals("Silakan pilih Judul Nilai yang sudah ada dari dropdown untuk diunduh", latestToast())

        val judul = "Remedial ${System.nanoTime() % 1000000}"
        muatJudulBaru(a, judul)
        // 150 is outside 0-100, so the whole save is refused and the message names the first
        // student's score.
        simpan(a, listOf("150", "", "", ""))
        assertEquals("Gagal: Nilai Andi Pratama harus angka 0-100", latestToast())
        simpan(a, listOf("80", "", "", ""))
        val spJudul = a.findViewById<Spinner>(R.id.spRiwayatJudul)
        assertTrue(idleUntil { judul in items(spJudul) })
        pick(spJudul, judul)
        assertTrue(idleUntil { latestToast() == "Data nilai lama berhasil dimuat" })

        // Deleting asks for confirmation; clicking the positive button of the latest dialog
        // confirms it.
        a.findViewById<ImageButton>(R.id.btnHapusJudul).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { latestToast() == "Nilai berhasil dihapus" })
        // The deleted title leaves the list while a seeded title stays, so only the chosen title
        // was removed.
        assertTrue(idleUntil { judul !in items(spJudul) && "Tugas 1" in items(spJudul) })
    }

    @Test
    fun muatDanUnduhMenungguDaftarJudul() {
        // the list of titles never comes (its answer held back, as when its request fails)
        val q = AppRequestQueue.get(RuntimeEnvironment.getApplication())
        // Cancels any request whose body contains get_riwayat_jenis as soon as it is queued, so
        // that answer never arrives. The listener is removed in finally so later tests get their
        // requests.
        val tahan = RequestQueue.RequestEventListener { r, e ->
            if (e == RequestQueue.RequestEvent.REQUEST_QUEUED && r.body?.let { "get_riwayat_jenis" in String(it) } == true) r.cancel()
        }
        q.addRequestEventListener(tahan)
        try {
            val a = open(dashboard(), R.id.menuNilai, InputNilaiActivity::class.java)
            assertTrue(idleUntil { a.findViewById<Spinner>(R.id.spKelas).adapter != null })
            // Gives the class and subject loads time to finish, so the title list is the only data
            // missing.
            settle(300)
            // While the title list is absent, download refuses with a wait message and loading
            // students leaves the list empty.
            a.findViewById<Button>(R.id.btnDownloadNilai).performClick()
            assertEquals("Tunggu hingga data selesai dimuat", latestToast())
            a.findViewById<Button>(R.id.btnLoadSiswa).performClick()
            assertEquals(0, a.findViewById<RecyclerView>(R.id.rvInputNilai).adapter!!.itemCount)
        } finally { q.removeRequestEventListener(tahan) }
    }

    // ------------------------------------------------------------------ violations and follow-ups

    private fun detailOf(rv: RecyclerView, dash: Activity, nama: String): DetailPelanggaranSiswaActivity {
        // Clicks the row whose texts contain the name. It then waits until the period header
        // starts with "Tahun Ajaran:", which shows the detail's data has arrived.
        rowViews(rv).first { texts(it).contains(nama) }.performClick()
        val d = follow(dash, DetailPelanggaranSiswaActivity::class.java).get()
        assertTrue(idleUntil { d.findViewById<TextView>(R.id.tvPeriodeInfo).text.startsWith("Tahun Ajaran:") })
        return d
    }

    private fun kelasWali(dash: Activity): RecyclerView {
        // Opens the wali's class list and waits only for its adapter to be set; callers read the
        // rows right after.
        val k = open(dash, R.id.menuRekapPelanggaran, DaftarPelanggaranKelasActivity::class.java)
        val rv = k.findViewById<RecyclerView>(R.id.rvPelanggaran)
        assertTrue(idleUntil { rv.adapter != null })
        return rv
    }

    @Test
    fun pelanggaranDicatatDanMunculDiDetailSiswa() {
        val dash = dashboard()
        val a = open(dash, R.id.menuPelanggaran, InputPelanggaranActivity::class.java)
        val siswa = a.findViewById<Spinner>(R.id.spinnerSiswa)
        // At least 12 students and the category adapter must be present before the search, or the
        // filter would run on a partial list.
        assertTrue(idleUntil { items(siswa).size >= 12 && a.findViewById<Spinner>(R.id.spinnerKategori).adapter != null })
        assertEquals(listOf("Semua Kelas", "X IPA 1", "XI IPS 1", "XII IPA 2"), items(a.findViewById(R.id.spinnerKelas)))
        // The search narrows the student spinner to one matching entry, and that entry is the
        // student the save uses.
        typeSearch(a.findViewById(R.id.etSearchSiswa), "dina")
        assertTrue(idleUntil { items(siswa) == listOf("Dina Marlina (X IPA 1)") })
        pick(a.findViewById(R.id.spinnerKategori), "Ringan")
        clickCard(a.findViewById(R.id.layoutDaftarPoin), "Membuang sampah sembarangan")
        // The selected-rule text shows the clicked rule and its points in the form "TERPILIH: rule
        // (n poin)".
        assertEquals("TERPILIH: Membuang sampah sembarangan (5 poin)", a.findViewById<TextView>(R.id.tvSelectedPoin).text.toString())
        // The unique note lets the history row written by this run be found among rows from
        // earlier runs.
        val ket = "Sampah di laci meja ${System.nanoTime() % 1000000}"
        a.findViewById<EditText>(R.id.etKeterangan).setText(ket)
        a.findViewById<Button>(R.id.btnSimpan).performClick()
        // A successful save finishes the screen, so waiting on isFinishing waits for the server's
        // answer.
        assertTrue(idleUntil { a.isFinishing })
        assertEquals("Berhasil Disimpan!", latestToast())

        // the wali's class list counts it, and the student's detail lists it
        val d = detailOf(kelasWali(dash), dash, "Dina Marlina")
        val hist = rows(d.findViewById(R.id.rvHistory)).first { ket in it }
        assertTrue(hist.toString(), hist.containsAll(listOf("Membuang sampah sembarangan (5 poin)", "Ringan", "Oleh: Budi Santoso, S.Pd.")))
        // At least one, not an exact count, because earlier runs add records for the same student.
        assertTrue(d.findViewById<TextView>(R.id.tvTotRingan).text.toString().toInt() >= 1)
    }

    @Test
    fun tindakLanjutMasukCatatanKonselingSiswa() {
        // Uses the subject-teacher account, which the last test shows is not a wali.
        val a = open(dashboard(Accounts.guruMapel), R.id.menuKebaikan, TindakLanjutActivity::class.java)
        val siswa = a.findViewById<Spinner>(R.id.spinnerSiswa)
        assertTrue(idleUntil { items(siswa).size >= 12 && a.findViewById<Spinner>(R.id.spinnerKategori).adapter != null })
        assertEquals(listOf("Pembinaan", "Konseling", "Pemanggilan", "Sanksi"), items(a.findViewById(R.id.spinnerKategori)))
        // Saving before choosing a student and an action is refused with a toast.
        a.findViewById<Button>(R.id.btnSimpan).performClick()
        assertEquals("Pilih siswa & bentuk tindakan!", latestToast())

        typeSearch(a.findViewById(R.id.etSearchSiswa), "Candra")
        assertTrue(idleUntil { items(siswa) == listOf("Candra Wijaya (X IPA 1)") })
        pick(a.findViewById(R.id.spinnerKategori), "Konseling")
        clickCard(a.findViewById(R.id.layoutDaftarTindakan), "Konseling individu")
        val hasil = "Siswa berjanji datang tepat waktu ${System.nanoTime() % 1000000}"
        a.findViewById<EditText>(R.id.etKeterangan).setText(hasil)
        a.findViewById<Button>(R.id.btnSimpan).performClick()
        assertTrue(idleUntil { a.isFinishing })
        assertEquals("Berhasil Disimpan!", latestToast())

        // The detail is built directly with the student's NISN and TAHUN_ID "0", the year the
        // class list passes, because this account has no class list to click through.
        val d = Robolectric.buildActivity(DetailPelanggaranSiswaActivity::class.java,
            Intent().putExtra("NISN", "0081234503").putExtra("TAHUN_ID", "0")).setup().get()
        // The follow-up appears in the logs list with its result text, its action and the
        // reporting teacher.
        assertTrue(idleUntil { rows(d.findViewById(R.id.rvLogs)).any { "Hasil: $hasil" in it } })
        assertTrue(rows(d.findViewById(R.id.rvLogs)).first { "Hasil: $hasil" in it }
            .containsAll(listOf("Konseling individu", "Oleh: Ahmad Fauzi, S.Pd.")))
    }

    @Test
    fun pelanggaranDitolakTanpaPilihanAtauTanggalDepan() {
        val a = open(dashboard(), R.id.menuPelanggaran, InputPelanggaranActivity::class.java)
        val siswa = a.findViewById<Spinner>(R.id.spinnerSiswa)
        assertTrue(idleUntil { items(siswa).size >= 12 && a.findViewById<Spinner>(R.id.spinnerKategori).adapter != null })
        a.findViewById<Button>(R.id.btnSimpan).performClick()
        assertEquals("Pilih siswa & jenis pelanggaran!", latestToast())
        // a search that finds no one leaves no student chosen (not the one shown before)
        typeSearch(a.findViewById(R.id.etSearchSiswa), "zzz")
        assertTrue(idleUntil { items(siswa) == listOf("Siswa tidak ditemukan") })
        typeSearch(a.findViewById(R.id.etSearchPoin), "rokok")
        clickCard(a.findViewById(R.id.layoutDaftarPoin), "Merokok di lingkungan sekolah")
        a.findViewById<Button>(R.id.btnSimpan).performClick()
        // The chosen rule alone is not enough; with no student matched, the save is still refused.
        assertEquals("Pilih siswa & jenis pelanggaran!", latestToast())
        typeSearch(a.findViewById(R.id.etSearchSiswa), "Bunga")
        assertTrue(idleUntil { items(siswa) == listOf("Bunga Citra Lestari (X IPA 1)") })
        // Tomorrow's date is refused by a toast, and the screen stays open.
        a.findViewById<EditText>(R.id.etTanggal).setText(LocalDate.now().plusDays(1).toString())
        a.findViewById<Button>(R.id.btnSimpan).performClick()
        assertTrue(idleUntil { latestToast() == "Tanggal tidak boleh melebihi hari ini" })
        assertFalse(a.isFinishing)
    }

    @Test
    fun kelasWaliDenganJumlahPelanggaranPerTingkat() {
        val dash = dashboard()
        val rv = kelasWali(dash)
        val list = rows(rv)
        // The class list shows the four students in this order, each with the NISN as its second
        // text.
        assertEquals(listOf("Andi Pratama", "Bunga Citra Lestari", "Candra Wijaya", "Dina Marlina"), list.map { it[0] })
        val andi = list[0]
        assertEquals("NISN: 0081234501", andi[1])
        // the row's counts are those of the student's detail
        val d = detailOf(rv, dash, "Andi Pratama")
        // Row texts at indices 2, 4, 6 and 8 must equal the detail's four level totals in the same
        // order.
        assertEquals(listOf(2, 4, 6, 8).map { andi[it] },
            listOf(R.id.tvTotRingan, R.id.tvTotSedang, R.id.tvTotBerat, R.id.tvTotLuarBiasa).map { d.findViewById<TextView>(it).text.toString() })
        // The list opens the detail with TAHUN_ID "0".
        assertEquals("0", d.intent.getStringExtra("TAHUN_ID"))
    }

    @Test
    fun detailPelanggaranSiswaDanPdfnya() {
        val dash = dashboard()
        val d = detailOf(kelasWali(dash), dash, "Andi Pratama")
        assertEquals("NISN: 0081234501", d.findViewById<TextView>(R.id.tvNisn).text.toString())
        assertEquals("Kelas: X IPA 1", d.findViewById<TextView>(R.id.tvKelas).text.toString())
        val ringan = d.findViewById<TextView>(R.id.tvTotRingan).text.toString().toInt()
        assertTrue(ringan >= 2)
        val hist = rows(d.findViewById(R.id.rvHistory))
        // The number of history rows mentioning the Ringan level must equal the Ringan total
        // shown.
        assertEquals(ringan, hist.count { "Ringan" in it })
        assertTrue(hist.any { it.containsAll(listOf("Terlambat masuk sekolah (5 poin)", "Terlambat 25 menit tanpa keterangan", "Oleh: Budi Santoso, S.Pd.")) })
        // Sums the n of each row's "(n poin)" text; for example, rows with (5 poin) and (10 poin)
        // give 15, which must end the period header.
        val poin = hist.sumOf { r -> Regex("\\((\\d+) poin\\)").find(r.joinToString())!!.groupValues[1].toInt() }
        assertTrue(d.findViewById<TextView>(R.id.tvPeriodeInfo).text.endsWith("Total Poin: $poin"))

        // Notifications are granted before each download, as a user would allow them.
        allowNotifications()
        d.findViewById<FloatingActionButton>(R.id.fabDownload).performClick()
        assertTrue(idleUntil { latestToast() == "DOWNLOAD SUKSES! ✅" })
        // Only the file-name prefix with the NISN is checked; whatever follows it is not.
        val pdf = pdfText(downloaded(d, "Detail_Pelanggaran_0081234501_"))
        listOf("LAPORAN DETAIL PELANGGARAN SISWA", "Andi Pratama", "0081234501", "Terlambat masuk sekolah", "Total Poin: $poin")
            .forEach { assertTrue("$it in PDF", pdf.contains(it)) }
    }

    // ------------------------------------------------------------------ attendance reports

    @Test
    fun rekapAbsenMingguanKelasWaliDanPdfnya() {
        val a = open(dashboard(), R.id.menuRekapAbsen, RekapAbsenWaliActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.rvRekap)
        assertTrue(idleUntil { rv.adapter != null })
        // last week: six past school days, each either recorded or counted as alpa
        a.findViewById<View>(R.id.btnPilihTanggal).performClick()
        // The date dialog is the latest dialog; a date seven days back selects the whole previous
        // week.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val lalu = LocalDate.now().minusDays(7)
        picker.updateDate(lalu.year, lalu.monthValue - 1, lalu.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The Monday of that week: dayOfWeek.value is 1 for Monday, so a Thursday (4) steps back 3
        // days.
        val senin = lalu.minusDays(lalu.dayOfWeek.value - 1L)
        assertTrue(idleUntil { a.startDate == senin.toString() && rv.visibility == View.VISIBLE && rows(rv).size == 4 })
        // The range ends on Saturday, Monday plus 5, so six school days.
        assertEquals(senin.plusDays(5).toString(), a.endDate)
        rows(rv).forEach { r ->
            assertEquals(r.toString(), 6, listOf("H", "S", "I", "A").sumOf { count(r, it) })
            assertTrue(r.toString(), listOf("T", "PC", "B").all { count(r, it) <= count(r, "H") })
        }
        assertEquals("Andi Pratama", rows(rv)[0][0])

        allowNotifications()
        a.findViewById<FloatingActionButton>(R.id.fabDownload).performClick()
        assertTrue(idleUntil { latestToast() == "DOWNLOAD SUKSES! ✅" })
        val pdf = pdfText(downloaded(a, "Rekap_Absen_Wali_"))
        // The PDF carries the class heading, a student and the wali teacher's name.
        listOf("REKAP ABSENSI KELAS X IPA 1", "Dina Marlina", "Budi Santoso").forEach { assertTrue("$it in PDF", pdf.contains(it)) }
    }

    @Test
    fun rekapAbsensiPerPelajaranDanPdfnya() {
        val a = open(dashboard(), R.id.menuAbsensiKelas, LaporanAbsensiKelasActivity::class.java)
        val mapel = a.findViewById<Spinner>(R.id.spFilterMapel)
        assertTrue(idleUntil { items(mapel).size > 1 })
        // only the teacher's own lessons
        assertTrue(items(mapel).drop(1).all { it.startsWith("Matematika") || it.startsWith("Fisika") })
        // Showing or downloading without a subject gives its own message.
        a.findViewById<Button>(R.id.btnTampilkan).performClick()
        assertEquals("Pilih Mapel Dahulu!", latestToast())
        a.findViewById<Button>(R.id.btnDownloadPDF).performClick()
        assertEquals("Pilih Mapel untuk mengunduh PDF!", latestToast())

        pick(mapel, "Matematika - X IPA 1")
        a.findViewById<Button>(R.id.btnTampilkan).performClick()
        val info = a.findViewById<TextView>(R.id.tvInfoTotalPertemuan)
        assertTrue(idleUntil { info.visibility == View.VISIBLE })
        // n is the number of meetings, read from the "N Kali" text of the info line.
        val n = Regex("(\\d+) Kali").find(info.text)!!.groupValues[1].toInt()
        assertTrue(n >= 1)
        val list = rows(a.findViewById(R.id.rvDataAbsensiKelas))
        assertEquals(listOf("Andi Pratama", "Bunga Citra Lestari", "Candra Wijaya", "Dina Marlina"), list.map { it[0] })
        // For each student the Total lies in 1..n and equals H + S + I + A + B. It also equals the
        // number of ":H", ":S", ":I", ":A" or ":B" codes in the row's last text; for example,
        // Total 3 with H 2 and A 1 needs three such codes.
        list.forEach { r ->
            val total = count(r, "Total")
            assertTrue(r.toString(), total in 1..n)
            assertEquals(r.toString(), total, listOf("H", "S", "I", "A", "B").sumOf { count(r, it) })
            assertEquals(r.toString(), total, Regex(":[HSIAB]").findAll(r.last()).count())
        }

        allowNotifications()
        a.findViewById<Button>(R.id.btnDownloadPDF).performClick()
        assertTrue(idleUntil { latestToast() == "DOWNLOAD SUKSES! File tersimpan di folder Download." })
        val pdf = pdfText(downloaded(a, "Rekap_Absen_Mapel_"))
        // The PDF repeats the subject, the class and the same meeting count shown on screen.
        listOf("Matematika", "X IPA 1", "Total Pertemuan: $n", "Candra Wijaya").forEach { assertTrue("$it in PDF", pdf.contains(it)) }
    }

    @Test
    fun guruBukanWaliTidakPunyaKelasWali() {
        // After logging in as a non-wali teacher, both wali screens are built directly and must
        // show their empty messages instead of data.
        dashboard(Accounts.guruMapel)
        val k = Robolectric.buildActivity(DaftarPelanggaranKelasActivity::class.java).setup().get()
        assertTrue(idleUntil { k.findViewById<TextView>(R.id.tvEmpty).text == "Anda bukan wali kelas, tidak ada kelas untuk ditampilkan." })
        val r = Robolectric.buildActivity(RekapAbsenWaliActivity::class.java).setup().get()
        assertTrue(idleUntil { r.findViewById<TextView>(R.id.tvEmpty).text == "Anda bukan wali kelas." })
    }
}
