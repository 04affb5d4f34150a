/*
 * Drives the head teacher's report screens end to end under Robolectric. Each test logs in as the
 * head teacher, clicks through the dashboard or the report menu to one screen, picks dates through
 * the real date picker, and waits for rows to appear. Every date is computed from today, so
 * expectations branch on whether today is a Sunday. Several tests send a query, let its answer be
 * queued on the main looper, then switch mode before it lands, checking that the stale answer is
 * dropped. RecyclerViews are measured and laid out by hand so their view holders exist before they
 * are read or clicked.
 */
package com.pelderex.app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TableLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pelderex.app.AppTest.follow
import com.pelderex.app.AppTest.idleUntil
import com.pelderex.app.AppTest.loginTo
import com.pelderex.app.AppTest.settle
import com.pelderex.app.AppTest.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The head teacher's reports, reached from DashboardKepsekActivity as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class LaporanKepsekTest {

    /**
     * JUnit builds a fresh instance for each test, so today and the dates derived from it below
     * agree within one test.
     */
    private val today = LocalDate.now()
    /** The last school day before today: the seed's most recent day of history. */
    private val lastSchoolDay = generateSequence(today.minusDays(1)) { it.minusDays(1) }.first { it.dayOfWeek != DayOfWeek.SUNDAY }
    /** The last Sunday before today: a day without school. */
    private val lastSunday = generateSequence(today.minusDays(1)) { it.minusDays(1) }.first { it.dayOfWeek == DayOfWeek.SUNDAY }

    /**
     * Every call logs in again and returns the dashboard activity that was started, so each test
     * begins from a new session.
     */
    private fun dashboard() = loginTo(Accounts.kepsek, DashboardKepsekActivity::class.java).get()

    /**
     * Clicks the view with this id, then builds the activity of class cls through follow; the
     * click is expected to start exactly that class.
     */
    private fun <T : Activity> open(from: Activity, id: Int, cls: Class<T>): T {
        from.findViewById<View>(id).performClick()
        return follow(from, cls).get()
    }

    private fun menu() = open(dashboard(), R.id.menuLaporanAbsen, LaporanAbsensiMenuActivity::class.java)

    /** Picks [d] in the date picker that tapping [id] opens, as a user does. */
    private fun pickDate(a: Activity, id: Int, d: LocalDate) {
        a.findViewById<View>(id).performClick()
        // The cast expects the tap to have made a DatePickerDialog the latest dialog; any other
        // dialog type throws ClassCastException.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based while monthValue runs 1 to 12, so March, which is 3,
        // goes in as 2.
        picker.updateDate(d.year, d.monthValue - 1, d.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs whatever the click posted, so the screen has applied the chosen date before the
        // caller goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Waits, without running the main looper, until an answer is queued on it: it lands at the next idle. */
    private fun answerQueued() {
        val looper = shadowOf(android.os.Looper.getMainLooper())
        // Runs pending work first, so the looper can only become busy again through a newly posted
        // answer.
        looper.idle()
        val end = System.currentTimeMillis() + 10000
        // Polls every 20 ms for up to 10 s. On timeout it returns without failing, and the later
        // assertions decide the outcome.
        while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    /**
     * An adapter that is not yet set counts as zero rows, so waits on this can begin before the
     * screen builds its list.
     */
    private fun rows(a: Activity, id: Int) = a.findViewById<RecyclerView>(id).adapter?.itemCount ?: 0
    private fun rowTexts(rv: RecyclerView, i: Int): List<String> {
        // Robolectric does no real layout, so the list is laid out by hand in a 1080 by 20000 area
        // to bind rows further down; without a bound holder the !! throws.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 20000)
        return texts(rv.findViewHolderForAdapterPosition(i)!!.itemView)
    }
    /**
     * Reads each adapter position in order. Each call lays the list out again.
     */
    private fun allRowTexts(rv: RecyclerView) = (0 until (rv.adapter?.itemCount ?: 0)).map { rowTexts(rv, it) }

    @Test
    fun menuOpensTheFourReports() {
        val menu = menu()
        val cards = mapOf(
            R.id.btnLapGuru to LaporanGuruActivity::class.java,
            R.id.btnLapSiswa to LaporanAbsensiDetailActivity::class.java,
            R.id.btnLapPiket to MonitoringPiketKepsekActivity::class.java,
            R.id.btnLapKehadiranSiswa to RekapAbsensiPiketActivity::class.java,
        )
        for ((id, cls) in cards) {
            menu.findViewById<CardView>(id).performClick()
            // nextStartedActivity pops the oldest recorded intent, so each card's click is checked
            // against the activity it started, in map order.
            assertEquals(cls.name, shadowOf(menu).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun studentRecapCountsTheMonthOfTheDateAndAnEmptyPeriodSaysSo() {
        val a = open(menu(), R.id.btnLapSiswa, LaporanAbsensiDetailActivity::class.java)
        val table = a.findViewById<TableLayout>(R.id.tableAbsensi)
        // The last school day lies inside the seeded history, so its month has a recap.
        pickDate(a, R.id.btnPickDate, lastSchoolDay)
        a.findViewById<View>(R.id.btnProses).performClick()
        assertTrue(idleUntil { table.childCount > 0 })
        val shown = texts(table)
        assertTrue(shown.toString(), "Andi Pratama" in shown)
        // The period label starting at day 01 shows the recap covers the whole month of the picked
        // date, not just that day.
        assertTrue(a.findViewById<TextView>(R.id.tvPeriodeDetail).text.startsWith("Periode: 01 "))

        // Three years back lies before the seeded data, which produces the empty state.
        pickDate(a, R.id.btnPickDate, today.minusYears(3))
        a.findViewById<View>(R.id.btnProses).performClick()
        // Waits for both the cleared table and the visible empty label, so rows left from the
        // earlier month cannot satisfy it.
        assertTrue(idleUntil { table.childCount == 0 && a.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE })
        assertEquals("Belum ada rekap untuk kelas ini.", a.findViewById<TextView>(R.id.tvEmpty).text.toString())
    }

    @Test
    fun teacherReportDailyThenWeeklyOpensOneTeachersWeek() {
        val a = open(dashboard(), R.id.cardStatGuru, LaporanGuruActivity::class.java)
        assertTrue(idleUntil { a.findViewById<TextView>(R.id.tvSubtitle).text.startsWith("Laporan Harian") })
        // Expects 6 rows on a school day and none on a Sunday.
        assertEquals(if (today.dayOfWeek == DayOfWeek.SUNDAY) 0 else 6, rows(a, R.id.rvLaporan))

        a.findViewById<View>(R.id.rbMingguan).performClick()
        a.findViewById<View>(R.id.btnTampilkan).performClick()
        assertTrue(idleUntil { a.findViewById<TextView>(R.id.tvSubtitle).text.startsWith("Rekap Mingguan") })
        val rv = a.findViewById<RecyclerView>(R.id.rvLaporan)
        rv.measure(0, 0); rv.layout(0, 0, 1080, 20000)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Peeking leaves the intent recorded, so follow can still build the detail activity from
        // it.
        val started = shadowOf(a).peekNextStartedActivity()
        // On a Sunday the week's Monday is six days back, so Sunday the 14th gives Monday the 8th.
        // Otherwise with(MONDAY) stays inside the ISO Monday-first week, so Wednesday the 10th
        // also gives the 8th.
        val monday = (if (today.dayOfWeek == DayOfWeek.SUNDAY) today.minusDays(6) else today.with(DayOfWeek.MONDAY)).toString()
        assertEquals(monday, started.getStringExtra("TGL_AWAL"))
        val detail = follow(a, DetailAbsenGuruActivity::class.java).get()
        assertTrue(idleUntil { rows(detail, R.id.rvDetail) == 6 })

        // a day without school has no rows, and the screen says so
        a.findViewById<View>(R.id.rbHarian).performClick()
        // A Sunday has no attendance, so the daily view must show its empty message instead of
        // rows.
        pickDate(a, R.id.btnPilihTanggal, lastSunday)
        a.findViewById<View>(R.id.btnTampilkan).performClick()
        val empty = a.findViewById<TextView>(R.id.tvEmpty)
        assertTrue(idleUntil { empty.visibility == View.VISIBLE && empty.text == "Tidak ada data absensi." })
    }

    @Test
    fun journalReportDailyAndAWeeklyRowOpensTheTeachersWeek() {
        val a = open(dashboard(), R.id.cardStatJurnal, LaporanJurnalActivity::class.java)
        // today's lessons, each with its journal state; no lessons on Sunday
        if (today.dayOfWeek == DayOfWeek.SUNDAY) {
            // With no lessons on a Sunday the list stays empty and the empty label carries the
            // text.
            assertTrue(idleUntil { a.findViewById<TextView>(R.id.tvEmpty).text == "Data Kosong / Tidak Ditemukan" })
        } else assertTrue(idleUntil { rows(a, R.id.rvData) > 0 })

        // the day of Siti's seeded Izin (seed day 4): her unfilled lessons show the leave, that day and in her week
        val izin = BkKit.hariSekolah(4)
        val rv = a.findViewById<RecyclerView>(R.id.rvData)
        pickDate(a, R.id.btnDate, izin)
        a.findViewById<View>(R.id.btnCari).performClick()
        assertTrue(idleUntil { a.findViewById<TextView>(R.id.tvEmpty).visibility == View.GONE })
        // A row matches when any of its texts is the teacher's name, and every matching row must
        // also contain "Izin".
        val siti = allRowTexts(rv).filter { "Siti Rahmawati, S.Pd." in it }
        assertTrue(siti.toString(), siti.isNotEmpty() && siti.all { "Izin" in it })

        // the day's answer landing after the switch to weekly is dropped: laid out as weekly rows, it would throw
        a.findViewById<View>(R.id.btnCari).performClick()
        // Lets the repeated daily query's answer reach the looper queue without delivering it. The
        // switch to weekly then happens first, so that answer arrives stale.
        answerQueued()
        a.findViewById<View>(R.id.rbMingguan).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Laying the rows out here would throw if the stale daily answer had been bound as weekly
        // rows, so reaching the next line shows it was dropped.
        allRowTexts(rv)
        assertTrue(idleUntil { rows(a, R.id.rvData) == 5 })
        val row = allRowTexts(rv).indexOfFirst { "Siti Rahmawati, S.Pd." in it }
        rv.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        val detail = follow(a, DetailJurnalGuruActivity::class.java).get()
        assertTrue(idleUntil { rows(detail, R.id.rvDetail) > 0 })
        // Day rows end with a date such as "07 Mar". US month names keep the match independent of
        // the default locale.
        val tgl = izin.format(DateTimeFormatter.ofPattern("dd MMM", Locale.US))
        val hari = allRowTexts(detail.findViewById(R.id.rvDetail)).filter { r -> r.any { it.endsWith(tgl) } }
        assertTrue(hari.toString(), hari.isNotEmpty() && hari.all { "Izin" in it })
    }

    @Test
    fun violationReportByDateAndBySemester() {
        val a = open(dashboard(), R.id.cardStatPelanggaran, LaporanPoinActivity::class.java)
        pickDate(a, R.id.btnDate, lastSchoolDay)
        a.findViewById<View>(R.id.btnCari).performClick()
        // today's violations may land first: wait for the picked day's
        assertTrue(idleUntil { rows(a, R.id.rvData) > 0 && "Candra Wijaya" in rowTexts(a.findViewById(R.id.rvData), 0) })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardStatistikBase).visibility)
        assertTrue(a.findViewById<TextView>(R.id.tvTopPelanggaran).text.contains("(1x)"))

        // the day's answer landing after the switch to semester is dropped
        a.findViewById<View>(R.id.btnCari).performClick()
        val rg = a.findViewById<android.widget.RadioGroup>(R.id.rgMode)
        // The second child of the mode group is the semester option.
        rg.getChildAt(1).performClick()
        settle()
        // Zero rows after settling shows the day answer still in flight was discarded after the
        // switch.
        assertEquals(0, rows(a, R.id.rvData))
        a.findViewById<View>(R.id.btnCariSemester).performClick()
        assertTrue(idleUntil { rows(a, R.id.rvData) == 12 })
    }

    @Test
    fun ekskulMonitorShowsSessionsAndASessionsAttendance() {
        val a = open(dashboard(), R.id.menuEkskulKepsek, MonitoringEkskulActivity::class.java)
        assertTrue(idleUntil { rows(a, R.id.rvKegiatan) > 0 })
        val rv = a.findViewById<RecyclerView>(R.id.rvKegiatan)
        // Called only for its layout step, so the first row has a view holder to click.
        rowTexts(rv, 0)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping a session opens a bottom sheet whose attendance list fills asynchronously, hence
        // the wait on its adapter count.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(idleUntil { (sheet.findViewById<RecyclerView>(R.id.rvDetailAbsen)?.adapter?.itemCount ?: 0) > 0 })
    }

    @Test
    fun dutyMonitorShowsTheRostersTeachersWithTheirTimes() {
        val a = open(menu(), R.id.btnLapPiket, MonitoringPiketKepsekActivity::class.java)
        val list = a.findViewById<android.view.ViewGroup>(R.id.layoutListPiket)
        // The latest Monday strictly before today, so it lies in the seeded history even when
        // today is a Monday.
        val monday = generateSequence(today.minusDays(1)) { it.minusDays(1) }.first { it.dayOfWeek == DayOfWeek.MONDAY }
        pickDate(a, R.id.btnPickDate, monday)
        a.findViewById<View>(R.id.btnProses).performClick()
        assertTrue(idleUntil { a.findViewById<TextView>(R.id.tvPeriodeDetail).text.startsWith("Jadwal Piket: Senin") })
        val shown = texts(list)
        // The teacher must be listed and no "Belum" text may appear, meaning every rostered
        // teacher shown has a time.
        assertTrue(shown.toString(), "Budi Santoso, S.Pd." in shown && "Belum" !in shown)
    }
}
