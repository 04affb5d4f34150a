/*
 * Tests the violation statistics screen's period filter against the seeded cases. Each test fixes
 * the server clock to a seed school day from hariSekolah, then opens the screen from the
 * counsellor dashboard. load() picks a period or pulls to refresh, and returns the four category
 * totals plus each ranked row's texts. The first load must be taken before any other, so later
 * calls can wait for a new adapter. The After hook restores the real clock.
 */
package com.pelderex.app

import android.app.Activity
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelderex.app.AppTest.loginTo
import com.pelderex.app.AppTest.serverClock
import com.pelderex.app.BkKit.hariSekolah
import com.pelderex.app.BkKit.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class BkStatistikTest {

    @After fun realClock() = serverClock(null)

    private fun open(): Activity {
        val dash = loginTo(Accounts.guruBk, DashboardBKActivity::class.java).get()
        dash.findViewById<View>(R.id.menuStatistikPelanggaran).performClick()
        return AppTest.follow(dash, StatistikPelanggaranActivity::class.java).get()
    }

    /** Picks a period and returns the summary (Ringan, Sedang, Berat, Luar Biasa) and the ranked rows as texts. */
    private fun load(a: Activity, filter: String?, pull: Boolean = false): Pair<List<String>, List<List<String>>> {
        val rv = a.findViewById<RecyclerView>(R.id.rvTopPelanggaran)
        val before = if (filter == null && !pull) null else rv.adapter // null: the first load, which may have landed already
        // For a pick or a pull, the adapter captured above is the one to be replaced, so
        // BkKit.rows waits for the answer to this request.
        if (filter != null) BkKit.pick(a.findViewById<Spinner>(R.id.spinnerFilterWaktu), filter)
        if (pull) BkKit.pull(a.findViewById(R.id.swipeRefresh))
        // Each ranked row becomes rank, name, "Terjadi N kali" and category. The summary is read
        // after the rows settle, so both come from the same answer.
        val rows = BkKit.rows(rv, before).map { r -> listOf(R.id.tvRanking, R.id.tvNamaPelanggaran, R.id.tvTotalKasus, R.id.tvKategoriBadge).map { text(r, it) } }
        val summary = listOf(R.id.tvStatRingan, R.id.tvStatSedang, R.id.tvStatBerat, R.id.tvStatLuarBiasa).map { a.findViewById<TextView>(it).text.toString() }
        return summary to rows
    }

    @Test
    fun todaysStatisticsCountTheViolationsRecordedThatDay() {
        serverClock("${hariSekolah(9)}T10:00") // the seed's school day 9: one smoking case (Berat)
        val a = open()
        // Takes the screen's first answer, so the next pick waits for a new adapter instead of
        // accepting the one already there.
        load(a, null) // the first period, Semua
        val (summary, rows) = load(a, "Hari Ini")
        assertEquals(listOf("0", "0", "1", "0"), summary)
        assertEquals(listOf(listOf("1", "Merokok di lingkungan sekolah", "Terjadi 1 kali", "Berat")), rows)

        // pulled on a day without violations: zeros and the empty text
        serverClock("2001-01-08T10:00")
        // A pull with no pick keeps the period chosen before, Hari Ini, and asks again under the
        // new server time.
        val (kosong, none) = load(a, null, pull = true)
        assertEquals(listOf("0", "0", "0", "0"), kosong)
        assertEquals(emptyList<List<String>>(), none)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvEmpty).visibility)
        // With no rows, the list is hidden and the empty text shown instead.
        assertEquals(View.GONE, a.findViewById<View>(R.id.rvTopPelanggaran).visibility)
    }

    @Test
    fun periodsCountFromMondayAndFromTheFirstOfTheMonthAndAllIsRanked() {
        val day = hariSekolah(1) // the last school day, whose week and month hold several seeded cases
        serverClock("${day}T10:00")
        val a = open()
        val (semua, top) = load(a, null)
        // Semua is checked only against floors of at least 5, 2, 2 and 0 per category, not exact
        // totals.
        assertTrue(semua.map { it.toInt() }.zip(listOf(5, 2, 2, 0)).all { (n, min) -> n >= min })
        // Ranks must read 1, 2, ..., n in row order.
        assertEquals((1..top.size).map { "$it" }, top.map { it[0] })
        // The case count is the digits of the third text, so "Terjadi 3 kali" gives 3. The list
        // must be non-increasing.
        val kasus = top.map { it[2].filter(Char::isDigit).toInt() }
        assertEquals(kasus.sortedDescending(), kasus)

        // the seed's violations by school day (01-seed.sql), counted as the server should
        val seed = mapOf(1 to "Ringan", 2 to "Ringan", 3 to "Sedang", 4 to "Sedang", 5 to "Ringan", 6 to "Ringan", 9 to "Berat", 12 to "Ringan", 15 to "Berat")
        // For each category, counts the seed days whose date falls in from..day inclusive. If day
        // is a Wednesday, seed days 1, 2 and 3 are that Wednesday, Tuesday and Monday, and day 4
        // is the Saturday before. So from Monday the totals are Ringan 2, Sedang 1, Berat 0, Luar
        // Biasa 0.
        fun expected(from: LocalDate) = listOf("Ringan", "Sedang", "Berat", "Luar Biasa")
            .map { k -> seed.count { (n, kat) -> kat == k && hariSekolah(n) in from..day }.toString() }
        // dayOfWeek.value is 1 for Monday, so going back value - 1 days gives that week's Monday;
        // a Wednesday (3) goes back 2 days.
        assertEquals(expected(day.minusDays(day.dayOfWeek.value - 1L)), load(a, "Minggu Ini").first)
        // withDayOfMonth(1) is the first day of the same month.
        assertEquals(expected(day.withDayOfMonth(1)), load(a, "Bulan Ini").first)
    }
}
