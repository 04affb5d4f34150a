/*
 * Serves the head teacher's report endpoints by mapping each API path to a handler that reads the
 * call's parameters, queries the recorded data and replies through call.ok, call.json or
 * call.fail. A date that cannot be parsed falls back to Stub.today(), so every report, including
 * which days count as past, future or today, moves with that clock. For a teacher's day, hariGuru
 * checks leave first, then the absen_guru row; a missing row on a past non-Sunday becomes "Alfa".
 * Weekly modes cover Monday through Saturday, because senin and schoolDays drop Sundays.
 */
package com.pelderex.stub

import org.json.JSONArray
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The head teacher's reports: every figure aggregated from what the other roles recorded. */
val laporanRoutes: Map<String, Handler> = mapOf(
    "api/kepsek/api_laporan_absensi.php" to ::laporanAbsensi,
    "api/kepsek/api_laporan_guru.php" to ::laporanGuru,
    "api/kepsek/api_detail_absen_guru.php" to ::detailAbsenGuru,
    "api/kepsek/api_laporan_jurnal.php" to ::laporanJurnal,
    "api/kepsek/api_laporan_poin.php" to ::laporanPoin,
    "api/kepsek/api_ekskul_kepsek.php" to ::ekskulKepsek,
    "api/kepsek/api_piket_kepsek.php" to ::piketKepsek,
)

private fun fmt(d: LocalDate, pattern: String) = d.format(DateTimeFormatter.ofPattern(pattern, ID))
private fun date(s: String) = runCatching { LocalDate.parse(s) }.getOrDefault(Stub.today())
/** Monday of the week of [d] (Monday to Sunday: a Sunday belongs to the week before, as the app counts it). */
private fun senin(d: LocalDate) = d.with(DayOfWeek.MONDAY)
private fun schoolDays(from: LocalDate, to: LocalDate) =
    generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.filter { it.dayOfWeek != DayOfWeek.SUNDAY }.toList()
private fun kelasList() = query("SELECT kelas_id, nama_kelas FROM kelas ORDER BY nama_kelas").toJson()
private fun photoUrl(folder: String, file: String) = if (file.isEmpty()) "" else "https://sekolah.example/$folder/$file"

/** A teacher's state on a day: leave first, then the record; null when nothing is known (yet). */
private fun hariGuru(nip: String, d: LocalDate): Pair<String, Map<String, Any?>?> {
    val izin = izinGuru(nip, d)
    if (izin != null) return izin.str("jenis") to null
    val row = queryOne("SELECT * FROM absen_guru WHERE nip = ? AND tanggal = ?", nip, d)
    return when {
        row == null && d.isBefore(Stub.today()) && d.dayOfWeek != DayOfWeek.SUNDAY -> "Alfa" to null
        row == null -> "-" to null
        else -> row.str("status") to row
    }
}

private fun laporanAbsensi(call: Call) {
    val d = date(call.param("start_date"))
    val (awal, akhir) = d.withDayOfMonth(1) to d.withDayOfMonth(d.lengthOfMonth())
    val kelas = call.param("kelas_id")
    val rows = query(
        """SELECT s.nama_lengkap, SUM(CASE WHEN a.status = 'H' THEN 1 ELSE 0 END) AS h, SUM(CASE WHEN a.status = 'S' THEN 1 ELSE 0 END) AS s,
           SUM(CASE WHEN a.status = 'I' THEN 1 ELSE 0 END) AS i, SUM(CASE WHEN a.status = 'A' THEN 1 ELSE 0 END) AS a
           FROM absensi_siswa a JOIN siswa s ON s.nisn = a.nisn
           WHERE a.tanggal BETWEEN ? AND ? AND (? = '' OR CAST(s.kelas_id AS VARCHAR) = ?)
           GROUP BY s.nisn, s.nama_lengkap, s.kelas_id ORDER BY s.kelas_id, s.nama_lengkap""", awal, akhir, kelas, kelas)
    val data = rows.map { r -> obj("nama_lengkap" to r.str("nama_lengkap"), "rekap" to obj("H" to r.str("h"), "S" to r.str("s"), "I" to r.str("i"), "A" to r.str("a"))) }
    call.ok("date_range" to "${fmt(awal, "dd MMM yyyy")} - ${fmt(akhir, "dd MMM yyyy")}", "list_kelas" to kelasList(), "data" to JSONArray(data))
}

private fun laporanGuru(call: Call) {
    val d = date(call.param("tanggal"))
    val guru = query("SELECT nip, nama_lengkap FROM guru WHERE status_akun = 'Aktif' ORDER BY nama_lengkap")
    if (call.param("mode") == "mingguan") {
        val awal = senin(d); val akhir = awal.plusDays(5)
        val data = guru.map { g ->
            val days = schoolDays(awal, akhir).map { hariGuru(g.str("nip"), it).first }
            obj("nip" to g.str("nip"), "nama_lengkap" to g.str("nama_lengkap"),
                "total_hadir" to days.count { it == "Hadir" || it == "Terlambat" }.toString(),
                "total_sakit" to days.count { it == "Sakit" }.toString(),
                "total_izin" to days.count { it == "Izin" || it == "Cuti" }.toString(),
                "total_alfa" to days.count { it == "Alfa" }.toString())
        }
        return call.ok("title" to "Rekap Mingguan: ${fmt(awal, "dd MMM")} - ${fmt(akhir, "dd MMM yyyy")}", "data" to JSONArray(data))
    }
    // a day without school (a Sunday, or one still to come) has no attendance to report
    val hariSekolah = d.dayOfWeek != DayOfWeek.SUNDAY && !d.isAfter(Stub.today())
    val data = (if (hariSekolah) guru else emptyList()).map { g ->
        val (status, row) = hariGuru(g.str("nip"), d)
        val tag = when {
            status == "Izin" || status == "Cuti" -> "izin"
            status == "Sakit" -> "sakit"
            row == null -> "alfa"
            row["jam_pulang"] != null -> "selesai"
            status == "Terlambat" -> "terlambat"
            else -> "hadir"
        }
        obj("nip" to g.str("nip"), "nama_lengkap" to g.str("nama_lengkap"), "status_tag" to tag,
            "jam_masuk_fmt" to jam(row?.get("jam_masuk")), "jam_keluar_fmt" to jam(row?.get("jam_pulang")),
            "foto_absensi" to photoUrl(ABSEN_FOTO, row?.str("foto_masuk") ?: ""))
    }
    call.ok("title" to "Laporan Harian: ${fmt(d, "EEEE, dd MMMM yyyy")}", "data" to JSONArray(data))
}

private fun detailAbsenGuru(call: Call) {
    val nip = call.param("nip")
    val data = schoolDays(date(call.param("tgl_awal")), date(call.param("tgl_akhir"))).map { d ->
        val (status, row) = hariGuru(nip, d)
        val shown = when {
            row == null -> status
            row["jam_pulang"] != null -> "Selesai"
            else -> "Masuk"
        }
        obj("hari" to hari(d), "tanggal_fmt" to fmt(d, "dd MMM yyyy"), "status" to shown,
            "jam_masuk" to jam(row?.get("jam_masuk")), "jam_keluar" to jam(row?.get("jam_pulang")))
    }
    call.ok("data" to JSONArray(data))
}

/** The active year's lessons on [d] with their journal, filtered as the journal report asks. */
private fun lessons(d: LocalDate, call: Call, nip: String = "") = query(
    """SELECT j.jadwal_id, j.jam_ke, j.jam_mulai, j.jam_selesai, k.nama_kelas, m.nama_mapel, g.nip, g.nama_lengkap,
       u.status_guru, u.materi_ajar, u.foto, u.jam_input
       FROM jadwal j JOIN kelas k ON k.kelas_id = j.kelas_id JOIN mapel m ON m.mapel_id = j.mapel_id JOIN guru g ON g.nip = j.nip
       LEFT JOIN jurnal u ON u.jadwal_id = j.jadwal_id AND u.tanggal = ?
       WHERE j.tahun_id = ? AND j.hari = ? AND (? = '' OR CAST(j.kelas_id AS VARCHAR) = ?) AND (? = '' OR CAST(j.mapel_id AS VARCHAR) = ?)
       AND (? = '' OR j.nip = ?) AND (? = '' OR LOWER(g.nama_lengkap || ' ' || m.nama_mapel || ' ' || COALESCE(u.materi_ajar, '')) LIKE ?)
       ORDER BY j.jam_mulai, k.nama_kelas""",
    d, tahunAktif().int("tahun_id"), hari(d), call.param("kelas_id"), call.param("kelas_id"), call.param("mapel_id"),
    call.param("mapel_id"), nip, nip, call.param("keyword"), "%${call.param("keyword").lowercase()}%")

private fun jamPelajaran(r: Map<String, Any?>) = "Jam ${r.str("jam_ke")} (${jam(r["jam_mulai"])}-${jam(r["jam_selesai"])})"

private fun laporanJurnal(call: Call) {
    val d = date(call.param("tanggal"))
    when (call.param("mode")) {
        "filter_data" -> call.ok("data" to obj("kelas" to kelasList(),
            "mapel" to query("SELECT mapel_id, nama_mapel FROM mapel ORDER BY nama_mapel").toJson()))
        "harian" -> call.ok("data" to JSONArray(lessons(d, call).map { r ->
            obj("jam_pelajaran" to jamPelajaran(r), "nama_kelas" to r.str("nama_kelas"), "nama_guru" to r.str("nama_lengkap"),
                "nama_mapel" to r.str("nama_mapel"), "status_guru" to (r["status_guru"]?.toString() ?: izinGuru(r.str("nip"), d)?.str("jenis") ?: "Belum Mengisi"),
                "jam_input" to jam(r["jam_input"]), "materi_ajar" to r.str("materi_ajar"), "foto_url" to photoUrl(JURNAL_FOTO, r.str("foto")))
        }))
        "mingguan" -> {
            val days = schoolDays(senin(d), senin(d).plusDays(5))
            val perGuru = days.flatMap { day -> lessons(day, call).map { day to it } }.groupBy { it.second.str("nip") }
            call.ok("data" to JSONArray(perGuru.map { (nip, ls) ->
                val hadir = ls.count { it.second.str("status_guru") in listOf("Hadir", "Terlambat") }
                val lewat = ls.count { !it.first.isAfter(Stub.today()) }
                obj("nip" to nip, "nama_lengkap" to ls.first().second.str("nama_lengkap"), "total_jadwal" to ls.size.toString(),
                    "total_hadir" to hadir.toString(), "total_tidak_hadir" to (lewat - hadir).coerceAtLeast(0).toString())
            }.sortedBy { it.getString("nama_lengkap") }))
        }
        "detail_mingguan_guru" -> {
            val nip = call.param("nip")
            val data = schoolDays(senin(d), senin(d).plusDays(5)).flatMap { day ->
                lessons(day, call, nip).map { r ->
                    val status = r["status_guru"]?.toString() ?: izinGuru(nip, day)?.str("jenis") ?: when {
                        day.isAfter(Stub.today()) -> "Jadwal Belum Tiba"
                        day == Stub.today() -> "Belum Mengisi"
                        else -> "Alfa"
                    }
                    obj("tanggal_konkret" to day.toString(), "hari" to hari(day), "jam_pelajaran" to jamPelajaran(r),
                        "nama_kelas" to r.str("nama_kelas"), "nama_mapel" to r.str("nama_mapel"), "status_final" to status,
                        "jam_input" to jam(r["jam_input"]))
                }
            }
            call.ok("data" to JSONArray(data))
        }
        else -> call.fail("Mode tidak dikenal")
    }
}

private fun laporanPoin(call: Call) {
    val kelas = call.param("kelas_id")
    when (call.param("mode")) {
        "get_kelas" -> call.ok("data" to kelasList())
        "harian" -> {
            val rows = query(
                """SELECT s.nama_lengkap, k.nama_kelas, m.nama_pelanggaran, m.kategori FROM pelanggaran_siswa p
                   JOIN siswa s ON s.nisn = p.nisn LEFT JOIN kelas k ON k.kelas_id = s.kelas_id JOIN master_pelanggaran m ON m.jenis_id = p.jenis_id
                   WHERE p.tanggal = ? AND (? = '' OR CAST(s.kelas_id AS VARCHAR) = ?) ORDER BY p.jam, s.nama_lengkap""",
                date(call.param("tanggal")), kelas, kelas)
            val count = { k: String -> rows.count { it.str("kategori") == k }.toString() }
            val top = rows.groupingBy { it.str("nama_pelanggaran") }.eachCount().entries.sortedByDescending { it.value }.take(5)
            call.ok(
                "stats" to obj("ringan" to count("Ringan"), "sedang" to count("Sedang"), "berat" to count("Berat"), "lb" to count("Luar Biasa")),
                "top" to JSONArray(top.map { obj("nama_pelanggaran" to it.key, "jumlah" to it.value.toString()) }),
                "data" to JSONArray(rows.map {
                    obj("nama_lengkap" to it.str("nama_lengkap"), "nama_kelas" to it.str("nama_kelas"), "jenis" to it.str("nama_pelanggaran"), "tingkat" to it.str("kategori"))
                }))
        }
        "semester" -> {
            val rows = query(
                """SELECT s.nama_lengkap, k.nama_kelas,
                   SUM(CASE WHEN m.kategori = 'Ringan' THEN 1 ELSE 0 END) AS total_ringan, SUM(CASE WHEN m.kategori = 'Sedang' THEN 1 ELSE 0 END) AS total_sedang,
                   SUM(CASE WHEN m.kategori = 'Berat' THEN 1 ELSE 0 END) AS total_berat, SUM(CASE WHEN m.kategori = 'Luar Biasa' THEN 1 ELSE 0 END) AS total_lb
                   FROM siswa s JOIN kelas k ON k.kelas_id = s.kelas_id
                   LEFT JOIN pelanggaran_siswa p ON p.nisn = s.nisn AND p.tahun_id = ? LEFT JOIN master_pelanggaran m ON m.jenis_id = p.jenis_id
                   WHERE (? = '' OR CAST(s.kelas_id AS VARCHAR) = ?) GROUP BY s.nisn, s.nama_lengkap, k.nama_kelas ORDER BY k.nama_kelas, s.nama_lengkap""",
                tahunAktif().int("tahun_id"), kelas, kelas)
            call.ok("data" to rows.toJson())
        }
        else -> call.fail("Mode tidak dikenal")
    }
}

private fun ekskulKepsek(call: Call) {
    when (call.param("mode")) {
        "get_filter_ekskul" -> call.ok("data" to query("SELECT ekskul_id, nama_ekskul FROM ekskul ORDER BY nama_ekskul").toJson())
        "get_kegiatan_by_ekskul" -> {
            val rows = query(
                """SELECT k.kegiatan_id, k.tanggal, k.jam_mulai, k.jam_selesai, k.materi, k.nama_kelompok, COALESCE(g.nama_lengkap, 'Guru') AS nama_guru,
                   SUM(CASE WHEN a.status_kehadiran = 'Hadir' THEN 1 ELSE 0 END) AS hadir, SUM(CASE WHEN a.status_kehadiran = 'Sakit' THEN 1 ELSE 0 END) AS sakit,
                   SUM(CASE WHEN a.status_kehadiran = 'Izin' THEN 1 ELSE 0 END) AS izin, SUM(CASE WHEN a.status_kehadiran = 'Alpa' THEN 1 ELSE 0 END) AS alpa
                   FROM ekskul_kegiatan k LEFT JOIN guru g ON g.nip = k.nip LEFT JOIN ekskul_absensi a ON a.kegiatan_id = k.kegiatan_id
                   WHERE CAST(k.ekskul_id AS VARCHAR) = ? GROUP BY k.kegiatan_id, k.tanggal, k.jam_mulai, k.jam_selesai, k.materi, k.nama_kelompok, g.nama_lengkap
                   ORDER BY k.tanggal DESC, k.jam_mulai DESC""", call.param("ekskul_id"))
            call.ok("data" to JSONArray(rows.map { r ->
                obj("kegiatan_id" to r.str("kegiatan_id"), "tanggal_format" to fmt((r["tanggal"] as java.sql.Date).toLocalDate(), "dd MMM yyyy"),
                    "jam_mulai" to jam(r["jam_mulai"]), "jam_selesai" to jam(r["jam_selesai"]), "materi" to r.str("materi"),
                    "nama_kelompok" to r.str("nama_kelompok").ifEmpty { "-" }, "nama_guru" to r.str("nama_guru"),
                    "hadir" to r.str("hadir"), "sakit" to r.str("sakit"), "izin" to r.str("izin"), "alpa" to r.str("alpa"))
            }))
        }
        "get_absensi_detail" -> {
            val rows = query(
                """SELECT s.nama_lengkap, k.nama_kelas, a.status_kehadiran FROM ekskul_absensi a JOIN siswa s ON s.nisn = a.nisn
                   LEFT JOIN kelas k ON k.kelas_id = s.kelas_id WHERE CAST(a.kegiatan_id AS VARCHAR) = ? ORDER BY s.nama_lengkap""", call.param("kegiatan_id"))
            if (rows.isEmpty()) call.fail("Belum ada data absensi") else call.ok("data" to rows.toJson())
        }
        else -> call.fail("Mode tidak dikenal")
    }
}

private fun piketKepsek(call: Call) {
    val d = date(call.param("date"))
    val rows = query(
        """SELECT g.nama_lengkap AS nama_guru, a.jam_masuk, a.jam_pulang FROM jadwal_piket p JOIN guru g ON g.nip = p.nip
           LEFT JOIN absen_guru a ON a.nip = p.nip AND a.tanggal = ? WHERE p.hari = ? ORDER BY g.nama_lengkap""", d, hari(d))
    call.json(obj("status" to "success", "hari_display" to hari(d), "date_display" to fmt(d, "dd MMMM yyyy"),
        "message" to if (rows.isEmpty()) "Tidak ada jadwal piket pada hari ${hari(d)}." else "",
        "data" to JSONArray(rows.map { obj("nama_guru" to it.str("nama_guru"), "jam_masuk" to jam(it["jam_masuk"]), "jam_pulang" to jam(it["jam_pulang"])) })))
}

/** Where the teacher screens store check-in selfies and journal photos (served back by the server). */
private const val ABSEN_FOTO = "assets/foto_absen_guru"
private const val JURNAL_FOTO = "assets/jurnal"
