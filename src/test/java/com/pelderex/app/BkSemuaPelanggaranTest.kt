/*
 * Tests the screen that lists every student with violations, opened from the counsellor dashboard.
 * open() logs in, taps the menu, follows the started intent, and binds the first list answer with
 * BkKit.rows. Each later search or filter captures the current adapter first, so BkKit.rows waits
 * for the next answer rather than reading the old one. Rows are read through their views' texts,
 * and counts() turns a row's four category cells into numbers in the order Ringan, Sedang, Berat,
 * Luar Biasa.
 */
package com.pelderex.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelderex.app.AppTest.loginTo
import com.pelderex.app.BkKit.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BkSemuaPelanggaranTest {

    private fun open(): Pair<Activity, List<View>> {
        val dash = loginTo(Accounts.guruBk, DashboardBKActivity::class.java).get()
        dash.findViewById<View>(R.id.menuDataPelanggaranSiswa).performClick()
        val a = AppTest.follow(dash, SemuaPelanggaranActivity::class.java).get()
        // A null previous adapter accepts whichever first answer is set, even one that landed
        // during setup.
        return a to BkKit.rows(a.findViewById(R.id.rvPelanggaranSiswa), null)
    }

    /** Types into the search field and waits for the answer (the screen searches 500 ms after the last key). */
    private fun cari(a: Activity, kata: String): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.rvPelanggaranSiswa)
        // The adapter is captured before typing so the wait is for the answer to this search, not
        // for the list already shown.
        val before = rv.adapter
        a.findViewById<EditText>(R.id.etCariSiswa).setText(kata)
        // 600 ms is past the 500 ms pause, so the delayed search has fired before its answer is
        // awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        return BkKit.rows(rv, before)
    }

    /**
     * Index 2 is the Berat count. toInt() fails the test if a cell holds anything but a number.
     */
    private fun counts(r: View) = listOf(R.id.tvRingan, R.id.tvSedang, R.id.tvBerat, R.id.tvLuarBiasa).map { text(r, it).toInt() }

    @Test
    fun listsEveryStudentWithViolationsAndARowOpensTheDetail() {
        val (a, rows) = open()
        assertTrue(a.findViewById<TextView>(R.id.tvTahunAjaran).text.matches(Regex("Tahun Ajaran: \\d{4}/\\d{4} (Ganjil|Genap)")))
        // the seed's students with violations (Accounts.md), each once
        val nisn = rows.map { text(it, R.id.tvNisn) }
        // Equality with distinct() means no NISN appears twice.
        assertEquals(nisn.distinct(), nisn)
        assertTrue(nisn.containsAll(listOf("0081234501", "0081234503", "0071234501", "0071234502", "0071234503", "0061234501", "0061234502", "0061234503").map { "NISN: $it" }))
        val indra = rows.single { text(it, R.id.tvNisn) == "NISN: 0061234501" }
        assertEquals("Indra Kurniawan", text(indra, R.id.tvNamaSiswa))
        assertTrue(counts(indra)[2] >= 1) // fighting (Berat)
        // Every listed student has at least one violation in some category.
        assertTrue(rows.all { counts(it).sum() > 0 })

        indra.performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(DetailPelanggaranSiswaActivity::class.java.name, next.component?.className)
        assertEquals("0061234501", next.getStringExtra("NISN"))
        assertEquals("4", next.getStringExtra("TAHUN_ID")) // the active school year
    }

    @Test
    fun searchByNameOrNisnAndFilterByCategoryAndASearchThatFindsNobody() {
        val (a, _) = open()
        // The search matches names regardless of case ("gilang" finds the one Gilang row) and also
        // matches a full NISN.
        assertEquals(listOf("Gilang Ramadhan"), cari(a, "gilang").map { text(it, R.id.tvNamaSiswa) })
        assertEquals(listOf("NISN: 0061234503"), cari(a, "0061234503").map { text(it, R.id.tvNisn) })

        val rv = a.findViewById<RecyclerView>(R.id.rvPelanggaranSiswa)
        // The search is cleared first so the category filter applies to the whole list. The
        // adapter is captured afterwards, so the filter's own answer is the one awaited.
        cari(a, "")
        val before = rv.adapter
        BkKit.pick(a.findViewById<Spinner>(R.id.spinnerFilterKategori), "Berat")
        val berat = BkKit.rows(rv, before)
        assertTrue(berat.all { counts(it)[2] > 0 })
        assertTrue(berat.map { text(it, R.id.tvNamaSiswa) }.containsAll(listOf("Gilang Ramadhan", "Indra Kurniawan")))

        // A search with no match yields zero rows, hides the list, and shows the empty text
        // quoting the search word.
        assertEquals(emptyList<View>(), cari(a, "Zulkifli"))
        assertEquals(View.GONE, rv.visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals("Siswa \"Zulkifli\" tidak ditemukan.", a.findViewById<TextView>(R.id.tvEmpty).text.toString())
    }
}
