/*
 * Answers each student-screen path from the seeded in-memory tables, so every reply, photo URL and
 * attachment link is built here from that data; the URLs it returns always use the fixed host
 * sekolah.example, whatever host the request came to.
 */
package com.pelderex.stub

import com.lowagie.text.Document
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfWriter
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The student's screens (role 5): each answer for the student whose NISN the app sends as nisn. */
val siswaRoutes: Map<String, Handler> = mapOf(
    "api/siswa/api_dashboard_siswa.php" to siswaHandler("get_dashboard", ::dashboard),
    "api/siswa/api_riwayat_pelanggaran_siswa.php" to siswaHandler("get_riwayat", ::riwayatPelanggaran),
    "api/siswa/api_riwayat_absen_siswa.php" to siswaHandler("get_absen", ::riwayatAbsen),
    "api/siswa/api_jadwal_siswa.php" to siswaHandler("get_jadwal", ::jadwal),
    "api/siswa/api_nilai_siswa.php" to siswaHandler("get_nilai", ::nilai),
    "api/siswa/api_absensi_siswa_mapel.php" to siswaHandler("get_absen_mapel", ::absenMapel),
    "api/siswa/api_profil_siswa.php" to siswaHandler("get_profil", ::profil),
    "api/siswa/api_tata_tertib_siswa.php" to { call ->
        if (call.param("mode") != "get_rules") return@to call.fail("Mode tidak dikenal")
        val rows = query("SELECT deskripsi, label, tipe FROM tata_tertib ORDER BY tipe, urutan, id")
        val t = tahunAktif()
        call.ok("periode" to "Tahun Ajaran ${t.str("tahun")} - Semester ${t.str("semester")}", "data" to rows.toJson())
    },
    "api/siswa/api_pengumuman.php" to ::pengumuman,
    "api/siswa/api_ganti_password.php" to ::gantiPassword,
)

private const val FOTO_URL = "https://sekolah.example/assets/user_photos/"
private fun tgl(d: Any?, pattern: String = "dd MMM yyyy") =
    ((d as? java.sql.Date)?.toLocalDate() ?: d as? LocalDate)?.format(DateTimeFormatter.ofPattern(pattern, ID)) ?: "-"

private fun periode(t: Map<String, Any?>) = "Semester ${t.str("semester")} ${t.str("tahun")}"

/** Checks the mode and finds the student (with class name and account photo) before [body] answers. */
private fun siswaHandler(mode: String, body: (Call, Map<String, Any?>) -> Unit): Handler = { call ->
    val s = queryOne(
        "SELECT s.*, k.nama_kelas, u.foto AS foto_akun FROM siswa s LEFT JOIN kelas k ON k.kelas_id = s.kelas_id " +
            "LEFT JOIN users u ON u.username = s.nisn WHERE s.nisn = ?", call.param("nisn"))
    when {
        call.param("mode") != mode -> call.fail("Mode tidak dikenal")
        s == null -> call.fail("Data siswa tidak ditemukan")
        else -> body(call, s)
    }
}

private fun fotoUrl(s: Map<String, Any?>) = FOTO_URL + s.str("foto_akun").ifEmpty { s.str("foto") }

private fun dashboard(call: Call, s: Map<String, Any?>) {
    val t = tahunAktif()
    val nisn = s.str("nisn")
    val p = query(
        "SELECT LOWER(m.kategori) AS k, COUNT(*) AS n FROM pelanggaran_siswa p JOIN master_pelanggaran m ON m.jenis_id = p.jenis_id " +
            "WHERE p.nisn = ? AND p.tahun_id = ? GROUP BY LOWER(m.kategori)", nisn, t["tahun_id"]).associate { it.str("k") to it.int("n") }
    val h = queryOne(
        "SELECT SUM(CASE WHEN status = 'H' THEN 1 ELSE 0 END) AS hadir, SUM(CASE WHEN status_masuk = 'Terlambat' THEN 1 ELSE 0 END) AS telat, " +
            "SUM(CASE WHEN status = 'I' THEN 1 ELSE 0 END) AS izin, SUM(CASE WHEN status = 'S' THEN 1 ELSE 0 END) AS sakit, " +
            "SUM(CASE WHEN status = 'A' THEN 1 ELSE 0 END) AS alpa, SUM(CASE WHEN status_pulang = 'Bolos' THEN 1 ELSE 0 END) AS bolos, " +
            "SUM(CASE WHEN status_pulang = 'Pulang Cepat' THEN 1 ELSE 0 END) AS pulang_cepat " +
            "FROM absensi_siswa WHERE nisn = ? AND tanggal BETWEEN ? AND ?", nisn, t["tanggal_mulai"], t["tanggal_selesai"])!!
    val notif = queryOne("SELECT COUNT(*) AS n FROM notifikasi WHERE username = ? AND is_read = 0", nisn)!!.int("n")
    call.ok("data" to obj(
        "nama" to s.str("nama_lengkap"), "kelas" to s.str("nama_kelas").ifEmpty { "-" }, "foto_url" to fotoUrl(s),
        "tahun_ajaran" to "${t.str("tahun")} (${t.str("semester")})",
        "pelanggaran" to obj("ringan" to (p["ringan"] ?: 0), "sedang" to (p["sedang"] ?: 0), "berat" to (p["berat"] ?: 0),
            "luar_biasa" to (p["luar biasa"] ?: 0)),
        "kehadiran" to JSONObject(listOf("hadir", "telat", "izin", "sakit", "alpa", "bolos", "pulang_cepat").associateWith { h.int(it) }),
        "has_notification" to (notif > 0),
    ))
}

/** Violations and follow-ups of the active year, newest first; follow-ups are tipe_log "tindakan". */
private fun riwayatPelanggaran(call: Call, s: Map<String, Any?>) {
    val t = tahunAktif()
    val pel = query(
        "SELECT p.tanggal, p.jam AS waktu, m.nama_pelanggaran AS judul, p.keterangan AS ket, m.kategori, m.poin, " +
            "COALESCE(g.nama_lengkap, p.nip_pencatat) AS pencatat FROM pelanggaran_siswa p JOIN master_pelanggaran m ON m.jenis_id = p.jenis_id " +
            "LEFT JOIN guru g ON g.nip = p.nip_pencatat WHERE p.nisn = ? AND p.tahun_id = ?", s["nisn"], t["tahun_id"]
    ).map { it + ("tipe_log" to "pelanggaran") + ("kategori" to "${it.str("kategori")} (${it.int("poin")} Poin)") }
    val tl = query(
        "SELECT t.tanggal, CAST(t.created_at AS TIME) AS waktu, mt.nama_tindakan AS judul, t.hasil_konseling AS ket, mt.kategori, " +
            "m.nama_pelanggaran AS untuk, COALESCE(g.nama_lengkap, t.nip_pencatat) AS pencatat FROM tindak_lanjut t " +
            "JOIN master_tindakan mt ON mt.tindak_id = t.tindak_id LEFT JOIN pelanggaran_siswa p ON p.pelanggaran_id = t.pelanggaran_id " +
            "LEFT JOIN master_pelanggaran m ON m.jenis_id = p.jenis_id LEFT JOIN guru g ON g.nip = t.nip_pencatat " +
            "WHERE t.nisn = ? AND t.tahun_id = ?", s["nisn"], t["tahun_id"]
    ).map { r -> r + ("tipe_log" to "tindakan") + ("ket" to listOf(r.str("untuk").takeIf { it.isNotEmpty() }?.let { "Tindak lanjut: $it" }, r.str("ket").ifEmpty { null }).filterNotNull().joinToString(". ")) }
    val data = JSONArray()
    (pel + tl).sortedWith(compareByDescending<Map<String, Any?>> { it.str("tanggal") }.thenByDescending { it.str("waktu") }).forEach {
        data.put(obj("tgl_display" to tgl(it["tanggal"]), "judul" to it.str("judul"), "desc" to it.str("ket").ifEmpty { "-" },
            "kategori" to it.str("kategori"), "pencatat" to it.str("pencatat").ifEmpty { "-" }, "tipe_log" to it["tipe_log"]))
    }
    call.ok("periode" to periode(t), "data" to data)
}

private fun warna(status: String) = when (status) {
    "Tepat Waktu" -> "#4CAF50"; "Terlambat", "Pulang Cepat" -> "#FF9800"; "Bolos", "Alpa" -> "#E53935"; else -> "#999999"
}

private fun riwayatAbsen(call: Call, s: Map<String, Any?>) {
    val t = tahunAktif()
    val rows = query("SELECT * FROM absensi_siswa WHERE nisn = ? AND tanggal BETWEEN ? AND ? ORDER BY tanggal DESC",
        s["nisn"], t["tanggal_mulai"], t["tanggal_selesai"])
    val data = JSONArray()
    rows.forEach { r ->
        val kata = mapOf("H" to "Hadir", "S" to "Sakit", "I" to "Izin", "A" to "Alpa")[r.str("status")] ?: r.str("status")
        val masuk = if (r.str("status") == "A") "Alpa" else r.str("status_masuk")
        data.put(obj("tgl_display" to r.str("tanggal"), "tipe_absensi" to r.str("tipe_absensi"),
            "status_manual" to kata, "ket_manual" to r.str("keterangan").ifEmpty { "-" },
            "jam_masuk" to jam(r["jam_masuk"]), "status_masuk" to masuk, "color_masuk" to warna(masuk),
            "jam_pulang" to jam(r["jam_pulang"]), "status_pulang" to r.str("status_pulang"), "color_pulang" to warna(r.str("status_pulang"))))
    }
    call.ok("periode" to periode(t), "data" to data)
}

/** The class's lessons (active year), for one day or all. */
private fun pelajaran(s: Map<String, Any?>, hari: String? = null) = query(
    "SELECT j.jadwal_id, j.hari, j.jam_mulai, j.jam_selesai, j.ruang, j.mapel_id, m.nama_mapel, g.nama_lengkap AS guru FROM jadwal j " +
        "JOIN mapel m ON m.mapel_id = j.mapel_id JOIN guru g ON g.nip = j.nip WHERE j.kelas_id = ? AND j.tahun_id = ? " +
        (if (hari == null) "" else "AND j.hari = ? ") + "ORDER BY j.jam_mulai, j.jadwal_id", *listOfNotNull(s["kelas_id"], tahunAktif()["tahun_id"], hari).toTypedArray())

private fun jamPelajaran(r: Map<String, Any?>) = "${jam(r["jam_mulai"]).replace(':', '.')} - ${jam(r["jam_selesai"]).replace(':', '.')}"

private fun jadwal(call: Call, s: Map<String, Any?>) {
    val data = JSONObject()
    listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu").forEach { data.put(it, JSONArray()) }
    pelajaran(s).forEach { r ->
        data.optJSONArray(r.str("hari"))?.put(obj("jam" to jamPelajaran(r), "mapel" to r.str("nama_mapel"), "guru" to r.str("guru"), "ruang" to r.str("ruang").ifEmpty { "-" }))
    }
    call.ok("nama_kelas" to s.str("nama_kelas").ifEmpty { "-" }, "data" to data)
}

/** Every subject the class has (timetable or assessments) with this student's scores, "-" where none is filled. */
private fun nilai(call: Call, s: Map<String, Any?>) {
    val t = tahunAktif()
    val mapel = query(
        "SELECT m.mapel_id, m.nama_mapel, COALESCE((SELECT MIN(g.nama_lengkap) FROM jadwal j JOIN guru g ON g.nip = j.nip WHERE j.kelas_id = ? AND j.tahun_id = ? AND j.mapel_id = m.mapel_id), " +
            "(SELECT MIN(g.nama_lengkap) FROM penilaian p JOIN guru g ON g.nip = p.nip WHERE p.kelas_id = ? AND p.tahun_id = ? AND p.mapel_id = m.mapel_id), '-') AS guru " +
            "FROM mapel m WHERE m.mapel_id IN (SELECT mapel_id FROM jadwal WHERE kelas_id = ? AND tahun_id = ? UNION SELECT mapel_id FROM penilaian WHERE kelas_id = ? AND tahun_id = ?) " +
            "ORDER BY m.mapel_id", *Array(4) { listOf(s["kelas_id"], t["tahun_id"]) }.flatMap { it }.toTypedArray())
    val data = JSONArray()
    mapel.forEach { m ->
        val list = query(
            "SELECT p.jenis_nilai, n.nilai FROM penilaian p LEFT JOIN nilai_siswa n ON n.penilaian_id = p.penilaian_id AND n.nisn = ? " +
                "WHERE p.kelas_id = ? AND p.tahun_id = ? AND p.mapel_id = ? ORDER BY p.tanggal, p.penilaian_id", s["nisn"], s["kelas_id"], t["tahun_id"], m["mapel_id"]
        ).map { obj("judul" to it.str("jenis_nilai"), "nilai" to ((it["nilai"] as? BigDecimal)?.stripTrailingZeros()?.toPlainString() ?: "-")) }
        data.put(obj("nama_mapel" to m.str("nama_mapel"), "guru" to m.str("guru"), "nilai_list" to JSONArray(list)))
    }
    call.ok("periode" to periode(t), "data" to data)
}

private fun absenMapel(call: Call, s: Map<String, Any?>) {
    val tanggal = try { LocalDate.parse(call.param("tanggal")) } catch (e: Exception) { return call.fail("Tanggal tidak valid") }
    val data = JSONArray()
    // the active semester's timetable, on dates inside that semester
    val dalamSemester = queryOne("SELECT tahun_id FROM tahun_ajaran WHERE is_aktif = 1 AND ? BETWEEN tanggal_mulai AND tanggal_selesai", tanggal) != null
    if (dalamSemester) pelajaran(s, hari(tanggal)).forEach { r ->
        val st = queryOne("SELECT status FROM absensi_mapel WHERE jadwal_id = ? AND tanggal = ? AND nisn = ?", r["jadwal_id"], tanggal, s["nisn"])
        data.put(obj("jam" to jamPelajaran(r), "mapel" to r.str("nama_mapel"), "guru" to r.str("guru"), "status" to (st?.str("status") ?: "Belum Diabsen")))
    }
    call.ok("data" to data)
}

private fun profil(call: Call, s: Map<String, Any?>) {
    call.ok("data" to obj(
        "nama_lengkap" to s.str("nama_lengkap"), "nisn" to s.str("nisn"), "nis" to s.str("nis").ifEmpty { "-" },
        "kelas" to s.str("nama_kelas").ifEmpty { "-" }, "tempat_lahir" to s.str("tempat_lahir").ifEmpty { "-" },
        "tanggal_lahir" to tgl(s["tanggal_lahir"], "d MMMM yyyy"),
        "jenis_kelamin" to if (s.str("jenis_kelamin") == "P") "Perempuan" else "Laki-laki",
        "alamat" to s.str("alamat").ifEmpty { "-" }, "nomor_telepon" to s.str("nomor_telepon").ifEmpty { "-" },
        "email" to s.str("email").ifEmpty { "-" }, "nama_ayah" to s.str("nama_ayah").ifEmpty { "-" },
        "nama_ibu" to s.str("nama_ibu").ifEmpty { "-" }, "foto_url" to fotoUrl(s),
    ))
}

/** Announcements for students, newest first; an attachment is served under assets/pengumuman/. */
private fun pengumuman(call: Call) {
    val data = JSONArray()
    query("SELECT * FROM pengumuman WHERE target IN ('Semua', 'Siswa') ORDER BY tanggal DESC, id DESC").forEach { r ->
        val lampiran = r.str("lampiran").takeIf { it.isNotEmpty() }?.let { lampiranUrl(r, it) } ?: ""
        data.put(obj("id" to r.int("id"), "judul" to r.str("judul"), "isi" to r.str("isi"), "tanggal" to tgl(r["tanggal"], "d MMMM yyyy"),
            "raw_tanggal" to r.str("tanggal"), "lampiran" to lampiran))
    }
    call.json(data)
}

/** The attachment's URL; a PDF attachment not stored yet is rendered from its announcement. */
private fun lampiranUrl(r: Map<String, Any?>, name: String): String {
    val folder = "assets/pengumuman"
    if (name.endsWith(".pdf", true) && listOf(File(Stub.files, "$folder/$name"), File(Stub.home, "files/$folder/$name")).none { it.isFile }) {
        val out = ByteArrayOutputStream()
        Document().also { d -> PdfWriter.getInstance(d, out); d.open()
            d.add(Paragraph(r.str("judul"))); d.add(Paragraph(tgl(r["tanggal"], "d MMMM yyyy"))); d.add(Paragraph(r.str("isi"))); d.close() }
        storeFile(folder, name, out.toByteArray())
    }
    return "https://sekolah.example/$folder/$name"
}

private fun gantiPassword(call: Call) {
    val user = queryOne("SELECT * FROM users WHERE username = ? AND role_id = 5", call.param("nisn"))
        ?: return call.fail("Akun siswa tidak ditemukan")
    val baru = call.param("new_password")
    when {
        user.str("password") != call.param("old_password") -> call.fail("Password lama salah")
        baru.isEmpty() -> call.fail("Password baru tidak boleh kosong")
        else -> {
            update("UPDATE users SET password = ? WHERE user_id = ?", baru, user.int("user_id"))
            call.ok("message" to "Password berhasil diubah")
        }
    }
}
