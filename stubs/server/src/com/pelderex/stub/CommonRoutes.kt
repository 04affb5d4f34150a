package com.pelderex.stub

/** Login, the school logo and the app version: every role's first calls. */
val commonRoutes: Map<String, Handler> = mapOf(
    "api/login.php" to ::login,
    "api/api_get_logo.php" to { call ->
        val logo = queryOne("SELECT logo_file FROM profil_sekolah ORDER BY id LIMIT 1")?.str("logo_file") ?: ""
        if (logo.isEmpty()) call.fail("Logo belum diatur") else call.ok("logo_file" to logo)
    },
    "api/version.php" to ::version,
    "api/version.json" to ::version,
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
