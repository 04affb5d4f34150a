package com.pelderex.stub

import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.Font
import com.lowagie.text.PageSize
import com.lowagie.text.Paragraph
import com.lowagie.text.Phrase
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfWriter
import org.json.JSONArray
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** The teacher's day: own attendance, wali check, schedule, journal, class attendance, profile, archive. */
val guruRoutes: Map<String, Handler> = mapOf(
    "api/guru/api_absen_guru.php" to { call ->
        when (call.param("mode")) {
            "check_status" -> call.ok("absen_today" to absenToday(call.param("nip")))
            "submit_absen" -> submitAbsen(call)
            else -> call.fail("Mode tidak dikenal")
        }
    },
    "api/guru/cek_wali_kelas.php" to { call ->
        val kelas = query("SELECT nama_kelas FROM kelas WHERE wali_nip = ? ORDER BY kelas_id", call.param("nip"))
        call.ok("is_wali_kelas" to kelas.isNotEmpty(), "nama_kelas" to kelas.joinToString(", ") { it.str("nama_kelas") })
    },
    "api/guru/api_jadwal_mengajar.php" to ::jadwalMengajar,
    "api/guru/api_input_jurnal.php" to ::inputJurnal,
    "api/guru/api_absensi_kelas.php" to { call ->
        when (call.param("mode")) {
            "get_siswa_kelas" -> siswaKelas(call)
            "submit_absensi" -> submitAbsensiKelas(call)
            else -> call.fail("Mode tidak dikenal")
        }
    },
    "api/guru/api_riwayat_jurnal_guru.php" to { call ->
        val rows = jurnalPeriode(call.param("nip"), call.param("start_date"), call.param("end_date"))
            ?: return@to call.fail("Format tanggal tidak valid")
        call.ok("data" to JSONArray(rows.map { r ->
            obj("tanggal" to tglHari(r["tanggal"]), "jam" to jam(r), "mapel" to r.str("nama_mapel"), "kelas" to r.str("nama_kelas"),
                "materi" to r.str("materi_ajar"), "status" to r.str("status_guru"),
                "color" to when (r.str("status_guru")) { "Hadir" -> "GREEN"; "Alfa", "Terlewat" -> "RED"; else -> "GREY" })
        }))
    },
    "api/guru/api_cetak_jurnal_guru.php" to ::cetakJurnal,
    "api/guru/api_pengaturan.php" to { call ->
        when (call.param("mode")) {
            "get_data" -> profil(call)
            "update_data" -> updateProfil(call)
            else -> call.fail("Mode tidak dikenal")
        }
    },
    "api/guru/api_get_list_arsip.php" to { call ->
        val rows = query("SELECT arsip_semester, MAX(tgl_arsip) AS tgl FROM arsip GROUP BY arsip_semester ORDER BY MAX(tgl_arsip) DESC")
        call.ok("data" to JSONArray(rows.map { obj("arsip_semester" to it.str("arsip_semester"), "tgl_arsip_fmt" to tgl(it["tgl"], "dd MMMM yyyy")) }))
    },
    "api/guru/api_download_arsip_pdf.php" to ::downloadArsip,
)

private val HARI = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")
private val STATUS_SISWA = listOf("Hadir", "Sakit", "Izin", "Alpa")

private fun tgl(v: Any?, pola: String = "dd MMM yyyy") =
    v?.toString()?.let { LocalDate.parse(it.take(10)).format(DateTimeFormatter.ofPattern(pola, ID)) } ?: "-"
private fun tglHari(v: Any?) = "${hari(LocalDate.parse(v.toString().take(10)))}, ${tgl(v)}"
private fun waktu(v: Any?): LocalTime = LocalTime.parse(v.toString())
private fun jam(r: Map<String, Any?>) = "${r.str("jam_mulai").take(5)} - ${r.str("jam_selesai").take(5)}"

private fun log(username: String, aktivitas: String, deskripsi: String) {
    val u = queryOne("SELECT nama, role_id FROM users WHERE username = ?", username) ?: return
    update("INSERT INTO log_aktivitas (waktu, username, nama_user, role_id, aktivitas, deskripsi) VALUES (?, ?, ?, ?, ?, ?)",
        Stub.now(), username, u.str("nama"), u.int("role_id"), aktivitas, deskripsi)
}

// ------------------------------------------------------------------ own attendance (selfie + GPS)

/** statusAbsenGuru() in the words AbsensiGuruActivity knows. */
private fun absenToday(nip: String) = when (val s = statusAbsenGuru(nip).first) {
    "belum" -> "none"
    "masuk" -> "sudah_masuk"
    "pulang" -> "selesai"
    "izin", "sakit", "cuti" -> s.replaceFirstChar { it.uppercase() }
    else -> s // menunggu_pulang, terlambat_masuk, libur
}

private fun meter(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val a = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
    return 2 * 6371000.0 * asin(sqrt(a))
}

private fun submitAbsen(call: Call) {
    val nip = call.param("nip")
    if (queryOne("SELECT nip FROM guru WHERE nip = ?", nip) == null) return call.fail("Data guru tidak ditemukan")
    val tipe = call.param("tipe")
    val titik = call.param("koordinat").split(',').mapNotNull { it.trim().toDoubleOrNull() }
    if (titik.size != 2) return call.fail("Koordinat lokasi tidak valid")
    val sekolah = queryOne("SELECT latitude, longitude, radius_meter FROM profil_sekolah ORDER BY id LIMIT 1")!!
    val jarak = meter(titik[0], titik[1], sekolah.str("latitude").toDouble(), sekolah.str("longitude").toDouble())
    if (jarak > sekolah.int("radius_meter")) return call.fail("Lokasi Anda di luar radius sekolah (${jarak.toInt()} m)")
    val foto = try { Base64.getMimeDecoder().decode(call.param("image")) } catch (e: IllegalArgumentException) { ByteArray(0) }
    if (foto.isEmpty()) return call.fail("Foto selfie wajib dikirim")
    val (status, pesan) = statusAbsenGuru(nip)
    val today = Stub.today()
    val now = Stub.time()
    val js = jamSekolah(today)
    val file = "${nip}_${today}_${tipe.lowercase()}.jpg"
    when (tipe) {
        "Masuk" -> when (status) {
            "belum" -> {
                val ket = if (now.isAfter(waktu(js!!["batas_terlambat_guru"]))) "Terlambat" else "Hadir"
                update("INSERT INTO absen_guru (nip, tanggal, jam_masuk, koordinat_masuk, foto_masuk, status) VALUES (?, ?, ?, ?, ?, ?)",
                    nip, today, now, titik.joinToString(","), storeFile("assets/foto_absen_guru", file, foto), ket)
                log(nip, "Absensi", "Absen masuk guru")
                call.ok("message" to "Absen Masuk berhasil pukul ${now.toString().take(5)} ($ket)")
            }
            "terlambat_masuk" -> call.fail("Absen masuk sudah ditutup (batas ${js!!.str("batas_masuk_guru").take(5)})")
            "menunggu_pulang", "masuk", "pulang" -> call.fail("Anda sudah absen masuk hari ini")
            else -> call.fail(pesan)
        }
        "Pulang" -> when (status) {
            "masuk" -> {
                update("UPDATE absen_guru SET jam_pulang = ?, koordinat_pulang = ?, foto_pulang = ? WHERE nip = ? AND tanggal = ?",
                    now, titik.joinToString(","), storeFile("assets/foto_absen_guru", file, foto), nip, today)
                log(nip, "Absensi", "Absen pulang guru")
                call.ok("message" to "Absen Pulang berhasil pukul ${now.toString().take(5)}")
            }
            "menunggu_pulang" -> call.fail("Belum memasuki jam pulang (${js!!.str("jam_pulang").take(5)})")
            "pulang" -> call.fail("Anda sudah absen pulang hari ini")
            "belum", "terlambat_masuk" -> call.fail("Anda belum absen masuk hari ini")
            else -> call.fail(pesan)
        }
        else -> call.fail("Jenis absen tidak dikenal")
    }
}

// ------------------------------------------------------------------ schedule, journal, class attendance

private const val JADWAL_SQL = """SELECT j.jadwal_id, j.hari, j.jam_mulai, j.jam_selesai, j.kelas_id, j.nip, m.nama_mapel, k.nama_kelas,
    js.urutan, js.jam_pulang FROM jadwal j JOIN mapel m ON m.mapel_id = j.mapel_id JOIN kelas k ON k.kelas_id = j.kelas_id
    JOIN jam_sekolah js ON js.hari = j.hari JOIN tahun_ajaran t ON t.tahun_id = j.tahun_id AND t.is_aktif = 1"""

/** Where a lesson stands now: OTHER_DAY, LOCKED (not started), OPEN, or CLOSED (the school day is over). */
private fun jendela(j: Map<String, Any?>): String {
    val now = Stub.time()
    val tutup = maxOf(waktu(j["jam_pulang"]), waktu(j["jam_selesai"]))
    return when {
        j.str("hari") != hari(Stub.today()) -> "OTHER_DAY"
        now.isBefore(waktu(j["jam_mulai"])) -> "LOCKED"
        now.isAfter(tutup) -> "CLOSED"
        else -> "OPEN"
    }
}

private fun jadwalMengajar(call: Call) {
    val today = Stub.today()
    val filter = call.param("hari").ifEmpty { "Hari Ini" }
    val days = when (filter) {
        "Hari Ini" -> listOf(hari(today))
        "Semua" -> HARI
        in HARI -> listOf(filter)
        else -> return call.fail("Filter hari tidak dikenal")
    }
    val rows = query("$JADWAL_SQL WHERE j.nip = ? ORDER BY js.urutan, j.jam_mulai", call.param("nip")).filter { it.str("hari") in days }
    if (rows.isEmpty()) return call.ok("data" to JSONArray(), "message" to
        if (filter == "Hari Ini") "Tidak ada jadwal mengajar hari ini (${hari(today)})." else "Tidak ada jadwal untuk filter ini.")
    call.ok("data" to JSONArray(rows.map { j ->
        // the journal of this lesson's latest day: today, or its last weekday before today
        val tanggal = today.minusDays(((today.dayOfWeek.value - j.int("urutan") + 7) % 7).toLong())
        val jr = queryOne("SELECT status_guru, materi_ajar FROM jurnal WHERE jadwal_id = ? AND tanggal = ?", j["jadwal_id"], tanggal)
        val (state, btn) = when (jendela(j)) {
            "OTHER_DAY" -> "OTHER_DAY" to "Bukan Hari Ini"
            "LOCKED" -> "LOCKED" to "Belum Dimulai"
            "CLOSED" -> if (jr != null) "DONE_LOCKED" to "Jurnal Terkunci" else "MISSED" to "Terlewat"
            else -> if (jr != null) "DONE_EDITABLE" to "Edit Jurnal" else "OPEN" to "Isi Jurnal"
        }
        obj("jadwal_id" to j.int("jadwal_id"), "hari" to j.str("hari"), "mapel" to j.str("nama_mapel"), "kelas" to j.str("nama_kelas"),
            "jam" to jam(j), "status_jurnal" to (jr?.str("status_guru") ?: "Belum Absen"), "materi" to (jr?.str("materi_ajar") ?: "-"),
            "state" to state, "btn_text" to btn)
    }))
}

/** A lesson of the teacher that can be filled in now, or the reason it can't. */
private fun jadwalHariIni(id: String, nip: String): Pair<Map<String, Any?>?, String> {
    val j = queryOne("$JADWAL_SQL WHERE j.jadwal_id = ?", id.toIntOrNull() ?: 0) ?: return null to "Jadwal tidak ditemukan"
    if (j.str("nip") != nip) return null to "Jadwal ini bukan jadwal mengajar Anda"
    return when (jendela(j)) {
        "OTHER_DAY" -> null to "Hanya dapat diisi pada hari ${j.str("hari")}"
        "LOCKED" -> null to "Pelajaran belum dimulai (${j.str("jam_mulai").take(5)})"
        "CLOSED" -> null to "Batas pengisian sudah lewat (jam pulang)"
        else -> j to ""
    }
}

private fun inputJurnal(call: Call) {
    val nip = call.param("nip")
    val (j, alasan) = jadwalHariIni(call.param("jadwal_id"), nip)
    if (j == null) return call.fail(alasan)
    val status = call.param("status_guru")
    if (status !in listOf("Hadir", "Izin", "Sakit", "Alfa", "Terlewat")) return call.fail("Status guru tidak valid")
    val materi = call.param("materi_ajar")
    if (materi.isEmpty()) return call.fail("Materi wajib diisi")
    update("MERGE INTO jurnal (jadwal_id, tanggal, nip, status_guru, materi_ajar, jam_input) KEY (jadwal_id, tanggal) VALUES (?, ?, ?, ?, ?, ?)",
        j["jadwal_id"], Stub.today(), nip, status, materi, Stub.time())
    log(nip, "Jurnal", "Mengisi jurnal mengajar ${j.str("nama_mapel")} ${j.str("nama_kelas")}")
    call.ok("message" to "Jurnal mengajar berhasil disimpan")
}

/** The status the piket data fixes for a student at a lesson (locked for the teacher), or null. */
private fun kunciPiket(nisn: String, tanggal: LocalDate, mulai: Any?): Pair<String, String>? {
    queryOne("SELECT jenis FROM pengecualian_siswa WHERE nisn = ? AND tanggal = ?", nisn, tanggal)?.let {
        val jenis = it.str("jenis")
        return (if (jenis == "Sakit") "Sakit" else "Izin") to "$jenis (data piket)"
    }
    queryOne("SELECT status FROM absensi_siswa WHERE nisn = ? AND tanggal = ? AND status IN ('S', 'I')", nisn, tanggal)?.let {
        return if (it.str("status") == "S") "Sakit" to "Sakit (data piket)" else "Izin" to "Izin (data piket)"
    }
    queryOne("SELECT izin_id FROM izin_pulang_cepat WHERE nisn = ? AND tanggal = ? AND jam <= ?", nisn, tanggal, mulai)?.let {
        return "Izin" to "Pulang cepat (izin piket)"
    }
    return null
}

private fun siswaKelas(call: Call) {
    val j = queryOne("$JADWAL_SQL WHERE j.jadwal_id = ?", call.param("jadwal_id").toIntOrNull() ?: 0)
        ?: return call.fail("Jadwal tidak ditemukan")
    val today = Stub.today()
    val siswa = query("SELECT nisn, nama_lengkap FROM siswa WHERE kelas_id = ? AND status_akun = 'Aktif' ORDER BY nama_lengkap", j["kelas_id"])
    call.ok("data" to JSONArray(siswa.map { s ->
        val nisn = s.str("nisn")
        val kunci = kunciPiket(nisn, today, j["jam_mulai"])
        val ada = queryOne("SELECT status, keterangan FROM absensi_mapel WHERE jadwal_id = ? AND tanggal = ? AND nisn = ?", j["jadwal_id"], today, nisn)
        val gerbang = queryOne("SELECT jam_masuk FROM absensi_siswa WHERE nisn = ? AND tanggal = ? AND jam_masuk IS NOT NULL", nisn, today)
        val (status, locked, ket) = when {
            kunci != null -> Triple(kunci.first, 1, kunci.second)
            ada != null -> Triple(ada.str("status"), 0, ada.str("keterangan"))
            gerbang != null -> Triple("Hadir", 0, "")
            else -> Triple("Alpa", 0, "Belum tercatat masuk gerbang")
        }
        obj("nisn" to nisn, "nama" to s.str("nama_lengkap"), "status" to status, "is_locked" to locked, "keterangan" to ket)
    }))
}

private fun submitAbsensiKelas(call: Call) {
    val nip = call.param("nip")
    val (j, alasan) = jadwalHariIni(call.param("jadwal_id"), nip)
    if (j == null) return call.fail(alasan)
    val data = try { JSONArray(call.param("absensi_data")) } catch (e: Exception) { return call.fail("Data absensi tidak valid") }
    val kelas = query("SELECT nisn FROM siswa WHERE kelas_id = ? AND status_akun = 'Aktif'", j["kelas_id"]).map { it.str("nisn") }.toSet()
    val rows = (0 until data.length()).map { data.getJSONObject(it) }.filter { it.optString("nisn") in kelas }
    if (rows.isEmpty()) return call.fail("Tidak ada data siswa kelas ini")
    rows.firstOrNull { it.optString("status") !in STATUS_SISWA }?.let { return call.fail("Status tidak valid untuk NISN ${it.optString("nisn")}") }
    val today = Stub.today()
    rows.forEach { r ->
        val nisn = r.getString("nisn")
        // piket data wins over what the app sends, whatever is_locked it says
        val kunci = kunciPiket(nisn, today, j["jam_mulai"])
        update("MERGE INTO absensi_mapel (jadwal_id, tanggal, nisn, status, is_locked, keterangan, nip) KEY (jadwal_id, tanggal, nisn) VALUES (?, ?, ?, ?, ?, ?, ?)",
            j["jadwal_id"], today, nisn, kunci?.first ?: r.getString("status"), if (kunci != null) 1 else 0, kunci?.second ?: "", nip)
    }
    log(nip, "Absensi Kelas", "Mengisi absensi ${j.str("nama_mapel")} ${j.str("nama_kelas")}")
    call.ok("message" to "Absensi kelas berhasil disimpan (${rows.size} siswa)")
}

// ------------------------------------------------------------------ journal history and its PDF

private fun jurnalPeriode(nip: String, start: String, end: String): List<Map<String, Any?>>? {
    val (a, b) = try { LocalDate.parse(start) to LocalDate.parse(end) } catch (e: Exception) { return null }
    return query("""SELECT jr.tanggal, j.jam_mulai, j.jam_selesai, m.nama_mapel, k.nama_kelas, jr.materi_ajar, jr.status_guru
        FROM jurnal jr JOIN jadwal j ON j.jadwal_id = jr.jadwal_id JOIN mapel m ON m.mapel_id = j.mapel_id
        JOIN kelas k ON k.kelas_id = j.kelas_id WHERE jr.nip = ? AND jr.tanggal BETWEEN ? AND ? ORDER BY jr.tanggal, j.jam_mulai""", nip, a, b)
}

private fun pdf(judul: String, sub: List<String>, isi: (Document) -> Unit): ByteArray {
    val out = ByteArrayOutputStream()
    val doc = Document(PageSize.A4.rotate(), 36f, 36f, 36f, 36f)
    PdfWriter.getInstance(doc, out)
    doc.open()
    val sekolah = queryOne("SELECT nama_sekolah, alamat FROM profil_sekolah ORDER BY id LIMIT 1")
    doc.add(Paragraph(sekolah?.str("nama_sekolah") ?: "", Font(Font.HELVETICA, 14f, Font.BOLD)).apply { alignment = Element.ALIGN_CENTER })
    doc.add(Paragraph(sekolah?.str("alamat") ?: "", Font(Font.HELVETICA, 9f)).apply { alignment = Element.ALIGN_CENTER })
    doc.add(Paragraph(judul, Font(Font.HELVETICA, 12f, Font.BOLD)).apply { alignment = Element.ALIGN_CENTER; spacingBefore = 10f })
    sub.forEach { doc.add(Paragraph(it, Font(Font.HELVETICA, 10f))) }
    isi(doc)
    doc.close()
    return out.toByteArray()
}

private fun tabel(kolom: List<String>, lebar: FloatArray, baris: List<List<String>>) = PdfPTable(lebar).apply {
    widthPercentage = 100f
    setSpacingBefore(8f)
    kolom.forEach { addCell(Phrase(it, Font(Font.HELVETICA, 9f, Font.BOLD))) }
    baris.forEach { r -> r.forEach { addCell(Phrase(it, Font(Font.HELVETICA, 9f))) } }
}

private fun cetakJurnal(call: Call) {
    val nip = call.param("nip")
    val g = queryOne("SELECT nama_lengkap FROM guru WHERE nip = ?", nip)
        ?: return call.send(404, "text/plain; charset=utf-8", "Guru tidak ditemukan".toByteArray())
    val rows = jurnalPeriode(nip, call.param("start"), call.param("end"))
        ?: return call.send(400, "text/plain; charset=utf-8", "Format tanggal tidak valid".toByteArray())
    call.send(200, "application/pdf", pdf("JURNAL MENGAJAR GURU", listOf("Nama: ${g.str("nama_lengkap")}", "NIP: $nip",
        "Periode: ${tgl(call.param("start"))} - ${tgl(call.param("end"))}", "Jumlah jurnal: ${rows.size}")) { doc ->
        if (rows.isEmpty()) doc.add(Paragraph("Tidak ada jurnal pada periode ini."))
        else doc.add(tabel(listOf("No", "Tanggal", "Jam", "Kelas", "Mata Pelajaran", "Materi", "Status"), floatArrayOf(3f, 12f, 8f, 7f, 12f, 30f, 7f),
            rows.mapIndexed { i, r -> listOf("${i + 1}", tglHari(r["tanggal"]), jam(r), r.str("nama_kelas"), r.str("nama_mapel"), r.str("materi_ajar"), r.str("status_guru")) }))
    })
}

// ------------------------------------------------------------------ profile

private fun profil(call: Call) {
    val g = queryOne("SELECT g.*, u.foto FROM guru g JOIN users u ON u.username = g.nip WHERE g.nip = ?", call.param("nip"))
        ?: return call.fail("Data guru tidak ditemukan")
    call.ok("data" to obj(*listOf("nip", "nama_lengkap", "tempat_lahir", "tanggal_lahir", "alamat", "nomor_telepon",
        "pendidikan_terakhir", "jenis_kelamin").map { it to g.str(it) }.toTypedArray(), "foto_profil" to "assets/user_photos/${g.str("foto")}"))
}

private fun updateProfil(call: Call) {
    val nip = call.param("nip")
    val u = queryOne("SELECT u.password FROM users u JOIN guru g ON g.nip = u.username WHERE u.username = ?", nip)
        ?: return call.fail("Data guru tidak ditemukan")
    val nama = call.param("nama_lengkap")
    if (nama.isEmpty()) return call.fail("Nama Lengkap wajib diisi")
    val lahir = call.param("tanggal_lahir").takeIf { it.isNotEmpty() }
        ?.let { try { LocalDate.parse(it) } catch (e: Exception) { return call.fail("Format tanggal lahir harus YYYY-MM-DD") } }
    val kelamin = call.param("jenis_kelamin").takeIf { it == "L" || it == "P" } ?: return call.fail("Jenis kelamin tidak valid")
    val baru = call.param("password_baru")
    if (baru.isNotEmpty() && call.param("password_lama") != u.str("password")) return call.fail("Sandi lama salah")
    if (baru.isNotEmpty() && baru.length < 6) return call.fail("Sandi baru minimal 6 karakter")
    val foto = call.param("foto_profil_base64").takeIf { it.isNotEmpty() }?.let {
        val b = try { Base64.getMimeDecoder().decode(it) } catch (e: IllegalArgumentException) { ByteArray(0) }
        val ext = when {
            b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "jpg"
            b.size > 8 && String(b, 1, 3, Charsets.ISO_8859_1) == "PNG" -> "png"
            else -> return call.fail("Foto harus berupa gambar JPG atau PNG")
        }
        storeFile("assets/user_photos", "${nip}_${System.currentTimeMillis()}.$ext", b)
    }
    update("""UPDATE guru SET nama_lengkap = ?, tempat_lahir = ?, tanggal_lahir = ?, jenis_kelamin = ?, alamat = ?, nomor_telepon = ?,
        pendidikan_terakhir = ? WHERE nip = ?""", nama, call.param("tempat_lahir"), lahir, kelamin, call.param("alamat"),
        call.param("nomor_telepon"), call.param("pendidikan_terakhir"), nip)
    update("UPDATE users SET nama = ?, password = ?, foto = COALESCE(?, foto) WHERE username = ?", nama, baru.ifEmpty { u.str("password") }, foto, nip)
    log(nip, "Profil", if (baru.isNotEmpty()) "Memperbarui profil dan sandi" else "Memperbarui profil")
    if (foto != null) call.ok("message" to "Profil berhasil diperbarui", "new_photo" to foto) else call.ok("message" to "Profil berhasil diperbarui")
}

// ------------------------------------------------------------------ archive

private fun downloadArsip(call: Call) {
    val nip = call.param("auth_nip")
    val u = queryOne("SELECT nama, role_id FROM users WHERE username = ? AND status_akun = 'Aktif'", nip)
    if (u == null || u.int("role_id") !in 2..4) return call.send(403, "text/plain; charset=utf-8", "Akses ditolak".toByteArray())
    val sem = call.param("semester")
    val docs = query("""SELECT a.*, t.tanggal_mulai, t.tanggal_selesai FROM arsip a LEFT JOIN tahun_ajaran t ON t.tahun_id = a.tahun_id
        WHERE a.arsip_semester = ? ORDER BY a.arsip_id""", sem)
    if (docs.isEmpty()) return call.send(404, "text/plain; charset=utf-8", "Arsip tidak ditemukan".toByteArray())
    val a = docs[0]["tanggal_mulai"]
    val b = docs[0]["tanggal_selesai"]
    fun n(sql: String) = if (a == null) 0 else queryOne(sql, a, b)!!.int("n")
    val rekap = listOf(
        "Jurnal mengajar" to n("SELECT COUNT(*) AS n FROM jurnal WHERE tanggal BETWEEN ? AND ?"),
        "Absensi guru" to n("SELECT COUNT(*) AS n FROM absen_guru WHERE tanggal BETWEEN ? AND ?"),
        "Absensi siswa" to n("SELECT COUNT(*) AS n FROM absensi_siswa WHERE tanggal BETWEEN ? AND ?"),
        "Pelanggaran siswa" to n("SELECT COUNT(*) AS n FROM pelanggaran_siswa WHERE tanggal BETWEEN ? AND ?"),
    )
    call.send(200, "application/pdf", pdf("ARSIP SEMESTER ${sem.uppercase()}", listOf("Periode: ${tgl(a)} - ${tgl(b)}",
        "Diunduh oleh: ${u.str("nama")} ($nip), ${tgl(Stub.today())} ${Stub.time().toString().take(5)}")) { doc ->
        doc.add(tabel(listOf("No", "Judul", "Kategori", "Tanggal Arsip", "Berkas", "Keterangan"), floatArrayOf(3f, 18f, 12f, 9f, 14f, 22f),
            docs.mapIndexed { i, d -> listOf("${i + 1}", d.str("judul"), d.str("kategori"), tgl(d["tgl_arsip"]), d.str("nama_file"), d.str("keterangan")) }))
        doc.add(tabel(listOf("Rekap data semester", "Jumlah"), floatArrayOf(20f, 6f), rekap.map { listOf(it.first, "${it.second}") }))
    })
}
