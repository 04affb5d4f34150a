package com.pelderex.stub

import org.json.JSONArray
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** The head teacher's screens: dashboard, own attendance, staff and student data, profile, activity log, teachers' leave. */
val kepsekRoutes: Map<String, Handler> = mapOf(
    "api/kepsek/api_dashboard_kepsek.php" to ::dashboard,
    "api/kepsek/api_absen_kepsek.php" to { call ->
        when (call.param("mode")) {
            "check_status" -> call.ok("absen_today" to statusKepsek(call.param("nip")))
            "submit_absen" -> submitAbsen(call)
            else -> call.fail("Mode tidak dikenal")
        }
    },
    "api/kepsek/api_data_guru.php" to { call ->
        val kw = "%" + call.param("keyword").lowercase() + "%"
        val rows = query(
            """SELECT g.nip, g.nama_lengkap, g.jabatan, g.status_akun, g.jenis_kelamin, COALESCE(u.foto, '') AS foto,
                      COALESCE((SELECT MIN(k.nama_kelas) FROM kelas k WHERE k.wali_nip = g.nip), '') AS wali_kelas
               FROM guru g LEFT JOIN users u ON u.username = g.nip
               WHERE LOWER(g.nama_lengkap) LIKE ? OR g.nip LIKE ? ORDER BY g.nama_lengkap LIMIT ? OFFSET ?""",
            kw, kw, PER_HALAMAN, offset(call))
        call.ok("data" to JSONArray(rows.map { it.toJson().put("foto_url", fotoUrl(it.str("foto"))) }))
    },
    "api/kepsek/api_data_siswa.php" to { call ->
        val kw = "%" + call.param("keyword").lowercase() + "%"
        val kelas = call.param("kelas_id")
        val rows = query(
            """SELECT s.nisn, s.nama_lengkap, s.tempat_lahir, s.tanggal_lahir, s.jenis_kelamin, s.status_akun, s.foto,
                      COALESCE(k.nama_kelas, 'N/A') AS nama_kelas
               FROM siswa s LEFT JOIN kelas k ON k.kelas_id = s.kelas_id
               WHERE (LOWER(s.nama_lengkap) LIKE ? OR s.nisn LIKE ?) AND (? = '' OR CAST(s.kelas_id AS VARCHAR) = ?)
               ORDER BY s.kelas_id, s.nama_lengkap LIMIT ? OFFSET ?""",
            kw, kw, kelas, kelas, PER_HALAMAN, offset(call))
        call.ok(
            "list_kelas" to query("SELECT kelas_id, nama_kelas FROM kelas ORDER BY tingkat, nama_kelas").toJson(),
            "data" to JSONArray(rows.map {
                it.toJson().put("tanggal_lahir", tanggalIndo(it.str("tanggal_lahir"))).put("foto_url", fotoUrl(it.str("foto")))
            }),
        )
    },
    "api/kepsek/api_pengaturan_kepsek.php" to { call ->
        when (call.param("mode")) {
            "get_profil" -> {
                val p = queryOne(
                    "SELECT g.*, g.email AS email_akun, u.foto FROM guru g JOIN users u ON u.username = g.nip WHERE g.nip = ?",
                    call.param("nip")) ?: return@to call.fail("Profil tidak ditemukan")
                call.ok("data" to p.toJson().put("foto_url", fotoUrl(p.str("foto"))))
            }
            "update_profil" -> updateProfil(call)
            else -> call.fail("Mode tidak dikenal")
        }
    },
    // the full log (LogAktivitasActivity), optionally of one kind (aksi)
    "api/kepsek/api_log_aktivitas.php" to { call ->
        val aksi = call.param("aksi")
        val rows = query(
            "SELECT waktu, nama_user, aktivitas, deskripsi FROM log_aktivitas WHERE ? = '' OR aktivitas = ? ORDER BY waktu DESC, log_id DESC LIMIT 100",
            aksi, aksi)
        call.ok(
            "list_aksi" to JSONArray(query("SELECT DISTINCT aktivitas FROM log_aktivitas ORDER BY aktivitas").map { it.str("aktivitas") }),
            "data" to JSONArray(rows.map {
                obj("waktu" to waktu(it.str("waktu"), "dd-MM-yyyy HH:mm"), "user" to it.str("nama_user"),
                    "aksi" to it.str("aktivitas"), "deskripsi" to it.str("deskripsi"))
            }),
        )
    },
    // teachers' leave (InputIzinGuruActivity); statusAbsenGuru() and the reports read izin_guru
    "api/kepsek/api_izin_guru.php" to { call ->
        when (call.param("mode")) {
            "get_guru" -> call.ok("data" to query(
                "SELECT nip, nama_lengkap FROM guru WHERE status_akun = 'Aktif' AND jabatan <> 'Kepala Sekolah' ORDER BY nama_lengkap").toJson())
            "simpan_izin" -> simpanIzin(call)
            else -> call.fail("Mode tidak dikenal")
        }
    },
)

private const val PER_HALAMAN = 10

private fun offset(call: Call) = ((call.param("page").toIntOrNull() ?: 1).coerceAtLeast(1) - 1) * PER_HALAMAN

private fun fotoUrl(foto: String) = "https://sekolah.example/assets/user_photos/" + foto.ifEmpty { "user_default_photo.png" }

private fun tanggalIndo(d: String) =
    if (d.isEmpty()) "-" else LocalDate.parse(d.take(10)).format(DateTimeFormatter.ofPattern("dd MMMM yyyy", ID))
private fun waktu(ts: String, pola: String) =
    LocalDateTime.parse(ts.take(19).replace(' ', 'T')).format(DateTimeFormatter.ofPattern(pola, ID))

/** Records what a user did, at the server's clock (the dashboard and LogAktivitasActivity show it). */
fun catat(username: String, aktivitas: String, deskripsi: String) {
    val u = queryOne("SELECT nama, role_id FROM users WHERE username = ?", username)
    update("INSERT INTO log_aktivitas (waktu, username, nama_user, role_id, aktivitas, deskripsi) VALUES (?, ?, ?, ?, ?, ?)",
        Stub.now().withNano(0), username, u?.str("nama") ?: username, u?.int("role_id") ?: 0, aktivitas, deskripsi)
}

/** The head teacher's state today as his screens read it: none, masuk, pulang, izin or sakit. */
private fun statusKepsek(nip: String): String {
    val today = Stub.today()
    izinGuru(nip, today)
        ?.let { return if (it.str("jenis") == "Sakit") "sakit" else "izin" }
    val row = queryOne("SELECT status, jam_pulang FROM absen_guru WHERE nip = ? AND tanggal = ?", nip, today) ?: return "none"
    return when {
        row.str("status") == "Sakit" -> "sakit"
        row.str("status") in setOf("Izin", "Cuti") -> "izin"
        row["jam_pulang"] != null -> "pulang"
        else -> "masuk"
    }
}

private fun dashboard(call: Call) {
    if (call.param("mode") != "get_dashboard_stats") return call.fail("Mode tidak dikenal")
    val nip = call.param("nip")
    val today = Stub.today()
    fun n(sql: String, vararg p: Any?) = queryOne(sql, *p)!!.int("n")
    val guruTotal = n("SELECT COUNT(*) AS n FROM guru WHERE status_akun = 'Aktif' AND jabatan <> 'Kepala Sekolah'")
    val guruHadir = n("""SELECT COUNT(*) AS n FROM absen_guru a JOIN guru g ON g.nip = a.nip
        WHERE a.tanggal = ? AND a.status IN ('Hadir', 'Terlambat') AND g.status_akun = 'Aktif' AND g.jabatan <> 'Kepala Sekolah'""", today)
    val siswaTotal = n("SELECT COUNT(*) AS n FROM siswa WHERE status_akun = 'Aktif'")
    val siswaHadir = n("SELECT COUNT(*) AS n FROM absensi_siswa a JOIN siswa s ON s.nisn = a.nisn WHERE a.tanggal = ? AND a.status = 'H' AND s.status_akun = 'Aktif'", today)
    val pelanggaran = n("SELECT COUNT(*) AS n FROM pelanggaran_siswa WHERE tanggal BETWEEN ? AND ?", today.withDayOfMonth(1), today)
    val jurnal = n("SELECT COUNT(*) AS n FROM jurnal WHERE tanggal = ?", today)
    val logs = query(
        "SELECT waktu, nama_user, deskripsi FROM log_aktivitas WHERE waktu >= ? AND waktu < ? ORDER BY waktu DESC, log_id DESC LIMIT 5",
        today.atStartOfDay(), today.plusDays(1).atStartOfDay())
    val data = obj(
        "guru" to obj("hadir" to guruHadir, "total" to guruTotal),
        "siswa" to obj("hadir" to siswaHadir, "total" to siswaTotal),
        "pelanggaran_bulan" to pelanggaran,
        "jurnal_hari_ini" to jurnal,
        "status_absen_kepsek" to statusKepsek(nip),
        "logs" to JSONArray(logs.map { obj("waktu" to waktu(it.str("waktu"), "HH:mm"), "user" to it.str("nama_user"), "deskripsi" to it.str("deskripsi")) }),
    )
    queryOne("SELECT nama, foto FROM users WHERE username = ?", nip)
        ?.let { data.put("profil_terbaru", obj("nama" to it.str("nama"), "foto_url" to fotoUrl(it.str("foto")))) }
    call.ok("data" to data)
}

private fun submitAbsen(call: Call) {
    val nip = call.param("nip")
    queryOne("SELECT nip FROM guru WHERE nip = ?", nip) ?: return call.fail("NIP tidak terdaftar")
    val today = Stub.today()
    val now = Stub.time()
    val jam = jamSekolah(today) ?: return call.fail("Hari ini libur, tidak ada absensi")
    val koordinat = call.param("latitude") + "," + call.param("longitude")
    val status = statusKepsek(nip)
    val pukul = now.toString().take(5)
    when (val jenis = call.param("status_absensi")) {
        "Masuk", "Izin", "Sakit" -> {
            if (status != "none") return call.fail("Anda sudah mengisi absensi hari ini")
            val st = when {
                jenis != "Masuk" -> jenis
                now.isAfter(LocalTime.parse(jam.str("batas_terlambat_guru"))) -> "Terlambat"
                else -> "Hadir"
            }
            update("INSERT INTO absen_guru (nip, tanggal, jam_masuk, koordinat_masuk, status) VALUES (?, ?, ?, ?, ?)", nip, today, now, koordinat, st)
            catat(nip, "Absensi", if (jenis == "Masuk") "Absen masuk kepala sekolah ($st)" else "Absensi kepala sekolah: $jenis")
            call.ok("message" to if (jenis == "Masuk") "Absen masuk tercatat pukul $pukul ($st)" else "Status $jenis hari ini sudah tercatat")
        }
        "Pulang" -> {
            if (status != "masuk") return call.fail(if (status == "none") "Anda belum absen masuk hari ini" else "Absensi hari ini sudah selesai")
            val buka = LocalTime.parse(jam.str("jam_pulang"))
            if (now.isBefore(buka)) return call.fail("Absen pulang baru dibuka pukul ${buka.toString().take(5)}")
            update("UPDATE absen_guru SET jam_pulang = ?, koordinat_pulang = ? WHERE nip = ? AND tanggal = ?", now, koordinat, nip, today)
            catat(nip, "Absensi", "Absen pulang kepala sekolah")
            call.ok("message" to "Absen pulang tercatat pukul $pukul")
        }
        else -> call.fail("Jenis absensi tidak dikenal")
    }
}

private fun updateProfil(call: Call) {
    val nip = call.param("nip")
    val user = queryOne("SELECT * FROM users WHERE username = ? AND profile_ref = ?", nip, nip)
        ?: return call.fail("Pengguna tidak ditemukan")
    val nama = call.param("nama_lengkap")
    if (nama.isEmpty()) return call.fail("Nama wajib diisi")
    var password = user.str("password")
    val gantiPassword = call.params.containsKey("pass_lama")
    if (gantiPassword) {
        if (call.param("pass_lama") != password) return call.fail("Password lama salah")
        if (call.param("pass_baru").length < 6) return call.fail("Password baru minimal 6 karakter")
        password = call.param("pass_baru")
    }
    val tanggal = listOf("tanggal_lahir", "tmt_pengangkatan").map {
        val v = call.param(it)
        if (v.isEmpty()) null else (runCatching { LocalDate.parse(v) }.getOrNull() ?: return call.fail("Format tanggal salah: $v"))
    }
    var foto = user.str("foto")
    val upload = call.uploads["foto_baru"]?.takeIf { it.bytes.isNotEmpty() }
    if (upload != null) foto = storeFile("assets/user_photos", "kepsek_${nip}_${System.currentTimeMillis()}.jpg", upload.bytes)
    update(
        """UPDATE guru SET nama_lengkap = ?, nuptk = ?, tempat_lahir = ?, tanggal_lahir = ?, jenis_kelamin = ?, agama = ?, jabatan = ?,
           pangkat_golongan = ?, tmt_pengangkatan = ?, karpeg = ?, npwp = ?, alamat = ?, nomor_telepon = ?, email = ?,
           pendidikan_terakhir = ?, jurusan_perguruan_tinggi = ? WHERE nip = ?""",
        nama, call.param("nuptk"), call.param("tempat_lahir"), tanggal[0], call.param("jenis_kelamin").ifEmpty { "L" },
        call.param("agama"), call.param("jabatan"), call.param("pangkat_golongan"), tanggal[1], call.param("karpeg"),
        call.param("npwp"), call.param("alamat"), call.param("no_hp"), call.param("email"), call.param("pendidikan_terakhir"),
        call.param("jurusan_perguruan_tinggi"), nip)
    update("UPDATE users SET nama = ?, password = ?, foto = ? WHERE user_id = ?", nama, password, foto, user.int("user_id"))
    catat(nip, "Profil", "Memperbarui profil" + (if (gantiPassword) ", mengganti password" else "") + (if (upload != null) ", mengganti foto" else ""))
    call.ok("message" to "Profil berhasil diperbarui")
}

private fun simpanIzin(call: Call) {
    val guru = queryOne("SELECT nip, nama_lengkap FROM guru WHERE nip = ?", call.param("nip"))
        ?: return call.fail("Guru belum dipilih")
    val jenis = call.param("jenis")
    if (jenis !in setOf("Izin", "Sakit", "Cuti")) return call.fail("Jenis izin tidak dikenal")
    val mulai = runCatching { LocalDate.parse(call.param("tanggal_mulai")) }.getOrNull() ?: return call.fail("Tanggal mulai tidak valid")
    val durasi = call.param("durasi").toIntOrNull() ?: 0
    if (durasi < 1) return call.fail("Durasi minimal 1 hari")
    val selesai = mulai.plusDays(durasi - 1L)
    val kepsek = call.param("nip_kepsek")
    update("INSERT INTO izin_guru (nip, jenis, tanggal_mulai, tanggal_selesai, keterangan, dicatat_oleh, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
        guru.str("nip"), jenis, mulai, selesai, call.param("keterangan"), kepsek, Stub.now().withNano(0))
    val f = DateTimeFormatter.ofPattern("dd-MM-yyyy")
    val rentang = if (durasi == 1) mulai.format(f) else "${mulai.format(f)} s/d ${selesai.format(f)}"
    catat(kepsek, "Izin Guru", "Mencatat $jenis guru ${guru.str("nama_lengkap")} ($rentang)")
    call.ok("message" to "$jenis ${guru.str("nama_lengkap")} tercatat: $rentang")
}
