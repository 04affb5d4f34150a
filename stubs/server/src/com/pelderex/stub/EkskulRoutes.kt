package com.pelderex.stub

import org.json.JSONArray
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** Extracurriculars: the coach's ekskul, sessions (kegiatan), members and their attendance. */
val ekskulRoutes: Map<String, Handler> = mapOf(
    // the ekskul the teacher coaches, with role and group ('' = the whole ekskul)
    "api/guru/api_get_ekskul_guru.php" to { call ->
        val rows = query(
            "SELECT e.ekskul_id, e.nama_ekskul, p.peran, e.metode_absensi, p.nama_kelompok FROM ekskul_pembina p " +
                "JOIN ekskul e ON e.ekskul_id = p.ekskul_id WHERE p.nip = ? AND e.status = 'Aktif' ORDER BY e.nama_ekskul, p.nama_kelompok",
            call.param("nip"))
        if (rows.isEmpty()) call.fail("Anda belum terdaftar sebagai pembina ekstrakurikuler") else call.ok("data" to rows.toJson())
    },
    // the session of this ekskul and group that runs today and has not ended yet
    "api/guru/api_check_kegiatan_aktif.php" to { call ->
        val now = Stub.time()
        val k = query(
            "SELECT kegiatan_id, materi, jam_mulai, jam_selesai FROM ekskul_kegiatan WHERE ekskul_id = ? AND nama_kelompok = ? " +
                "AND tanggal = ? AND status = 'Aktif' ORDER BY kegiatan_id DESC",
            call.param("ekskul_id"), call.param("nama_kelompok"), Stub.today(),
        ).firstOrNull { val mulai = time(it["jam_mulai"]); val selesai = time(it["jam_selesai"]); !selesai.isAfter(mulai) || !now.isAfter(selesai) }
        if (k == null) call.json(obj("status" to "not_found", "message" to "Tidak ada sesi aktif"))
        else call.json(obj("status" to "found", "data" to obj("kegiatan_id" to k.str("kegiatan_id"), "materi" to k.str("materi"))))
    },
    "api/guru/api_get_anggota_ekskul.php" to { call ->
        call.ok("data" to anggota(call.param("ekskul_id"), call.param("nama_kelompok")).toJson())
    },
    // a new session today; the app sends no date
    "api/guru/api_simpan_kegiatan_ekskul.php" to { call ->
        val ekskul = queryOne("SELECT * FROM ekskul WHERE ekskul_id = ?", call.param("ekskul_id"))
        val mulai = runCatching { LocalTime.parse(call.param("jam_mulai")) }.getOrNull()
        val selesai = runCatching { LocalTime.parse(call.param("jam_selesai")) }.getOrNull()
        when {
            ekskul == null -> call.fail("Ekskul tidak ditemukan")
            mulai == null || selesai == null -> call.fail("Format jam tidak valid")
            call.param("materi").isEmpty() || call.param("lokasi").isEmpty() -> call.fail("Materi dan lokasi wajib diisi")
            else -> {
                val id = update(
                    "INSERT INTO ekskul_kegiatan (ekskul_id, nama_kelompok, tanggal, jam_mulai, jam_selesai, materi, lokasi, metode_absensi, nip, status, created_at) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'Aktif', ?)",
                    ekskul.int("ekskul_id"), call.param("nama_kelompok"), Stub.today(), mulai, selesai, call.param("materi"),
                    call.param("lokasi"), ekskul.str("metode_absensi"), call.param("nip"), Stub.now())
                call.ok("message" to "Sesi berhasil dibuat", "kegiatan_id" to id.toString())
            }
        }
    },
    // the members of the session's group, with their status in it ("Belum" when none)
    "api/guru/api_get_list_siswa_absensi.php" to { call ->
        val k = kegiatan(call.param("kegiatan_id")) ?: return@to call.fail("Sesi tidak ditemukan")
        call.ok("data" to anggota(k.str("ekskul_id"), k.str("nama_kelompok"), k.int("kegiatan_id")).toJson())
    },
    // one member's status in a session (Hadir/Sakit/Izin/Alpa, or "hapus" to clear it); a scanned card uses it too
    "api/guru/api_update_absen_manual.php" to { call ->
        val k = kegiatan(call.param("kegiatan_id")) ?: return@to call.fail("Sesi tidak ditemukan")
        val nisn = call.param("nisn")
        val status = call.param("status")
        val siswa = queryOne("SELECT nama_lengkap FROM siswa WHERE nisn = ?", nisn) ?: return@to call.fail("Kartu tidak dikenal: $nisn")
        val nama = siswa.str("nama_lengkap")
        if (anggota(k.str("ekskul_id"), k.str("nama_kelompok")).none { it.str("nisn") == nisn })
            return@to call.fail("$nama bukan anggota ${k.str("nama_ekskul")}${k.str("nama_kelompok").let { if (it.isEmpty()) "" else " ($it)" }}")
        val lama = queryOne("SELECT status_kehadiran FROM ekskul_absensi WHERE kegiatan_id = ? AND nisn = ?", k.int("kegiatan_id"), nisn)?.str("status_kehadiran")
        when {
            status == "hapus" -> {
                update("DELETE FROM ekskul_absensi WHERE kegiatan_id = ? AND nisn = ?", k.int("kegiatan_id"), nisn)
                call.ok("message" to "Absen $nama dihapus", "nisn" to nisn, "nama_lengkap" to nama)
            }
            status !in listOf("Hadir", "Sakit", "Izin", "Alpa") -> call.fail("Status tidak valid")
            lama == status -> call.json(obj("status" to "warning", "message" to "$nama sudah tercatat $status", "nisn" to nisn, "nama_lengkap" to nama))
            else -> {
                if (lama == null) update("INSERT INTO ekskul_absensi (kegiatan_id, nisn, status_kehadiran, waktu_absen, nip) VALUES (?, ?, ?, ?, ?)",
                    k.int("kegiatan_id"), nisn, status, Stub.now(), call.param("nip"))
                else update("UPDATE ekskul_absensi SET status_kehadiran = ?, waktu_absen = ?, nip = ? WHERE kegiatan_id = ? AND nisn = ?",
                    status, Stub.now(), call.param("nip"), k.int("kegiatan_id"), nisn)
                call.ok("message" to "$nama: $status", "nisn" to nisn, "nama_lengkap" to nama)
            }
        }
    },
    // the sessions of the ekskul (a group coach: of the group), newest first, with their counts; filter_bulan = yyyy-MM
    "api/guru/api_get_riwayat_ekskul.php" to { call ->
        val grup = call.param("nama_kelompok")
        val where = "k.ekskul_id = ?" + if (grup.isEmpty()) "" else " AND k.nama_kelompok = ?"
        val args = listOfNotNull(call.param("ekskul_id"), grup.ifEmpty { null })
        val months = query("SELECT DISTINCT FORMATDATETIME(k.tanggal, 'yyyy-MM') AS m FROM ekskul_kegiatan k WHERE $where ORDER BY m DESC", *args.toTypedArray())
        val bulan = call.param("filter_bulan")
        val rows = query(
            "SELECT k.kegiatan_id, k.tanggal, k.jam_mulai, k.jam_selesai, k.materi, k.lokasi, k.nama_kelompok, " +
                "COUNT(CASE WHEN a.status_kehadiran = 'Hadir' THEN 1 END) AS jum_hadir, COUNT(CASE WHEN a.status_kehadiran = 'Sakit' THEN 1 END) AS jum_sakit, " +
                "COUNT(CASE WHEN a.status_kehadiran = 'Izin' THEN 1 END) AS jum_izin, COUNT(CASE WHEN a.status_kehadiran = 'Alpa' THEN 1 END) AS jum_alpa " +
                "FROM ekskul_kegiatan k LEFT JOIN ekskul_absensi a ON a.kegiatan_id = k.kegiatan_id WHERE $where" +
                (if (bulan.isEmpty()) "" else " AND FORMATDATETIME(k.tanggal, 'yyyy-MM') = ?") +
                " GROUP BY k.kegiatan_id, k.tanggal, k.jam_mulai, k.jam_selesai, k.materi, k.lokasi, k.nama_kelompok ORDER BY k.tanggal DESC, k.jam_mulai DESC, k.kegiatan_id DESC",
            *(args + listOfNotNull(bulan.ifEmpty { null })).toTypedArray())
        val fmt = DateTimeFormatter.ofPattern("d MMMM yyyy", ID)
        call.ok(
            "available_months" to JSONArray(months.map { it.str("m") }),
            "data" to rows.map { r -> val d = LocalDate.parse(r.str("tanggal")); r + ("tanggal_fmt" to "${hari(d)}, ${d.format(fmt)}") }.toJson(),
        )
    },
)

private fun time(v: Any?): LocalTime = LocalTime.parse(v.toString())

private fun kegiatan(id: String) = queryOne(
    "SELECT k.kegiatan_id, k.ekskul_id, k.nama_kelompok, e.nama_ekskul FROM ekskul_kegiatan k JOIN ekskul e ON e.ekskul_id = k.ekskul_id WHERE k.kegiatan_id = ?", id)

/** Active members of an ekskul (of one group when [grup] is not ''), with their status in session [kegiatanId]; the
 *  students recorded in that session are listed too. */
private fun anggota(ekskulId: String, grup: String, kegiatanId: Int = 0): List<Map<String, Any?>> = query(
    "SELECT s.nisn, s.nama_lengkap, COALESCE(kl.nama_kelas, '-') AS nama_kelas, COALESCE(a.nama_kelompok, '') AS nama_kelompok, " +
        "COALESCE(b.status_kehadiran, 'Belum') AS status_kehadiran FROM siswa s LEFT JOIN kelas kl ON kl.kelas_id = s.kelas_id " +
        "LEFT JOIN ekskul_anggota a ON a.nisn = s.nisn AND a.ekskul_id = ? LEFT JOIN ekskul_absensi b ON b.nisn = s.nisn AND b.kegiatan_id = ? " +
        "WHERE (a.status = 'Aktif' AND (? = '' OR a.nama_kelompok = ?)) OR b.id IS NOT NULL ORDER BY a.nama_kelompok, s.nama_lengkap",
    ekskulId, kegiatanId, grup, grup)
