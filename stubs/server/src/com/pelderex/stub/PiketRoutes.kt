package com.pelderex.stub

import org.json.JSONArray
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Base64

/**
 * The duty teacher's (piket) paths: gate scans, early-home and leave-the-school permits, the day's exceptions and the
 * day's recap. All of them keep absensi_siswa (one row per student and day) in step, which the other screens read.
 */
val piketRoutes: Map<String, Handler> = mapOf(
    "api/guru/api_absensi_siswa_piket.php" to { call ->
        when (call.param("mode")) {
            "scan_qr" -> scanQr(call)
            "submit_pulang_cepat" -> pulangCepat(call)
            "get_kelas" -> daftarKelas(call)
            "get_siswa" -> daftarSiswa(call)
            "submit_pengecualian" -> pengecualian(call)
            else -> call.fail("Mode tidak dikenal")
        }
    },
    "api/guru/api_izin_keluar.php" to { call ->
        when (call.param("mode")) {
            "get_today_list" -> daftarIzinKeluar(call)
            "cek_siswa" -> cekSiswaKeluar(call)
            "submit_izin_keluar" -> izinKeluar(call)
            "catat_kembali" -> catatKembali(call)
            else -> call.fail("Mode tidak dikenal")
        }
    },
    "api/guru/api_piket_rekap.php" to { call ->
        when (call.param("mode")) {
            "get_kelas" -> daftarKelas(call)
            "get_rekap_harian" -> rekapHarian(call)
            else -> call.fail("Mode tidak dikenal")
        }
    },
)

private fun hm(t: Any?) = t?.toString()?.take(5) ?: "-"

/** An active student by the text of the card (qr_code = nisn), with the class name. */
private fun siswa(kode: String) = if (kode.isEmpty()) null else queryOne(
    "SELECT s.nisn, s.nama_lengkap, k.nama_kelas FROM siswa s LEFT JOIN kelas k ON k.kelas_id = s.kelas_id " +
        "WHERE (s.qr_code = ? OR s.nisn = ?) AND s.status_akun = 'Aktif'", kode, kode)

private fun absenHariIni(nisn: String) =
    queryOne("SELECT * FROM absensi_siswa WHERE nisn = ? AND tanggal = ?", nisn, Stub.today())

/** "Sakit" / "Izin" when the day's record is an exception, else null. */
private fun pengecualianDari(row: Map<String, Any?>?) = when (row?.str("status")) { "S" -> "Sakit"; "I" -> "Izin"; else -> null }

private fun Call.warning(message: String) = json(obj("status" to "warning", "message" to message))

private fun scanQr(call: Call) {
    val s = siswa(call.param("nisn")) ?: return call.fail("QR tidak dikenal: data siswa tidak ditemukan")
    val jam = jamSekolah() ?: return call.fail("Hari ini libur, absensi ditutup")
    val nisn = s.str("nisn"); val nama = s.str("nama_lengkap"); val now = Stub.time(); val nip = call.param("nip")
    val row = absenHariIni(nisn)
    pengecualianDari(row)?.let { return call.warning("$nama tercatat $it hari ini") }
    when (call.param("type")) {
        "masuk" -> {
            if (row?.get("jam_masuk") != null) return call.warning("$nama sudah absen masuk pukul ${hm(row["jam_masuk"])}")
            if (row?.get("jam_pulang") != null) return call.warning("$nama sudah pulang pukul ${hm(row["jam_pulang"])}")
            val ket = if (now.isAfter(LocalTime.parse(jam.str("batas_terlambat_siswa")))) "Terlambat" else "Tepat Waktu"
            if (row == null) update("INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, status, status_masuk, nip_masuk) VALUES (?, ?, ?, 'H', ?, ?)",
                nisn, Stub.today(), now, ket, nip)
            else update("UPDATE absensi_siswa SET jam_masuk = ?, status = 'H', status_masuk = ?, nip_masuk = ? WHERE absen_id = ?",
                now, ket, nip, row["absen_id"])
            call.ok("message" to "Masuk: $nama (${s.str("nama_kelas")}) $ket, pukul ${hm(now)}")
        }
        "pulang" -> {
            if (row?.get("jam_pulang") != null) return call.warning("$nama sudah absen pulang pukul ${hm(row["jam_pulang"])}")
            if (row?.get("jam_masuk") == null) return call.warning("$nama belum absen masuk hari ini")
            if (now.isBefore(LocalTime.parse(jam.str("jam_pulang"))))
                return call.fail("Belum jam pulang (${hm(jam["jam_pulang"])}). Gunakan Izin Pulang Cepat.")
            update("UPDATE absensi_siswa SET jam_pulang = ?, status_pulang = 'Tepat Waktu', nip_pulang = ? WHERE absen_id = ?", now, nip, row["absen_id"])
            call.ok("message" to "Pulang: $nama (${s.str("nama_kelas")}), pukul ${hm(now)}")
        }
        else -> call.fail("Tipe absen tidak dikenal")
    }
}

private fun pulangCepat(call: Call) {
    val s = siswa(call.param("nisn")) ?: return call.fail("Data siswa tidak ditemukan")
    val alasan = call.param("keterangan")
    if (alasan.isEmpty()) return call.fail("Alasan wajib diisi")
    val foto = try { Base64.getMimeDecoder().decode(call.param("foto_bukti")) } catch (e: IllegalArgumentException) { ByteArray(0) }
    if (foto.isEmpty()) return call.fail("Bukti foto wajib dilampirkan")
    val jam = jamSekolah() ?: return call.fail("Hari ini libur")
    val nisn = s.str("nisn"); val nama = s.str("nama_lengkap"); val now = Stub.time(); val today = Stub.today()
    val row = absenHariIni(nisn)
    pengecualianDari(row)?.let { return call.fail("$nama tercatat $it hari ini") }
    if (row?.get("jam_pulang") != null) return call.fail("$nama sudah pulang pukul ${hm(row["jam_pulang"])}")
    if (!now.isBefore(LocalTime.parse(jam.str("jam_pulang")))) return call.fail("Sudah jam pulang: gunakan scan pulang")
    val file = storeFile("assets/bukti_pulang_cepat", "pulang_${nisn}_${today}_${now.format(DateTimeFormatter.ofPattern("HHmmss"))}.jpg", foto)
    val nip = call.param("nip")
    update("INSERT INTO izin_pulang_cepat (nisn, tanggal, jam, keterangan, foto_bukti, nip) VALUES (?, ?, ?, ?, ?, ?)", nisn, today, now, alasan, file, nip)
    if (row == null) update("INSERT INTO absensi_siswa (nisn, tanggal, jam_pulang, status, status_pulang, keterangan, nip_pulang) " +
        "VALUES (?, ?, ?, 'H', 'Pulang Cepat', ?, ?)", nisn, today, now, "Pulang cepat: $alasan", nip)
    else update("UPDATE absensi_siswa SET jam_pulang = ?, status_pulang = 'Pulang Cepat', keterangan = ?, nip_pulang = ? WHERE absen_id = ?",
        now, "Pulang cepat: $alasan", nip, row["absen_id"])
    call.ok("message" to "Izin pulang cepat $nama disimpan (pukul ${hm(now)})")
}

private fun daftarKelas(call: Call) = call.ok("data" to
    query("SELECT CAST(kelas_id AS VARCHAR) AS kelas_id, nama_kelas FROM kelas ORDER BY kelas_id").toJson())

/** Active students of a class ("" = all) whose name or NISN holds the search text. */
private fun daftarSiswa(call: Call) {
    val kelas = call.param("kelas_id"); val cari = call.param("cari").lowercase()
    call.ok("data" to query(
        "SELECT s.nisn, s.nama_lengkap, k.nama_kelas FROM siswa s JOIN kelas k ON k.kelas_id = s.kelas_id " +
            "WHERE s.status_akun = 'Aktif' AND (? = '' OR CAST(s.kelas_id AS VARCHAR) = ?) " +
            "AND (? = '' OR LOWER(s.nama_lengkap) LIKE ? OR s.nisn LIKE ?) ORDER BY k.kelas_id, s.nama_lengkap",
        kelas, kelas, cari, "%$cari%", "%$cari%").toJson())
}

/** The day's exception (Sakit, Izin, Dispensasi = an excused Izin): kept in pengecualian_siswa and in absensi_siswa. */
private fun pengecualian(call: Call) {
    val s = siswa(call.param("nisn")) ?: return call.fail("Data siswa tidak ditemukan")
    val jenis = call.param("jenis")
    if (jenis !in listOf("Sakit", "Izin", "Dispensasi")) return call.fail("Jenis pengecualian tidak dikenal")
    val ket = call.param("keterangan")
    if (ket.isEmpty()) return call.fail("Keterangan wajib diisi")
    jamSekolah() ?: return call.fail("Hari ini libur")
    val nisn = s.str("nisn"); val nama = s.str("nama_lengkap"); val today = Stub.today(); val nip = call.param("nip")
    val row = absenHariIni(nisn)
    if (row?.get("jam_masuk") != null || row?.get("jam_pulang") != null)
        return call.fail("$nama sudah tercatat hadir hari ini: gunakan Izin Pulang Cepat atau Izin Keluar")
    val catatan = if (jenis == "Dispensasi") "Dispensasi: $ket" else ket
    val kode = if (jenis == "Sakit") "S" else "I"
    val ada = update("UPDATE pengecualian_siswa SET jenis = ?, keterangan = ?, nip = ? WHERE nisn = ? AND tanggal = ?", jenis, ket, nip, nisn, today)
    if (ada == 0L) update("INSERT INTO pengecualian_siswa (nisn, tanggal, jenis, keterangan, nip) VALUES (?, ?, ?, ?, ?)", nisn, today, jenis, ket, nip)
    if (row == null) update("INSERT INTO absensi_siswa (nisn, tanggal, status, tipe_absensi, keterangan, nip_masuk) VALUES (?, ?, ?, 'MANUAL', ?, ?)",
        nisn, today, kode, catatan, nip)
    else update("UPDATE absensi_siswa SET status = ?, tipe_absensi = 'MANUAL', keterangan = ?, nip_masuk = ? WHERE absen_id = ?",
        kode, catatan, nip, row["absen_id"])
    call.ok("message" to "$jenis untuk $nama (${s.str("nama_kelas")}) ${if (ada > 0) "diperbarui" else "disimpan"}")
}

private fun daftarIzinKeluar(call: Call) {
    val tgl = try { LocalDate.parse(call.param("tanggal").ifEmpty { Stub.today().toString() }) } catch (e: Exception) { return call.fail("Tanggal tidak valid") }
    call.ok("data" to query(
        "SELECT i.izin_id, i.nisn, s.nama_lengkap AS nama_siswa, k.nama_kelas, i.alasan, i.durasi, i.jam_keluar, i.jam_kembali, i.status " +
            "FROM izin_keluar i JOIN siswa s ON s.nisn = i.nisn LEFT JOIN kelas k ON k.kelas_id = s.kelas_id " +
            "WHERE i.tanggal = ? ORDER BY i.jam_keluar DESC, i.izin_id DESC", tgl).toJson())
}

private fun diLuar(nisn: String) =
    queryOne("SELECT * FROM izin_keluar WHERE nisn = ? AND tanggal = ? AND status = 'Di Luar' ORDER BY izin_id DESC", nisn, Stub.today())

/** Who the card belongs to, and the open permit (izin_id, "" = none) if the student is out. */
private fun cekSiswaKeluar(call: Call) {
    val s = siswa(call.param("nisn")) ?: return call.fail("Data siswa tidak ditemukan")
    val izin = diLuar(s.str("nisn"))
    call.ok("nisn" to s.str("nisn"), "nama_siswa" to s.str("nama_lengkap"), "nama_kelas" to s.str("nama_kelas"),
        "izin_id" to (izin?.str("izin_id") ?: ""), "jam_keluar" to hm(izin?.get("jam_keluar")))
}

private fun izinKeluar(call: Call) {
    val s = siswa(call.param("nisn")) ?: return call.fail("Data siswa tidak ditemukan")
    val alasan = call.param("alasan")
    val durasi = call.param("durasi").toIntOrNull() ?: 0
    if (alasan.isEmpty()) return call.fail("Alasan wajib diisi")
    if (durasi <= 0) return call.fail("Durasi wajib diisi")
    jamSekolah() ?: return call.fail("Hari ini libur")
    val nisn = s.str("nisn"); val nama = s.str("nama_lengkap"); val now = Stub.time()
    val row = absenHariIni(nisn)
    pengecualianDari(row)?.let { return call.fail("$nama tercatat $it hari ini") }
    if (row?.get("jam_pulang") != null) return call.fail("$nama sudah pulang pukul ${hm(row["jam_pulang"])}")
    diLuar(nisn)?.let { return call.fail("$nama masih di luar sejak ${hm(it["jam_keluar"])}") }
    update("INSERT INTO izin_keluar (nisn, tanggal, jam_keluar, durasi, alasan, status, nip) VALUES (?, ?, ?, ?, ?, 'Di Luar', ?)",
        nisn, Stub.today(), now, durasi, alasan, call.param("nip"))
    call.ok("message" to "Izin keluar $nama dicatat pukul ${hm(now)} (maks. $durasi menit)")
}

private fun catatKembali(call: Call) {
    val izin = queryOne("SELECT i.*, s.nama_lengkap FROM izin_keluar i JOIN siswa s ON s.nisn = i.nisn WHERE i.izin_id = ? AND i.status = 'Di Luar'",
        call.param("izin_id").toIntOrNull() ?: 0) ?: return call.fail("Izin keluar tidak ditemukan atau siswa sudah kembali")
    val now = Stub.time()
    update("UPDATE izin_keluar SET jam_kembali = ?, status = 'Kembali' WHERE izin_id = ?", now, izin["izin_id"])
    val lewat = Duration.between(LocalTime.parse(izin.str("jam_keluar")), now).toMinutes() - izin.int("durasi")
    call.ok("message" to "${izin.str("nama_lengkap")} kembali pukul ${hm(now)}" + if (lewat > 0) " (terlambat $lewat menit)" else "")
}

/** The day's recap: each active student's state that day, and the counts the app's status boxes filter by. */
private fun rekapHarian(call: Call) {
    val tgl = try { LocalDate.parse(call.param("tanggal").ifEmpty { Stub.today().toString() }) } catch (e: Exception) { return call.fail("Tanggal tidak valid") }
    val kelas = call.param("kelas_id")
    val sekolah = jamSekolah(tgl) != null
    val lewat = tgl.isBefore(Stub.today()) && sekolah
    // a day without school has nobody to list
    val data = (if (!sekolah) emptyList() else query(
        "SELECT s.nama_lengkap, k.nama_kelas, a.status, a.status_masuk, a.status_pulang, a.jam_masuk, a.jam_pulang, a.keterangan " +
            "FROM siswa s JOIN kelas k ON k.kelas_id = s.kelas_id LEFT JOIN absensi_siswa a ON a.nisn = s.nisn AND a.tanggal = ? " +
            "WHERE s.status_akun = 'Aktif' AND (? = '' OR CAST(s.kelas_id AS VARCHAR) = ?) ORDER BY k.kelas_id, s.nama_lengkap",
        tgl, kelas, kelas)).map { r ->
        val status = when {
            r["status"] == null -> if (lewat) "Alpa" else "Belum Absen"
            r.str("status") == "S" -> "Sakit"
            r.str("status") == "I" -> "Izin"
            r.str("status") == "A" -> "Alpa"
            r.str("status_pulang") == "Pulang Cepat" -> "Pulang Cepat"
            r.str("status_masuk") == "Terlambat" -> "Terlambat"
            else -> "Hadir"
        }
        obj("nama_lengkap" to r.str("nama_lengkap"), "nama_kelas" to r.str("nama_kelas"), "status" to status,
            "jam_masuk" to hm(r["jam_masuk"]), "jam_pulang" to hm(r["jam_pulang"]), "keterangan" to r.str("keterangan"))
    }
    fun n(f: (String, String, String) -> Boolean) =
        data.count { f(it.getString("status"), it.getString("jam_masuk"), it.getString("jam_pulang")) }
    val summary = obj(
        "hadir" to n { s, _, _ -> s == "Hadir" || s == "Terlambat" },
        "belum_scan_masuk" to n { s, m, _ -> m == "-" && (s == "Belum Absen" || s == "Alpa") },
        "belum_scan_pulang" to n { s, m, p -> m != "-" && p == "-" && s != "Sakit" && s != "Izin" },
        "terlambat" to n { s, _, _ -> s == "Terlambat" },
        "pulang_cepat" to n { s, _, _ -> s == "Pulang Cepat" },
        "sakit" to n { s, _, _ -> s == "Sakit" },
        "izin" to n { s, _, _ -> s == "Izin" },
        "alpa" to n { s, _, _ -> s == "Belum Absen" || s == "Alpa" },
    )
    call.ok("tanggal" to tgl.format(DateTimeFormatter.ISO_LOCAL_DATE), "summary" to summary, "data" to JSONArray(data))
}
