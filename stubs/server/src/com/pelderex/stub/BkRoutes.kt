package com.pelderex.stub

import java.time.LocalDate

/** The guru BK's own screens: violation statistics (StatistikPelanggaranActivity) and all students' violations (SemuaPelanggaranActivity). */
val bkRoutes: Map<String, Handler> = mapOf(
    "api/guru/api_statistik_pelanggaran.php" to ::statistik,
    "api/guru/api_semua_pelanggaran.php" to ::semuaPelanggaran,
)

private val KATEGORI = listOf("Ringan", "Sedang", "Berat", "Luar Biasa")

/** Counts per severity and the most frequent violations of a period; the screen posts "filter=Hari Ini" raw. */
private fun statistik(call: Call) {
    if (call.param("mode") != "get_statistik") return call.fail("Mode tidak dikenal")
    val today = Stub.today()
    val (dari, sampai) = when (call.param("filter").ifEmpty { "Semua" }) {
        "Semua" -> LocalDate.of(1900, 1, 1) to LocalDate.of(9999, 12, 31)
        "Hari Ini" -> today to today
        "Minggu Ini" -> today.minusDays(today.dayOfWeek.value - 1L) to today // since Monday
        "Bulan Ini" -> today.withDayOfMonth(1) to today
        else -> return call.fail("Filter tidak dikenal")
    }
    val from = "FROM pelanggaran_siswa p JOIN master_pelanggaran m ON m.jenis_id = p.jenis_id WHERE p.tanggal BETWEEN ? AND ?"
    val perKategori = query("SELECT m.kategori, COUNT(*) AS n $from GROUP BY m.kategori", dari, sampai)
        .associate { it.str("kategori") to it.int("n") }
    val top = query(
        "SELECT m.nama_pelanggaran, m.kategori, COUNT(*) AS total_kasus $from " +
            "GROUP BY m.jenis_id, m.nama_pelanggaran, m.kategori ORDER BY total_kasus DESC, m.nama_pelanggaran LIMIT 10",
        dari, sampai,
    )
    val summary = obj(*KATEGORI.map { it.lowercase().replace(' ', '_') to (perKategori[it] ?: 0) }.toTypedArray())
    call.ok("data" to obj("summary" to summary, "top_pelanggaran" to top.toJson()))
}

/** Every student with violations in the active school year, counts per severity; keyword (name/NISN) and kategori narrow it. */
private fun semuaPelanggaran(call: Call) {
    if (call.param("mode") != "get_semua_pelanggaran") return call.fail("Mode tidak dikenal")
    val tahun = queryOne("SELECT * FROM tahun_ajaran WHERE is_aktif = 1 ORDER BY tahun_id DESC LIMIT 1")
        ?: return call.fail("Tahun ajaran aktif belum diatur")
    val kategori = call.param("kategori").takeIf { it in KATEGORI } ?: ""
    val cari = "%" + call.param("keyword").lowercase() + "%"
    val rows = query(
        "SELECT s.nisn, s.nama_lengkap, SUM(CASE WHEN m.kategori = 'Ringan' THEN 1 ELSE 0 END) AS ringan, " +
            "SUM(CASE WHEN m.kategori = 'Sedang' THEN 1 ELSE 0 END) AS sedang, SUM(CASE WHEN m.kategori = 'Berat' THEN 1 ELSE 0 END) AS berat, " +
            "SUM(CASE WHEN m.kategori = 'Luar Biasa' THEN 1 ELSE 0 END) AS luar_biasa " +
            "FROM pelanggaran_siswa p JOIN siswa s ON s.nisn = p.nisn JOIN master_pelanggaran m ON m.jenis_id = p.jenis_id " +
            "WHERE p.tahun_id = ? AND (LOWER(s.nama_lengkap) LIKE ? OR s.nisn LIKE ?) " +
            "GROUP BY s.nisn, s.nama_lengkap " +
            "HAVING ? = '' OR SUM(CASE WHEN m.kategori = ? THEN 1 ELSE 0 END) > 0 " +
            "ORDER BY SUM(m.poin) DESC, s.nama_lengkap",
        tahun.int("tahun_id"), cari, cari, kategori, kategori,
    )
    call.ok(
        "tahun_id" to tahun.int("tahun_id"),
        "tahun_ajaran" to "${tahun.str("tahun")} ${tahun.str("semester")}",
        "data" to rows.toJson(),
    )
}
