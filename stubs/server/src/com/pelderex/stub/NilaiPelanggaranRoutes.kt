/*
 * Serves teachers' endpoints for grades, violations, follow-ups and attendance recaps, with shared
 * helpers at the top that resolve the school year, the teacher, the homeroom class and a class's
 * active students. Writes go through a fixed order: catatan checks the teacher, the student and a
 * date that is not in the future, then the row is inserted and, for violations, notifications and
 * an activity log follow. Grades are upserted per penilaian_id and nisn with MERGE. JSON endpoints
 * reject a request with call.fail. PDF endpoints build an OpenPDF A4 document in memory with
 * laporanPdf and answer errors as plain text with an HTTP status.
 */
package com.pelderex.stub

import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.Font
import com.lowagie.text.PageSize
import com.lowagie.text.Paragraph
import com.lowagie.text.Phrase
import com.lowagie.text.pdf.PdfPCell
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfWriter
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Teachers' grades, violations, follow-ups and class reports (guru, wali kelas, guru BK). */
val nilaiPelanggaranRoutes: Map<String, Handler> = mapOf(
    "api/guru/api_input_nilai.php" to ::inputNilai,
    "api/guru/api_export_nilai.php" to ::exportNilai,
    "api/guru/api_pelanggaran_siswa.php" to ::pelanggaranSiswa,
    "api/guru/api_tindak_lanjut.php" to ::tindakLanjut,
    "api/guru/api_daftar_pelanggaran_kelas.php" to ::daftarPelanggaranKelas,
    "api/guru/api_detail_pelanggaran_siswa.php" to ::detailPelanggaran,
    "api/guru/api_generate_detail_pelanggaran_pdf.php" to ::detailPelanggaranPdf,
    "api/guru/api_rekap_absen_wali.php" to ::rekapAbsenWali,
    "api/guru/api_cetak_rekap_absen_android.php" to ::cetakRekapAbsenWali,
    "api/guru/get_jadwal_mengajar.php" to ::jadwalMengajar,
    "api/guru/get_data_rekap_kelas.php" to ::dataRekapKelas,
    "api/guru/api_cetak_rekap_absen_mapel.php" to ::cetakRekapMapel,
)

// ------------------------------------------------------------------ shared

private val tglPanjang = DateTimeFormatter.ofPattern("d MMMM yyyy", ID)
private fun tglId(d: Any?) = runCatching { LocalDate.parse(d.toString()).format(tglPanjang) }.getOrDefault(d?.toString() ?: "-")
private fun date(s: String): LocalDate? = runCatching { LocalDate.parse(s) }.getOrNull()
/** tahun_id 0 (or none) is the active school year. */
private fun tahunOf(id: String) =
    if (id.isEmpty() || id == "0") tahunAktif() else queryOne("SELECT * FROM tahun_ajaran WHERE tahun_id = ?", id.toIntOrNull() ?: -1)
private fun tahunLabel(t: Map<String, Any?>) = "${t.str("tahun")} ${t.str("semester")}"
private fun guru(nip: String) = queryOne("SELECT * FROM guru WHERE nip = ?", nip)
private fun kelasWali(nip: String) = queryOne("SELECT * FROM kelas WHERE wali_nip = ? ORDER BY kelas_id LIMIT 1", nip)
private fun siswaKelas(kelasId: Any?) =
    query("SELECT nisn, nama_lengkap FROM siswa WHERE kelas_id = ? AND status_akun = 'Aktif' ORDER BY nama_lengkap", kelasId)
private fun angka(v: Any?) = (v as? BigDecimal)?.stripTrailingZeros()?.toPlainString() ?: v?.toString() ?: ""
private fun Call.pdf(bytes: ByteArray) = send(200, "application/pdf", bytes)
private fun Call.gagal(code: Int, pesan: String) = send(code, "text/plain; charset=utf-8", pesan.toByteArray())

/** A table of a PDF report: its heading, column titles and widths, and rows. */
private class Tabel(val judul: String, val kolom: List<String>, val lebar: FloatArray, val baris: List<List<String>>)

/** A report PDF (OpenPDF): the school's name, a title, info lines, tables, closing lines. */
private fun laporanPdf(judul: String, info: List<String>, tabel: List<Tabel>, penutup: List<String> = emptyList()): ByteArray {
    val out = ByteArrayOutputStream()
    val doc = Document(PageSize.A4, 36f, 36f, 36f, 36f)
    PdfWriter.getInstance(doc, out)
    doc.open()
    val tebal = Font(Font.HELVETICA, 9f, Font.BOLD); val biasa = Font(Font.HELVETICA, 9f)
    val sekolah = queryOne("SELECT nama_sekolah, alamat FROM profil_sekolah ORDER BY id LIMIT 1")
    doc.add(Paragraph(sekolah?.str("nama_sekolah") ?: "", Font(Font.HELVETICA, 14f, Font.BOLD)).apply { alignment = Element.ALIGN_CENTER })
    doc.add(Paragraph(sekolah?.str("alamat") ?: "", biasa).apply { alignment = Element.ALIGN_CENTER })
    doc.add(Paragraph(judul, Font(Font.HELVETICA, 12f, Font.BOLD)).apply { alignment = Element.ALIGN_CENTER; spacingBefore = 10f; spacingAfter = 8f })
    info.forEach { doc.add(Paragraph(it, Font(Font.HELVETICA, 10f))) }
    tabel.forEach { t ->
        doc.add(Paragraph(t.judul, Font(Font.HELVETICA, 10f, Font.BOLD)).apply { spacingBefore = 10f; spacingAfter = 4f })
        val p = PdfPTable(t.lebar).apply { widthPercentage = 100f; headerRows = 1 }
        t.kolom.forEach { p.addCell(PdfPCell(Phrase(it, tebal)).apply { backgroundColor = Color(225, 225, 225) }) }
        if (t.baris.isEmpty()) p.addCell(PdfPCell(Phrase("Tidak ada data", biasa)).apply { colspan = t.kolom.size })
        t.baris.forEach { r -> r.forEach { p.addCell(Phrase(it, biasa)) } }
        doc.add(p)
    }
    penutup.forEach { doc.add(Paragraph(it, Font(Font.HELVETICA, 9f)).apply { spacingBefore = 4f }) }
    doc.add(Paragraph("Dicetak: ${Stub.today().format(tglPanjang)} ${Stub.time().toString().take(5)}", Font(Font.HELVETICA, 8f, Font.ITALIC)).apply { spacingBefore = 12f })
    doc.close()
    return out.toByteArray()
}

/** get_kelas and get_siswa, as InputPelanggaran and TindakLanjut ask them; false for another mode. */
private fun kelasAtauSiswa(call: Call): Boolean {
    when (call.param("mode")) {
        "get_kelas" -> call.ok("data" to query("SELECT kelas_id, nama_kelas FROM kelas ORDER BY kelas_id").toJson())
        "get_siswa" -> {
            val kelas = call.param("kelas_id"); val cari = call.param("search")
            val rows = query(
                "SELECT s.nisn, CONCAT(s.nama_lengkap, ' (', k.nama_kelas, ')') AS display_name FROM siswa s " +
                    "JOIN kelas k ON k.kelas_id = s.kelas_id WHERE s.status_akun = 'Aktif' " +
                    "AND (? = '' OR CAST(s.kelas_id AS VARCHAR) = ?) AND (? = '' OR LOWER(s.nama_lengkap) LIKE ? OR s.nisn LIKE ?) " +
                    "ORDER BY k.kelas_id, s.nama_lengkap",
                kelas, kelas, cari, "%${cari.lowercase()}%", "$cari%",
            )
            if (rows.isEmpty()) call.fail("Siswa tidak ditemukan") else call.ok("data" to rows.toJson())
        }
        else -> return false
    }
    return true
}

/** Master rows grouped by category: [{kategori, items:[{id, nama}]}]. */
private fun kelompok(rows: List<Map<String, Any?>>, id: String, nama: (Map<String, Any?>) -> String) = JSONArray().also { a ->
    rows.groupBy { it.str("kategori") }.forEach { (k, items) ->
        a.put(obj("kategori" to k, "items" to JSONArray(items.map { obj("id" to it.str(id), "nama" to nama(it)) })))
    }
}

/** The recording teacher, student and date of a violation or follow-up, or the reason they are refused. */
private fun catatan(call: Call): Triple<Map<String, Any?>, Map<String, Any?>, LocalDate>? {
    val g = guru(call.param("nip")) ?: return null.also { call.fail("Sesi guru tidak valid, silakan login ulang") }
    val s = queryOne("SELECT * FROM siswa WHERE nisn = ?", call.param("nisn")) ?: return null.also { call.fail("Siswa tidak ditemukan") }
    val tgl = date(call.param("tanggal")) ?: return null.also { call.fail("Format tanggal tidak valid (yyyy-MM-dd)") }
    if (tgl.isAfter(Stub.today())) return null.also { call.fail("Tanggal tidak boleh melebihi hari ini") }
    return Triple(g, s, tgl)
}

/** The school year a date falls in (else the active one). */
private fun tahunTanggal(tgl: LocalDate) =
    (queryOne("SELECT tahun_id FROM tahun_ajaran WHERE ? BETWEEN tanggal_mulai AND tanggal_selesai ORDER BY is_aktif DESC LIMIT 1", tgl)
        ?: tahunAktif()).int("tahun_id")

private fun log(g: Map<String, Any?>, aktivitas: String, deskripsi: String) = update(
    "INSERT INTO log_aktivitas (waktu, username, nama_user, role_id, aktivitas, deskripsi) " +
        "SELECT ?, u.username, u.nama, u.role_id, ?, ? FROM users u WHERE u.username = ?",
    Stub.now(), aktivitas, deskripsi, g.str("nip"),
)

// ------------------------------------------------------------------ grades

private fun mengajar(nip: String, mapel: String, kelas: String) = queryOne(
    "SELECT 1 FROM jadwal WHERE nip = ? AND CAST(mapel_id AS VARCHAR) = ? AND CAST(kelas_id AS VARCHAR) = ? LIMIT 1", nip, mapel, kelas,
) != null

private fun penilaian(tahun: String, mapel: String, kelas: String, jenis: String) = queryOne(
    "SELECT p.*, m.nama_mapel, k.nama_kelas, g.nama_lengkap AS nama_guru FROM penilaian p JOIN mapel m ON m.mapel_id = p.mapel_id " +
        "JOIN kelas k ON k.kelas_id = p.kelas_id LEFT JOIN guru g ON g.nip = p.nip " +
        "WHERE CAST(p.tahun_id AS VARCHAR) = ? AND CAST(p.mapel_id AS VARCHAR) = ? AND CAST(p.kelas_id AS VARCHAR) = ? AND p.jenis_nilai = ?",
    tahun, mapel, kelas, jenis,
)

private fun inputNilai(call: Call) {
    val nip = call.param("nip")
    val tahun = call.param("tahun_id"); val mapel = call.param("mapel_id"); val kelas = call.param("kelas_id")
    val jenis = call.param("jenis_nilai")
    when (call.param("mode")) {
        "get_filters" -> {
            guru(nip) ?: return call.fail("Data guru tidak ditemukan")
            val th = query("SELECT tahun_id, CONCAT(tahun, ' ', semester) AS display, is_aktif FROM tahun_ajaran ORDER BY tahun_id DESC")
            val jadwal = query(
                "SELECT DISTINCT j.mapel_id, m.nama_mapel, j.kelas_id, k.nama_kelas FROM jadwal j JOIN mapel m ON m.mapel_id = j.mapel_id " +
                    "JOIN kelas k ON k.kelas_id = j.kelas_id WHERE j.nip = ? ORDER BY m.nama_mapel, k.nama_kelas", nip,
            )
            call.ok("data" to obj("tahun" to th.toJson(), "jadwal" to jadwal.toJson()))
        }
        "get_riwayat_jenis" -> call.ok("data" to JSONArray(query(
            "SELECT jenis_nilai FROM penilaian WHERE CAST(tahun_id AS VARCHAR) = ? AND CAST(mapel_id AS VARCHAR) = ? " +
                "AND CAST(kelas_id AS VARCHAR) = ? ORDER BY tanggal, penilaian_id", tahun, mapel, kelas,
        ).map { it.str("jenis_nilai") }))
        "get_siswa" -> {
            if (jenis.isEmpty()) return call.fail("Judul nilai wajib diisi")
            if (!mengajar(nip, mapel, kelas)) return call.fail("Anda tidak mengajar mapel ini di kelas tersebut")
            val p = penilaian(tahun, mapel, kelas, jenis)
            val rows = query(
                "SELECT s.nisn, s.nama_lengkap, n.nilai FROM siswa s LEFT JOIN nilai_siswa n ON n.nisn = s.nisn AND n.penilaian_id = ? " +
                    "WHERE s.kelas_id = ? AND s.status_akun = 'Aktif' ORDER BY s.nama_lengkap", p?.int("penilaian_id") ?: -1, kelas.toIntOrNull() ?: -1,
            )
            if (rows.isEmpty()) return call.fail("Tidak ada siswa di kelas ini")
            call.ok(
                "data" to JSONArray(rows.map { obj("nisn" to it.str("nisn"), "nama_lengkap" to it.str("nama_lengkap"), "nilai" to angka(it["nilai"])) }),
                "keterangan_global" to (p?.str("keterangan_global") ?: ""),
            )
        }
        "submit_nilai" -> {
            if (jenis.isEmpty()) return call.fail("Judul nilai wajib diisi")
            if (!mengajar(nip, mapel, kelas)) return call.fail("Anda tidak mengajar mapel ini di kelas tersebut")
            val data = runCatching { JSONArray(call.param("data_nilai_json")) }.getOrNull() ?: return call.fail("Data nilai tidak valid")
            val anggota = siswaKelas(kelas.toIntOrNull() ?: -1).associate { it.str("nisn") to it.str("nama_lengkap") }
            val nilai = (0 until data.length()).map { i ->
                val o = data.getJSONObject(i); val nisn = o.optString("nisn"); val teks = o.optString("nilai").trim().replace(',', '.')
                val nama = anggota[nisn] ?: return call.fail("Siswa $nisn bukan anggota kelas ini")
                val v = if (teks.isEmpty()) null else teks.toBigDecimalOrNull()?.takeIf { it >= BigDecimal.ZERO && it <= BigDecimal(100) }
                    ?: return call.fail("Nilai $nama harus angka 0-100")
                nisn to v
            }
            val ada = penilaian(tahun, mapel, kelas, jenis)
            val id = ada?.int("penilaian_id")?.toLong()?.also {
                update("UPDATE penilaian SET keterangan_global = ? WHERE penilaian_id = ?", call.param("keterangan_global"), it)
            } ?: update(
                "INSERT INTO penilaian (tahun_id, mapel_id, kelas_id, nip, jenis_nilai, keterangan_global, kkm, tanggal) " +
                    "VALUES (?, ?, ?, ?, ?, ?, (SELECT kkm FROM mapel WHERE mapel_id = ?), ?)",
                tahun.toIntOrNull(), mapel.toIntOrNull(), kelas.toIntOrNull(), nip, jenis, call.param("keterangan_global"), mapel.toIntOrNull(), Stub.today(),
            )
            nilai.forEach { (nisn, v) -> update("MERGE INTO nilai_siswa (penilaian_id, nisn, nilai) KEY (penilaian_id, nisn) VALUES (?, ?, ?)", id, nisn, v) }
            call.ok("message" to "Nilai '$jenis' berhasil disimpan untuk ${nilai.count { it.second != null }} siswa")
        }
        "delete_jenis_nilai" -> {
            if (!mengajar(nip, mapel, kelas)) return call.fail("Anda tidak mengajar mapel ini di kelas tersebut")
            val p = penilaian(tahun, mapel, kelas, jenis) ?: return call.fail("Judul nilai tidak ditemukan")
            update("DELETE FROM penilaian WHERE penilaian_id = ?", p.int("penilaian_id"))
            call.ok("message" to "Nilai '$jenis' dihapus")
        }
        else -> call.fail("Mode tidak dikenal")
    }
}

private fun exportNilai(call: Call) {
    val tahun = call.param("tahun_id"); val mapel = call.param("mapel_id"); val kelas = call.param("kelas_id")
    val p = penilaian(tahun, mapel, kelas, call.param("jenis_nilai")) ?: return call.gagal(404, "Data nilai tidak ditemukan")
    if (!mengajar(call.param("nip"), mapel, kelas)) return call.gagal(403, "Anda tidak mengajar mapel ini di kelas tersebut")
    val th = tahunOf(tahun)
    val kkm = BigDecimal(p.int("kkm"))
    val rows = query(
        "SELECT s.nisn, s.nama_lengkap, n.nilai FROM siswa s LEFT JOIN nilai_siswa n ON n.nisn = s.nisn AND n.penilaian_id = ? " +
            "WHERE s.kelas_id = ? AND s.status_akun = 'Aktif' ORDER BY s.nama_lengkap", p.int("penilaian_id"), p.int("kelas_id"),
    )
    val isi = rows.mapNotNull { it["nilai"] as? BigDecimal }
    val baris = rows.mapIndexed { i, r ->
        val v = r["nilai"] as? BigDecimal
        listOf("${i + 1}", r.str("nisn"), r.str("nama_lengkap"), angka(v).ifEmpty { "-" },
            when { v == null -> "Belum dinilai"; v >= kkm -> "Tuntas"; else -> "Belum Tuntas" })
    }
    val rata = if (isi.isEmpty()) "-" else angka(isi.reduce(BigDecimal::add).divide(BigDecimal(isi.size), 2, RoundingMode.HALF_UP))
    call.pdf(laporanPdf(
        "DAFTAR NILAI SISWA",
        listOf("Mata Pelajaran: ${p.str("nama_mapel")}", "Kelas: ${p.str("nama_kelas")}", "Tahun Ajaran: ${th?.let(::tahunLabel) ?: "-"}",
            "Judul Nilai: ${p.str("jenis_nilai")}", "Keterangan: ${p.str("keterangan_global").ifEmpty { "-" }}", "KKM: ${p.int("kkm")}",
            "Guru: ${p.str("nama_guru")}"),
        listOf(Tabel("Nilai", listOf("No", "NISN", "Nama Siswa", "Nilai", "Keterangan"), floatArrayOf(1f, 3f, 6f, 2f, 3f), baris)),
        listOf("Rata-rata: $rata", "Tertinggi: ${isi.maxOrNull()?.let(::angka) ?: "-"}", "Terendah: ${isi.minOrNull()?.let(::angka) ?: "-"}",
            "Tuntas: ${isi.count { it >= kkm }} dari ${rows.size} siswa"),
    ))
}

// ------------------------------------------------------------------ violations and follow-ups

private fun pelanggaranSiswa(call: Call) {
    if (kelasAtauSiswa(call)) return
    when (call.param("mode")) {
        "get_master_pelanggaran" -> call.ok("data" to kelompok(query(
            "SELECT * FROM master_pelanggaran ORDER BY CASE kategori WHEN 'Ringan' THEN 1 WHEN 'Sedang' THEN 2 WHEN 'Berat' THEN 3 ELSE 4 END, poin, jenis_id",
        ), "jenis_id") { "${it.str("nama_pelanggaran")} (${it.int("poin")} poin)" })
        "submit_pelanggaran" -> {
            val (g, s, tgl) = catatan(call) ?: return
            val jenis = queryOne("SELECT * FROM master_pelanggaran WHERE jenis_id = ?", call.param("jenis_id").toIntOrNull() ?: -1)
                ?: return call.fail("Jenis pelanggaran tidak ditemukan")
            update(
                "INSERT INTO pelanggaran_siswa (nisn, jenis_id, tahun_id, tanggal, jam, keterangan, nip_pencatat, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                s.str("nisn"), jenis.int("jenis_id"), tahunTanggal(tgl), tgl, Stub.time(), call.param("keterangan"), g.str("nip"), Stub.now(),
            )
            val nama = jenis.str("nama_pelanggaran")
            // the student and their parents are told, as the seed's notifications show
            update("INSERT INTO notifikasi (username, judul, isi, tipe, waktu) VALUES (?, 'Pelanggaran dicatat', ?, 'pelanggaran', ?)", s.str("nisn"), nama, Stub.now())
            update(
                "INSERT INTO notifikasi (username, judul, isi, tipe, waktu) SELECT u.username, 'Pelanggaran anak dicatat', ?, 'pelanggaran', ? " +
                    "FROM users u JOIN ortu_siswa o ON CAST(o.ortu_id AS VARCHAR) = u.profile_ref WHERE u.profile_type = 'ortu' AND o.nisn = ?",
                "${s.str("nama_lengkap")}: $nama", Stub.now(), s.str("nisn"),
            )
            log(g, "Pelanggaran", "Mencatat pelanggaran ${s.str("nama_lengkap")} ($nama)")
            call.ok("message" to "Pelanggaran berhasil disimpan")
        }
        else -> call.fail("Mode tidak dikenal")
    }
}

private fun tindakLanjut(call: Call) {
    if (kelasAtauSiswa(call)) return
    when (call.param("mode")) {
        "get_master_tindakan" -> call.ok("data" to kelompok(query("SELECT * FROM master_tindakan ORDER BY tindak_id"), "tindak_id") { it.str("nama_tindakan") })
        "submit_tindak_lanjut" -> {
            val (g, s, tgl) = catatan(call) ?: return
            val t = queryOne("SELECT * FROM master_tindakan WHERE tindak_id = ?", call.param("tindak_id").toIntOrNull() ?: -1)
                ?: return call.fail("Bentuk tindakan tidak ditemukan")
            update(
                "INSERT INTO tindak_lanjut (nisn, tindak_id, tahun_id, tanggal, hasil_konseling, nip_pencatat, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
                s.str("nisn"), t.int("tindak_id"), tahunTanggal(tgl), tgl, call.param("hasil_konseling"), g.str("nip"), Stub.now(),
            )
            log(g, "Tindak Lanjut", "Mencatat tindak lanjut ${s.str("nama_lengkap")}: ${t.str("nama_tindakan")}")
            call.ok("message" to "Tindak lanjut berhasil disimpan")
        }
        else -> call.fail("Mode tidak dikenal")
    }
}

private fun daftarPelanggaranKelas(call: Call) {
    if (call.param("mode") != "get_rekap_pelanggaran") return call.fail("Mode tidak dikenal")
    val kelas = kelasWali(call.param("nip")) ?: return call.fail("Anda bukan wali kelas, tidak ada kelas untuk ditampilkan.")
    val rows = query(
        "SELECT s.nisn, s.nama_lengkap, " +
            "COALESCE(SUM(CASE WHEN m.kategori = 'Ringan' THEN 1 ELSE 0 END), 0) AS ringan, " +
            "COALESCE(SUM(CASE WHEN m.kategori = 'Sedang' THEN 1 ELSE 0 END), 0) AS sedang, " +
            "COALESCE(SUM(CASE WHEN m.kategori = 'Berat' THEN 1 ELSE 0 END), 0) AS berat, " +
            "COALESCE(SUM(CASE WHEN m.kategori = 'Luar Biasa' THEN 1 ELSE 0 END), 0) AS luar_biasa " +
            "FROM siswa s LEFT JOIN pelanggaran_siswa p ON p.nisn = s.nisn AND p.tahun_id = ? " +
            "LEFT JOIN master_pelanggaran m ON m.jenis_id = p.jenis_id " +
            "WHERE s.kelas_id = ? AND s.status_akun = 'Aktif' GROUP BY s.nisn, s.nama_lengkap ORDER BY s.nama_lengkap",
        tahunAktif().int("tahun_id"), kelas.int("kelas_id"),
    )
    call.ok("nama_kelas" to kelas.str("nama_kelas"), "data" to rows.toJson())
}

/** One student's violations and follow-ups in a school year, or null (unknown student or year). */
private class DetailPelanggaran(val siswa: Map<String, Any?>, val tahun: Map<String, Any?>, val history: List<Map<String, Any?>>, val logs: List<Map<String, Any?>>) {
    fun jumlah(k: String) = history.count { it.str("kategori") == k }
    val poin get() = history.sumOf { it.int("poin") }
}

private fun detail(nisn: String, tahunId: String): DetailPelanggaran? {
    val t = tahunOf(tahunId) ?: return null
    val s = queryOne(
        "SELECT s.nisn, s.nama_lengkap, COALESCE(k.nama_kelas, '-') AS nama_kelas FROM siswa s LEFT JOIN kelas k ON k.kelas_id = s.kelas_id WHERE s.nisn = ?", nisn,
    ) ?: return null
    val history = query(
        "SELECT p.tanggal, p.jam, p.keterangan, m.nama_pelanggaran, m.kategori, m.poin, COALESCE(g.nama_lengkap, 'Sistem') AS pencatat " +
            "FROM pelanggaran_siswa p JOIN master_pelanggaran m ON m.jenis_id = p.jenis_id LEFT JOIN guru g ON g.nip = p.nip_pencatat " +
            "WHERE p.nisn = ? AND p.tahun_id = ? ORDER BY p.tanggal DESC, p.jam DESC, p.pelanggaran_id DESC", nisn, t.int("tahun_id"),
    )
    val logs = query(
        "SELECT t.tanggal, m.nama_tindakan, t.hasil_konseling, COALESCE(g.nama_lengkap, 'Admin') AS pencatat FROM tindak_lanjut t " +
            "JOIN master_tindakan m ON m.tindak_id = t.tindak_id LEFT JOIN guru g ON g.nip = t.nip_pencatat " +
            "WHERE t.nisn = ? AND t.tahun_id = ? ORDER BY t.tanggal DESC, t.tindak_lanjut_id DESC", nisn, t.int("tahun_id"),
    )
    return DetailPelanggaran(s, t, history, logs)
}

private fun detailPelanggaran(call: Call) {
    if (call.param("mode") != "get_detail") return call.fail("Mode tidak dikenal")
    val d = detail(call.param("nisn"), call.param("tahun_id")) ?: return call.fail("Data siswa tidak ditemukan")
    call.ok("data" to obj(
        "siswa" to d.siswa.toJson(),
        "summary" to obj("ringan" to d.jumlah("Ringan"), "sedang" to d.jumlah("Sedang"), "berat" to d.jumlah("Berat"),
            "luar_biasa" to d.jumlah("Luar Biasa"), "total_poin" to d.poin),
        "tahun_ajaran" to "${tahunLabel(d.tahun)} | Total Poin: ${d.poin}",
        "history" to JSONArray(d.history.map {
            obj("tanggal_kejadian" to it.str("tanggal"), "jam_catat" to it.str("jam").take(5),
                "nama_pelanggaran" to "${it.str("nama_pelanggaran")} (${it.int("poin")} poin)", "tingkat_pelanggaran" to it.str("kategori"),
                "poin" to it.int("poin"), "keterangan" to it.str("keterangan").ifBlank { "-" }, "dicatat_oleh" to it.str("pencatat"))
        }),
        "logs" to JSONArray(d.logs.map {
            obj("tanggal_tindakan" to it.str("tanggal"), "bentuk_tindakan" to it.str("nama_tindakan"),
                "hasil_konseling" to it.str("hasil_konseling").ifBlank { "-" }, "pencatat" to it.str("pencatat"))
        }),
    ))
}

private fun detailPelanggaranPdf(call: Call) {
    guru(call.param("auth_nip")) ?: return call.gagal(403, "Akses ditolak")
    val d = detail(call.param("nisn"), call.param("tahun_id")) ?: return call.gagal(404, "Data siswa tidak ditemukan")
    call.pdf(laporanPdf(
        "LAPORAN DETAIL PELANGGARAN SISWA",
        listOf("Nama: ${d.siswa.str("nama_lengkap")}", "NISN: ${d.siswa.str("nisn")}", "Kelas: ${d.siswa.str("nama_kelas")}",
            "Tahun Ajaran: ${tahunLabel(d.tahun)}",
            "Ringan: ${d.jumlah("Ringan")}   Sedang: ${d.jumlah("Sedang")}   Berat: ${d.jumlah("Berat")}   Luar Biasa: ${d.jumlah("Luar Biasa")}   Total Poin: ${d.poin}"),
        listOf(
            Tabel("Riwayat Pelanggaran", listOf("No", "Tanggal", "Pelanggaran", "Tingkat", "Poin", "Keterangan", "Pencatat"),
                floatArrayOf(1f, 3f, 5f, 2f, 1.3f, 5f, 3.5f),
                d.history.mapIndexed { i, r -> listOf("${i + 1}", tglId(r["tanggal"]), r.str("nama_pelanggaran"), r.str("kategori"), r.str("poin"),
                    r.str("keterangan").ifBlank { "-" }, r.str("pencatat")) }),
            Tabel("Tindak Lanjut / Konseling", listOf("No", "Tanggal", "Tindakan", "Hasil", "Pencatat"), floatArrayOf(1f, 3f, 4f, 7f, 3.5f),
                d.logs.mapIndexed { i, r -> listOf("${i + 1}", tglId(r["tanggal"]), r.str("nama_tindakan"), r.str("hasil_konseling").ifBlank { "-" }, r.str("pencatat")) }),
        ),
    ))
}

// ------------------------------------------------------------------ the wali's weekly attendance

/**
 * Per student of the wali's class, the school days from [mulai] to [selesai] (up to today): h present (t of them late,
 * pc going home early, b bolos), s, i, a; a past school day without a record counts as alpa, today's only once recorded.
 */
private fun rekapWali(kelas: Map<String, Any?>, mulai: LocalDate, selesai: LocalDate): List<JSONObject> {
    val today = Stub.today()
    val hari = generateSequence(mulai) { it.plusDays(1) }.takeWhile { !it.isAfter(selesai) && !it.isAfter(today) }
        .filter { jamSekolah(it) != null }.toList()
    val absen = query(
        "SELECT a.* FROM absensi_siswa a JOIN siswa s ON s.nisn = a.nisn WHERE s.kelas_id = ? AND a.tanggal BETWEEN ? AND ?",
        kelas.int("kelas_id"), mulai, selesai,
    ).associateBy { it.str("nisn") to it.str("tanggal") }
    return siswaKelas(kelas.int("kelas_id")).map { s ->
        val n = mutableMapOf("h" to 0, "t" to 0, "s" to 0, "i" to 0, "a" to 0, "pc" to 0, "b" to 0)
        fun tambah(k: String) { n[k] = n.getValue(k) + 1 }
        hari.forEach { d ->
            val r = absen[s.str("nisn") to d.toString()]
            if (r == null) { if (d.isBefore(today)) tambah("a") } else when (r.str("status")) {
                "H" -> {
                    tambah("h")
                    if (r.str("status_masuk") == "Terlambat") tambah("t")
                    when (r.str("status_pulang")) { "Pulang Cepat" -> tambah("pc"); "Bolos" -> tambah("b") }
                }
                "S" -> tambah("s"); "I" -> tambah("i"); else -> tambah("a")
            }
        }
        obj("nama" to s.str("nama_lengkap"), "nisn" to s.str("nisn"), *n.toList().toTypedArray())
    }
}

private fun rekapAbsenWali(call: Call) {
    if (call.param("mode") != "get_rekap") return call.fail("Mode tidak dikenal")
    val kelas = kelasWali(call.param("nip")) ?: return call.fail("Anda bukan wali kelas.")
    val mulai = date(call.param("tgl_mulai")); val selesai = date(call.param("tgl_selesai"))
    if (mulai == null || selesai == null || mulai.isAfter(selesai)) return call.fail("Rentang tanggal tidak valid")
    call.ok("nama_kelas" to kelas.str("nama_kelas"), "data" to JSONArray(rekapWali(kelas, mulai, selesai)))
}

private fun cetakRekapAbsenWali(call: Call) {
    val kelas = kelasWali(call.param("nip")) ?: return call.gagal(403, "Anda bukan wali kelas.")
    val mulai = date(call.param("start")); val selesai = date(call.param("end"))
    if (mulai == null || selesai == null || mulai.isAfter(selesai)) return call.gagal(400, "Rentang tanggal tidak valid")
    val rows = rekapWali(kelas, mulai, selesai)
    call.pdf(laporanPdf(
        "REKAP ABSENSI KELAS ${kelas.str("nama_kelas")}",
        listOf("Periode: ${mulai.format(tglPanjang)} s.d. ${selesai.format(tglPanjang)}", "Wali Kelas: ${guru(kelas.str("wali_nip"))?.str("nama_lengkap") ?: "-"}"),
        listOf(Tabel("Kehadiran Siswa", listOf("No", "NISN", "Nama", "H", "T", "PC", "B", "S", "I", "A"),
            floatArrayOf(1f, 3f, 6f, 1.2f, 1.2f, 1.2f, 1.2f, 1.2f, 1.2f, 1.2f),
            rows.mapIndexed { i, r -> listOf("${i + 1}", r.getString("nisn"), r.getString("nama")) + listOf("h", "t", "pc", "b", "s", "i", "a").map { r.getInt(it).toString() } })),
        listOf("H = Hadir (termasuk T), T = Terlambat, PC = Pulang Cepat, B = Bolos, S = Sakit, I = Izin, A = Alpa / tanpa keterangan"),
    ))
}

// ------------------------------------------------------------------ attendance per lesson

private fun jadwalMengajar(call: Call) {
    val bk = call.param("role") == "guru_bk"
    if (bk && call.param("kelas_id").isEmpty()) return call.fail("Pilih kelas terlebih dahulu")
    if (!bk && call.param("nip").isEmpty()) return call.fail("NIP tidak ditemukan")
    val rows = query(
        "SELECT j.jadwal_id, j.hari, j.jam_ke, m.nama_mapel, k.nama_kelas, g.nama_lengkap AS nama_guru FROM jadwal j " +
            "JOIN mapel m ON m.mapel_id = j.mapel_id JOIN kelas k ON k.kelas_id = j.kelas_id JOIN guru g ON g.nip = j.nip " +
            "LEFT JOIN jam_sekolah js ON js.hari = j.hari WHERE j.tahun_id = ? AND " + (if (bk) "CAST(j.kelas_id AS VARCHAR) = ?" else "j.nip = ?") +
            " ORDER BY js.urutan, j.jam_mulai, k.nama_kelas",
        tahunAktif().int("tahun_id"), if (bk) call.param("kelas_id") else call.param("nip"),
    )
    if (rows.isEmpty()) return call.fail("Tidak ada jadwal mengajar")
    call.ok("data" to JSONArray(rows.map {
        obj("jadwal_id" to it.str("jadwal_id"), "nama_gabungan" to "${it.str("nama_mapel")} - ${it.str("nama_kelas")} (${it.str("hari")}, jam ${it.str("jam_ke")})" +
            if (bk) " - ${it.str("nama_guru")}" else "")
    }))
}

/** A lesson's meetings in its school year and each student's codes (H/S/I/A/B, from Hadir/Sakit/Izin/Alpa/Bolos). */
private class RekapMapel(val jadwal: Map<String, Any?>, val pertemuan: List<String>, val siswa: List<Map<String, Any?>>, val kode: Map<String, List<Pair<String, String>>>) {
    fun jumlah(nisn: String, k: String) = kode[nisn].orEmpty().count { it.second == k }
}

private fun rekapMapel(jadwalId: String): RekapMapel? {
    val j = queryOne(
        "SELECT j.*, m.nama_mapel, k.nama_kelas, g.nama_lengkap AS nama_guru, t.tahun, t.semester, t.tanggal_mulai, t.tanggal_selesai FROM jadwal j " +
            "JOIN mapel m ON m.mapel_id = j.mapel_id JOIN kelas k ON k.kelas_id = j.kelas_id JOIN guru g ON g.nip = j.nip " +
            "JOIN tahun_ajaran t ON t.tahun_id = j.tahun_id WHERE j.jadwal_id = ?", jadwalId.toIntOrNull() ?: -1,
    ) ?: return null
    val rows = query(
        "SELECT nisn, tanggal, status FROM absensi_mapel WHERE jadwal_id = ? AND tanggal BETWEEN ? AND ? ORDER BY tanggal",
        j.int("jadwal_id"), j["tanggal_mulai"], j["tanggal_selesai"],
    )
    val kode = rows.groupBy({ it.str("nisn") }, { it.str("tanggal") to it.str("status").take(1).uppercase() })
    return RekapMapel(j, rows.map { it.str("tanggal") }.distinct(), siswaKelas(j.int("kelas_id")), kode)
}

private fun ddMM(tgl: String) = tgl.substring(8, 10) + "/" + tgl.substring(5, 7)

private fun dataRekapKelas(call: Call) {
    val r = rekapMapel(call.param("jadwal_id")) ?: return call.fail("Jadwal tidak ditemukan")
    call.ok("total_pertemuan" to r.pertemuan.size, "data" to JSONArray(r.siswa.map { s ->
        val nisn = s.str("nisn")
        obj("nisn" to nisn, "nama_lengkap" to s.str("nama_lengkap"), "h" to r.jumlah(nisn, "H"), "s" to r.jumlah(nisn, "S"),
            "i" to r.jumlah(nisn, "I"), "a" to r.jumlah(nisn, "A"), "b" to r.jumlah(nisn, "B"),
            "detail_pertemuan" to JSONArray(r.kode[nisn].orEmpty().map { (t, k) -> obj("tanggal" to ddMM(t), "kode" to k) }))
    }))
}

private fun cetakRekapMapel(call: Call) {
    val r = rekapMapel(call.param("jadwal_id")) ?: return call.gagal(404, "Jadwal tidak ditemukan")
    val j = r.jadwal
    val boleh = if (call.param("role") == "guru_bk")
        queryOne("SELECT 1 FROM users WHERE username = ? AND role_id = 4", call.param("nip")) != null &&
            call.param("kelas_id").let { it.isEmpty() || it == j.str("kelas_id") }
    else j.str("nip") == call.param("nip")
    if (!boleh) return call.gagal(403, "Akses ditolak: jadwal ini bukan milik Anda")
    call.pdf(laporanPdf(
        "REKAP ABSENSI SISWA PER MATA PELAJARAN",
        listOf("Mata Pelajaran: ${j.str("nama_mapel")}", "Kelas: ${j.str("nama_kelas")}", "Guru: ${j.str("nama_guru")}",
            "Jadwal: ${j.str("hari")}, jam ke ${j.str("jam_ke")}", "Tahun Ajaran: ${j.str("tahun")} ${j.str("semester")}",
            "Total Pertemuan: ${r.pertemuan.size}"),
        listOf(
            Tabel("Rekap Kehadiran", listOf("No", "NISN", "Nama", "H", "S", "I", "A", "B"), floatArrayOf(1f, 3f, 6f, 1.2f, 1.2f, 1.2f, 1.2f, 1.2f),
                r.siswa.mapIndexed { i, s -> listOf("${i + 1}", s.str("nisn"), s.str("nama_lengkap")) + listOf("H", "S", "I", "A", "B").map { r.jumlah(s.str("nisn"), it).toString() } }),
            Tabel("Rincian per Pertemuan", listOf("No", "Nama", "Pertemuan (tanggal:kode)"), floatArrayOf(1f, 5f, 12f),
                r.siswa.mapIndexed { i, s -> listOf("${i + 1}", s.str("nama_lengkap"), r.kode[s.str("nisn")].orEmpty().joinToString("  ") { (t, k) -> "${ddMM(t)}:$k" }.ifEmpty { "-" }) }),
        ),
        listOf("H = Hadir, S = Sakit, I = Izin, A = Alpa, B = Bolos"),
    ))
}
