package com.pelderex.stub

import org.json.JSONArray
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The parent's screens: their children (DashboardOrtu) and each child's attendance, points, lessons and grades. */
val ortuRoutes: Map<String, Handler> = mapOf(
    "api/ortu/api_anak_ortu.php" to ::anakOrtu,
    "api/ortu/api_riwayat_absen_ortu.php" to ::riwayatAbsen,
    "api/ortu/api_poin_siswa_ortu.php" to ::poinSiswa,
    "api/ortu/api_absensi_mapel_ortu.php" to ::absensiMapel,
    "api/ortu/api_nilai_siswa.php" to ::nilaiSiswa,
)

private fun tgl(d: Any?, pattern: String) = LocalDate.parse(d.toString()).format(DateTimeFormatter.ofPattern(pattern, ID))
private fun semesterAktif() = queryOne("SELECT * FROM tahun_ajaran WHERE is_aktif = 1")

/** A student that the school has linked to a parent (ortu_siswa), with the class name; null otherwise. */
private fun anak(nisn: String) = queryOne(
    "SELECT s.*, k.nama_kelas FROM siswa s JOIN kelas k ON k.kelas_id = s.kelas_id " +
        "WHERE s.nisn = ? AND EXISTS (SELECT 1 FROM ortu_siswa o WHERE o.nisn = s.nisn)", nisn)

private fun anakOrtu(call: Call) {
    val user = queryOne("SELECT * FROM users WHERE username = ? AND role_id = 6", call.param("username"))
        ?: return call.fail("Data orang tua tidak ditemukan")
    val rows = query(
        "SELECT s.nisn, s.nama_lengkap, s.foto, k.nama_kelas FROM ortu_siswa o JOIN siswa s ON s.nisn = o.nisn " +
            "JOIN kelas k ON k.kelas_id = s.kelas_id WHERE CAST(o.ortu_id AS VARCHAR) = ? ORDER BY k.tingkat, s.nama_lengkap",
        user.str("profile_ref"))
    val data = JSONArray()
    rows.forEach {
        data.put(obj("nisn" to it.str("nisn"), "nama" to it.str("nama_lengkap"), "kelas" to it.str("nama_kelas"),
            "foto_url" to "https://sekolah.example/assets/user_photos/${it.str("foto")}"))
    }
    call.ok("nama_ortu" to user.str("nama"), "data" to data)
}

private fun riwayatAbsen(call: Call) {
    val nisn = call.param("nisn")
    anak(nisn) ?: return call.fail("Data siswa tidak ditemukan")
    val warna = mapOf("Tepat Waktu" to "#2E7D32", "Terlambat" to "#F57C00", "Pulang Cepat" to "#F57C00", "Bolos" to "#D32F2F")
    val data = JSONArray()
    query("SELECT * FROM absensi_siswa WHERE nisn = ? ORDER BY tanggal DESC", nisn).forEach { r ->
        val hadir = r.str("status") == "H"
        val manual = mapOf("S" to "Sakit", "I" to "Izin", "A" to "Alpa")[r.str("status")] ?: ""
        data.put(obj(
            "tgl_display" to tgl(r["tanggal"], "EEEE, d MMMM yyyy"),
            // a day without a scan (sakit, izin, alpa) is shown as a manual entry with its note
            "tipe_absensi" to if (hadir) r.str("tipe_absensi") else "MANUAL",
            "status_manual" to manual,
            "ket_manual" to r.str("keterangan").ifEmpty { "-" },
            "jam_masuk" to jam(r["jam_masuk"]), "status_masuk" to r.str("status_masuk"),
            "color_masuk" to (warna[r.str("status_masuk")] ?: "#999999"),
            "jam_pulang" to jam(r["jam_pulang"]), "status_pulang" to r.str("status_pulang"),
            "color_pulang" to (warna[r.str("status_pulang")] ?: "#999999"),
        ))
    }
    call.ok("data" to data)
}

private fun poinSiswa(call: Call) {
    val nisn = call.param("nisn")
    anak(nisn) ?: return call.fail("Data siswa tidak ditemukan")
    val ta = semesterAktif() ?: return call.fail("Semester aktif belum diatur")
    val pelanggaran = query(
        "SELECT p.tanggal, p.jam, p.keterangan, m.nama_pelanggaran, m.kategori, m.poin, COALESCE(g.nama_lengkap, '-') AS guru " +
            "FROM pelanggaran_siswa p JOIN master_pelanggaran m ON m.jenis_id = p.jenis_id " +
            "LEFT JOIN guru g ON g.nip = p.nip_pencatat WHERE p.nisn = ? AND p.tahun_id = ?", nisn, ta["tahun_id"])
    val tindak = query(
        "SELECT t.tanggal, t.created_at, t.hasil_konseling, m.nama_tindakan, COALESCE(g.nama_lengkap, '-') AS guru " +
            "FROM tindak_lanjut t JOIN master_tindakan m ON m.tindak_id = t.tindak_id " +
            "LEFT JOIN guru g ON g.nip = t.nip_pencatat WHERE t.nisn = ? AND t.tahun_id = ?", nisn, ta["tahun_id"])
    val rows = pelanggaran.map { p ->
        "${p.str("tanggal")} ${p.str("jam")}" to obj("tanggal" to tgl(p["tanggal"], "dd MMM yyyy"), "jam" to jam(p["jam"]),
            "judul" to "${p.str("nama_pelanggaran")} (+${p.int("poin")} poin)", "tingkat" to p.str("kategori"),
            "deskripsi" to p.str("keterangan").ifEmpty { "-" }, "pencatat" to p.str("guru"), "tipe" to "pelanggaran")
    } + tindak.map { t ->
        val jamCatat = t.str("created_at").substringAfter(' ').take(5)
        "${t.str("tanggal")} $jamCatat" to obj("tanggal" to tgl(t["tanggal"], "dd MMM yyyy"), "jam" to jamCatat,
            "judul" to t.str("nama_tindakan"), "tingkat" to "Tindak Lanjut",
            "deskripsi" to t.str("hasil_konseling").ifEmpty { "-" }, "pencatat" to t.str("guru"), "tipe" to "tindak_lanjut")
    }
    call.ok(
        "semester_info" to "Semester ${ta.str("semester")} ${ta.str("tahun")}",
        "total_poin" to pelanggaran.sumOf { it.int("poin") }.toString(),
        "data" to JSONArray(rows.sortedByDescending { it.first }.map { it.second }),
    )
}

private fun absensiMapel(call: Call) {
    val nisn = call.param("nisn")
    val siswa = anak(nisn) ?: return call.fail("Data siswa tidak ditemukan")
    val tanggal = try { LocalDate.parse(call.param("tanggal")) } catch (e: Exception) { return call.fail("Tanggal tidak valid") }
    // the active semester's timetable of the child's class, on dates inside that semester
    val rows = query(
        "SELECT j.jam_mulai, j.jam_selesai, m.nama_mapel, g.nama_lengkap, a.status FROM jadwal j " +
            "JOIN tahun_ajaran t ON t.tahun_id = j.tahun_id AND t.is_aktif = 1 AND ? BETWEEN t.tanggal_mulai AND t.tanggal_selesai " +
            "JOIN mapel m ON m.mapel_id = j.mapel_id JOIN guru g ON g.nip = j.nip " +
            "LEFT JOIN absensi_mapel a ON a.jadwal_id = j.jadwal_id AND a.tanggal = ? AND a.nisn = ? " +
            "WHERE j.kelas_id = ? AND j.hari = ? ORDER BY j.jam_mulai",
        tanggal, tanggal, nisn, siswa["kelas_id"], hari(tanggal))
    val data = JSONArray()
    rows.forEach {
        data.put(obj("jam_mulai" to jam(it["jam_mulai"]), "jam_selesai" to jam(it["jam_selesai"]), "mapel" to it.str("nama_mapel"),
            "guru" to it.str("nama_lengkap"), "status_kehadiran" to it.str("status").ifEmpty { "Belum Diabsen" }))
    }
    call.ok("data" to data)
}

private fun nilaiSiswa(call: Call) {
    val nisn = call.param("nisn")
    anak(nisn) ?: return call.fail("Data siswa tidak ditemukan")
    val ta = semesterAktif() ?: return call.fail("Semester aktif belum diatur")
    val rows = query(
        "SELECT m.mapel_id, m.nama_mapel, p.kkm, p.jenis_nilai, n.nilai FROM nilai_siswa n " +
            "JOIN penilaian p ON p.penilaian_id = n.penilaian_id JOIN mapel m ON m.mapel_id = p.mapel_id " +
            "WHERE n.nisn = ? AND p.tahun_id = ? ORDER BY m.mapel_id, p.tanggal, p.penilaian_id", nisn, ta["tahun_id"])
    val data = JSONArray()
    rows.groupBy { it.int("mapel_id") }.values.forEach { g ->
        val detail = JSONArray()
        g.forEach { detail.put(obj("jenis" to it.str("jenis_nilai"), "nilai" to it.str("nilai").ifEmpty { "-" })) }
        data.put(obj("nama_mapel" to g[0].str("nama_mapel"), "kkm" to g.last().str("kkm"), "detail_nilai" to detail))
    }
    call.ok("semester_info" to "Semester ${ta.str("semester")} ${ta.str("tahun")}", "data" to data)
}
