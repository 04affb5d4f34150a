/*
 * Checks the parent screens against seeded data. Each test logs in a parent, waits for the
 * dashboard's child list, may switch child with pick, then opens a screen from the menu and
 * compares bound row texts. Expected dates come from schoolDay, which counts back from yesterday
 * over Monday to Saturday, so the seeded history lines up on whatever day the tests run. The last
 * test checks that a chosen child survives pause and resume, that an unlinked student shows
 * nothing, and that logout clears the session.
 */
package com.pelderex.app

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelderex.app.AppTest.follow
import com.pelderex.app.AppTest.idleUntil
import com.pelderex.app.AppTest.loginTo
import com.pelderex.app.AppTest.session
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
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OrtuTest {
    /**
     * Indonesian locale, so formatted day and month names match the screen's texts.
     */
    private val ID = Locale("id", "ID")

    /** The n-th school day (Senin..Sabtu) before today: the seed's history is dated this way. */
    private fun schoolDay(n: Int): LocalDate =
        generateSequence(LocalDate.now().minusDays(1)) { it.minusDays(1) }.filter { it.dayOfWeek != DayOfWeek.SUNDAY }.elementAt(n - 1)

    /** The parent's dashboard with the children loaded. */
    private fun dashboard(user: String): DashboardOrtuActivity {
        val d = loginTo(user, DashboardOrtuActivity::class.java).get()
        // Waits until at least one child card is present, so callers can read or pick a child.
        assertTrue(idleUntil { d.findViewById<LinearLayout>(R.id.layoutListAnak).childCount > 0 })
        return d
    }

    /**
     * All texts under the child list; the tests expect one text per card, the child's name.
     */
    private fun children(d: DashboardOrtuActivity) = texts(d.findViewById<View>(R.id.layoutListAnak))

    /**
     * Clicks the card whose tvChildName matches, then checks the dashboard header switched to that
     * child.
     */
    private fun pick(d: DashboardOrtuActivity, name: String) {
        val list = d.findViewById<LinearLayout>(R.id.layoutListAnak)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvChildName).text == name }.performClick()
        assertEquals(name, d.findViewById<TextView>(R.id.tvNamaSiswa).text.toString())
    }

    private fun <T : android.app.Activity> open(d: DashboardOrtuActivity, menu: Int, cls: Class<T>): T {
        d.findViewById<View>(menu).performClick()
        return follow(d, cls).get()
    }

    /** Every row of a list as the screen's adapter binds it, visible texts in order. */
    private fun rows(rv: RecyclerView): List<List<String>> {
        // A plain cast, so a null adapter throws here instead of returning no rows.
        @Suppress("UNCHECKED_CAST") val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Binds a new holder for each position, so off-screen rows are included in adapter order.
        return (0 until a.itemCount).map { i -> a.createViewHolder(rv, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView.let(::texts) }
    }

    /**
     * True once the list has a row or the empty view is visible, so a screen with no data still
     * ends the wait.
     */
    private fun loaded(a: android.app.Activity, rv: Int, empty: Int) = idleUntil {
        (a.findViewById<RecyclerView>(rv).adapter?.itemCount ?: 0) > 0 || a.findViewById<View>(empty).visibility == View.VISIBLE
    }

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun parentSeesTheOnlyChildsAttendanceHistory() {
        val d = dashboard("ortu.sri")
        assertEquals(listOf("Fitri Handayani"), children(d))
        assertEquals("Sri Wahyuni", text(d, R.id.tvNama))
        assertEquals("XI IPS 1", text(d, R.id.tvKelasSiswa))
        val s = open(d, R.id.menuRiwayat, RiwayatAbsenOrtuActivity::class.java)
        assertTrue(loaded(s, R.id.rvRiwayatAbsen, R.id.tvEmptyState))
        assertEquals("0071234502", text(s, R.id.tvNisnSiswa))
        // Rows keyed by their first text, the formatted day, so one seeded day can be looked up.
        val byDay = rows(s.findViewById(R.id.rvRiwayatAbsen)).associateBy { it[0] }
        val f = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", ID)
        // seeded: on the last school day Fitri scanned in on time and went home early; 8 school days ago she was absent
        assertEquals(listOf("OTOMATIS", "Masuk", "07:00", "Tepat Waktu", "Pulang", "09:43", "Pulang Cepat"), byDay[schoolDay(1).format(f)]!!.drop(1))
        // A manual absence has only source, status and note, with no scan times.
        assertEquals(listOf("MANUAL", "ALPA", "Keterangan: -"), byDay[schoolDay(8).format(f)]!!.drop(1))
    }

    @Test
    fun parentSeesTheChildsPointsWithTheirTotal() {
        val d = dashboard("ortu.sri")
        val s = open(d, R.id.menuPoin, RiwayatPoinOrtuActivity::class.java)
        assertTrue(loaded(s, R.id.rvRiwayatPoin, R.id.tvEmptyState))
        assertEquals("Fitri Handayani", text(s, R.id.tvNamaSiswa))
        // The header names the semester and a year range such as 2024/2025.
        assertTrue(text(s, R.id.tvSemesterInfo).matches(Regex("Semester (Ganjil|Genap) \\d{4}/\\d{4}")))
        val rows = rows(s.findViewById(R.id.rvRiwayatPoin))
        assertTrue(rows.toString(), rows.any { it.containsAll(listOf("RINGAN", "Tidak memakai atribut seragam lengkap (+5 poin)",
            "Tidak memakai badge sekolah", "Dilaporkan oleh: Siti Rahmawati, S.Pd.")) })
        // the total is the sum of the violations' points listed
        val sum = rows.sumOf { r -> r.firstNotNullOfOrNull { Regex("\\(\\+(\\d+) poin\\)$").find(it) }?.groupValues?.get(1)?.toInt() ?: 0 }
        // The total must equal the sum of each row's "(+n poin)" ending; for example, +5 and +10
        // give "15". Rows without that ending add 0.
        assertEquals(sum.toString(), text(s, R.id.tvTotalPoin))
    }

    @Test
    fun parentOfTwoSeesEachChildsOwnData() {
        val d = dashboard(Accounts.ortu)
        assertEquals(listOf("Candra Wijaya", "Kartika Wijaya"), children(d))
        assertEquals("Candra Wijaya", text(d, R.id.tvNamaSiswa))
        val candra = "Terlambat 20 menit, alasan bangun kesiangan"
        val kartika = "Membuang bungkus makanan di kelas"
        // Opens the points screen anew on every call, so it shows whichever child is chosen at
        // that moment.
        fun poin(): List<String> = open(d, R.id.menuPoin, RiwayatPoinOrtuActivity::class.java).let { s ->
            assertTrue(loaded(s, R.id.rvRiwayatPoin, R.id.tvEmptyState)); rows(s.findViewById(R.id.rvRiwayatPoin)).flatten()
        }
        // The first child's record shows and the second child's does not.
        poin().let { assertTrue(it.toString(), candra in it); assertFalse(kartika in it) }
        pick(d, "Kartika Wijaya")
        assertEquals("XII IPA 2", text(d, R.id.tvKelasSiswa))
        poin().let {
            // After switching child, only the second child's record shows, along with its
            // follow-up.
            assertTrue(it.toString(), kartika in it && "Diberi nasihat menjaga kebersihan kelas" in it && "TINDAK LANJUT" in it)
            assertFalse(candra in it)
        }
    }

    @Test
    fun parentSeesPerLessonAttendanceOnAPickedDate() {
        val d = dashboard(Accounts.ortu)
        val s = open(d, R.id.menuAbsenMapel, AbsensiMapelOrtuActivity::class.java)
        assertEquals("Candra Wijaya - X IPA 1", text(s, R.id.tvNamaSiswaHeader))
        val box = s.findViewById<LinearLayout>(R.id.containerAbsenMapel)
        val empty = s.findViewById<View>(R.id.tvPesanKosong)
        val lessons = mapOf( // X IPA 1's timetable
            DayOfWeek.MONDAY to listOf("Matematika", "Bahasa Indonesia", "Bimbingan Konseling"),
            DayOfWeek.TUESDAY to listOf("Fisika", "Kimia", "Bahasa Inggris"),
            DayOfWeek.WEDNESDAY to listOf("Sejarah Indonesia", "Matematika", "Bimbingan Konseling"),
            DayOfWeek.THURSDAY to listOf("Biologi", "Fisika", "Bahasa Indonesia"),
            DayOfWeek.FRIDAY to listOf("Kimia", "Bahasa Inggris"),
            DayOfWeek.SATURDAY to listOf("Pendidikan Jasmani, Olahraga dan Kesehatan", "Matematika", "Sejarah Indonesia"))
        fun shown() = (0 until box.childCount).map { texts(box.getChildAt(it)) } // jam, s/d, jam, mapel, guru, status
        // today first: the class's lessons of the day, or none on Sunday
        assertTrue(idleUntil { box.childCount > 0 || empty.visibility == View.VISIBLE })
        // Sunday has no timetable entry, so on a Sunday the list must be empty.
        assertEquals(lessons[LocalDate.now().dayOfWeek] ?: emptyList<String>(), shown().map { it[3] })
        // updateDate takes a zero-based month, hence the minus one. By default it waits for either
        // lessons or the empty message.
        fun pickDate(day: LocalDate, wait: Boolean = true) {
            s.findViewById<View>(R.id.btnPilihTanggal).performClick()
            val dlg = ShadowDialog.getLatestDialog() as DatePickerDialog
            dlg.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            if (wait) assertTrue(idleUntil { box.childCount > 0 || empty.visibility == View.VISIBLE })
        }
        // 4 school days ago Candra was absent (Alpa): every lesson recorded that day says so
        val day = schoolDay(4)
        pickDate(day)
        assertEquals(day.format(DateTimeFormatter.ofPattern("dd MMMM yyyy", ID)), text(s, R.id.btnPilihTanggal))
        val rows = shown()
        assertEquals(lessons[day.dayOfWeek], rows.map { it[3] })
        // Each lesson of the absent day is either Alpa or not yet recorded, and at least one is
        // Alpa.
        assertTrue(rows.toString(), rows.all { it[5] in setOf("Alpa", "Belum Diabsen") } && rows.any { it[5] == "Alpa" })
        // The Sunday before that school day.
        val sunday = day.with(java.time.temporal.TemporalAdjusters.previous(DayOfWeek.SUNDAY))
        pickDate(sunday)
        assertEquals(0, box.childCount)
        assertEquals("Tidak ada jadwal pelajaran pada tanggal ini.", text(s, R.id.tvPesanKosong))
        // a second date picked before the first one's answer shows only the second date's lessons
        pickDate(day, wait = false)
        pickDate(sunday)
        AppTest.settle()
        assertEquals(0, box.childCount)
    }

    @Test
    fun parentSeesTheChosenChildsGrades() {
        val d = dashboard(Accounts.ortu)
        pick(d, "Kartika Wijaya")
        val s = open(d, R.id.menuNilai, NilaiSiswaOrtuActivity::class.java)
        assertTrue(loaded(s, R.id.rvNilaiSiswa, R.id.tvEmptyState))
        assertEquals("Kartika Wijaya", text(s, R.id.tvNamaSiswa))
        assertEquals("XII IPA 2", text(s, R.id.tvKelasSiswa))
        assertTrue(text(s, R.id.tvSemesterInfo).startsWith("Semester "))
        val rows = rows(s.findViewById(R.id.rvNilaiSiswa)).associateBy { it[0] } // mapel, KKM, nilai
        assertEquals(setOf("Matematika", "Kimia", "Biologi"), rows.keys)
        assertEquals("KKM: 75", rows["Biologi"]!![1])
        // The grades text holds each assessment's title and score.
        assertTrue(rows.toString(), "Ulangan Harian 1: 60" in rows["Biologi"]!![2] && "Praktikum 1: 82" in rows["Kimia"]!![2])
    }

    @Test
    fun dashboardKeepsTheChosenChildAndLogsOut() {
        // Keeps the controller so the activity can be paused and resumed later.
        val d = loginTo(Accounts.ortu, DashboardOrtuActivity::class.java)
        assertTrue(idleUntil { d.get().findViewById<LinearLayout>(R.id.layoutListAnak).childCount == 2 })
        pick(d.get(), "Kartika Wijaya")
        // coming back from a screen reloads the list; the chosen child stays chosen
        d.pause().resume()
        AppTest.settle(2000)
        assertEquals("Kartika Wijaya", text(d.get(), R.id.tvNamaSiswa))
        assertEquals(2, d.get().findViewById<LinearLayout>(R.id.layoutListAnak).childCount)
        // a student no parent is linked to: the parent's paths give nothing away
        val other = Robolectric.buildActivity(RiwayatPoinOrtuActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), RiwayatPoinOrtuActivity::class.java).putExtra("NISN_SISWA", Accounts.siswa)).setup().get()
        // The empty view shows a not-found message instead of the student's points.
        assertTrue(idleUntil { other.findViewById<View>(R.id.tvEmptyState).visibility == View.VISIBLE })
        assertEquals("Data siswa tidak ditemukan", text(other, R.id.tvEmptyState))
        // Logout asks for confirmation; the positive button confirms it.
        d.get().findViewById<View>(R.id.btnLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Logging out sets the session's LOGGED_IN flag to false, starts the login screen and
        // finishes the dashboard.
        assertFalse(session().getBoolean("LOGGED_IN", false))
        assertEquals(LoginActivity::class.java.name, shadowOf(d.get()).nextStartedActivity.component?.className)
        assertTrue(d.get().isFinishing)
    }
}
