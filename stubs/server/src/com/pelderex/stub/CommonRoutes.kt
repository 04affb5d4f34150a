package com.pelderex.stub

import java.time.LocalDate
import java.time.LocalTime

/** Login, the school logo and the app version: every role's first calls. */
val commonRoutes: Map<String, Handler> = mapOf(
    "api/login.php" to ::login,
    "api/api_get_logo.php" to { call ->
        val logo = queryOne("SELECT logo_file FROM profil_sekolah ORDER BY id LIMIT 1")?.str("logo_file") ?: ""
        if (logo.isEmpty()) call.fail("Logo belum diatur") else call.ok("logo_file" to logo)
    },
    "api/version.php" to ::version,
    "api/version.json" to ::version,
    // a teacher's state today, for the guru, BK and piket screens (check-in itself: api/guru/api_absen_guru.php)
    "api/guru/api_absen_guru_v2.php" to { call ->
        if (call.param("mode") != "cek_status_hari_ini") return@to call.fail("Mode tidak dikenal")
        val (status, pesan) = statusAbsenGuru(call.param("nip"))
        call.ok("status_absen" to status, "pesan" to pesan)
    },
)

private fun login(call: Call) {
    val username = call.param("username")
    val user = queryOne("SELECT * FROM users WHERE username = ?", username)
    if (user == null || user.str("password") != call.param("password")) return call.fail("Username atau password salah")
    if (user.str("status_akun") != "Aktif") return call.fail("Akun tidak aktif")
    update("UPDATE users SET last_login = ? WHERE user_id = ?", Stub.now(), user.int("user_id"))
    val wali = if (user.int("role_id") in 2..4)
        queryOne("SELECT COUNT(*) AS n FROM kelas WHERE wali_nip = ?", user.str("profile_ref"))!!.int("n") else 0
    call.ok(
        "message" to "Login berhasil",
        "data" to obj(
            "user_id" to user.int("user_id"),
            "username" to user.str("username"),
            "profile_type" to user.str("profile_type"),
            "profile_ref" to user.str("profile_ref"),
            "role_id" to user.int("role_id"),
            "is_walikelas" to wali,
            "nama_pengguna_asli" to user.str("nama"),
            "foto_profil" to user.str("foto"),
        ),
    )
}

private fun version(call: Call) {
    val v = queryOne("SELECT * FROM app_version ORDER BY version_code DESC LIMIT 1")
        ?: return call.fail("Versi belum diatur")
    call.ok(
        "version_code" to v.int("version_code"),
        "version_name" to v.str("version_name"),
        "download_url" to v.str("download_url"),
        "message" to v.str("message"),
        "force_update" to (v.int("force_update") == 1),
    )
}

/** The Indonesian name of a day, as the timetable and jam_sekolah hold it. */
fun hari(date: LocalDate = Stub.today()): String =
    listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu")[date.dayOfWeek.value - 1]

/** The school day's times (jam_masuk, batas_masuk_guru, jam_pulang, …), or null on a day without school. */
fun jamSekolah(date: LocalDate = Stub.today()) = queryOne("SELECT * FROM jam_sekolah WHERE hari = ?", hari(date))

/** The head teacher's leave entry (izin_guru) covering a teacher's day, the latest first, or null. */
fun izinGuru(nip: String, d: LocalDate) =
    queryOne("SELECT jenis FROM izin_guru WHERE nip = ? AND ? BETWEEN tanggal_mulai AND tanggal_selesai ORDER BY izin_id DESC", nip, d)

/**
 * A teacher's attendance state today, as every teacher screen reads it (status_absen, pesan): leave entered by the
 * head teacher first, then the day's record against the school's times.
 */
fun statusAbsenGuru(nip: String): Pair<String, String> {
    val today = Stub.today()
    izinGuru(nip, today)
        ?.let { return it.str("jenis").lowercase() to "Anda tercatat ${it.str("jenis")} hari ini" }
    val jam = jamSekolah(today) ?: return "libur" to "Hari libur"
    val row = queryOne("SELECT * FROM absen_guru WHERE nip = ? AND tanggal = ?", nip, today)
    val now = Stub.time()
    return when {
        row == null && now.isAfter(jam["batas_masuk_guru"].toString().let(LocalTime::parse)) ->
            "terlambat_masuk" to "Batas absen masuk sudah lewat"
        row == null -> "belum" to "Belum absen masuk"
        row["jam_pulang"] != null -> "pulang" to "Sudah absen pulang"
        now.isBefore(LocalTime.parse(jam["jam_pulang"].toString())) -> "menunggu_pulang" to "Sudah absen masuk"
        else -> "masuk" to "Silakan absen pulang"
    }
}
