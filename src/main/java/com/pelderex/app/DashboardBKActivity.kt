/*
 * Runs a dashboard screen. It shows today's date, a live clock, the signed-in user's name and
 * photo from the USER_SESSION preferences, and a grid of menu tiles that each open another
 * activity. Each time the screen resumes, it reloads the profile, asks a version endpoint whether
 * a newer build exists, and asks the attendance endpoint for the user's status today. It then
 * recolours the attendance button, the badge and two status labels to match the answer. Both
 * network calls go through Volley and update views from their callbacks. A main-looper Handler
 * drives the clock by reposting itself each second until onDestroy removes it.
 */
package com.pelderex.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps no view references between calls. Each method looks its views up again, so the methods can
 * run in any order once setContentView has run.
 */
class DashboardBKActivity : AppCompatActivity() {

    /**
     * Read by cekUpdateAplikasi, which takes version_code, message and download_url from the JSON
     * reply.
     */
    val URL_CHECK_VERSION = "https://sekolah.example/api/version.php"
    /**
     * Posted to by cekStatusKehadiranDanHari with a mode and a nip form field. The reply is parsed
     * as JSON with status, status_absen and pesan.
     */
    private val URL_CEK_ABSEN_GURU = "https://sekolah.example/api/guru/api_absen_guru_v2.php"
    /**
     * Bound to the main looper so the clock runnable can touch views directly. onDestroy clears
     * its queue.
     */
    private val handlerJam = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // setContentView must come before every findViewById below, because the lookups search
        // this layout.
        setContentView(R.layout.activity_dashboard_bk)

        // Setting Warna Status Bar
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The flag set above is required for the window to draw statusBarColor.
        window.statusBarColor = Color.parseColor("#1E40AF") // Biru Tua BK

        val swipeRefresh = findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout)

        // Pulling down re-runs the profile load and the attendance check. The attendance result
        // arrives later through its Volley callbacks.
        swipeRefresh.setOnRefreshListener {
            this.loadDataProfil()
            this.cekStatusKehadiranDanHari()
            Toast.makeText(this, "Halaman diperbarui", Toast.LENGTH_SHORT).show()
            swipeRefresh.isRefreshing = false
        }

        // 1. SETUP AWAL TANGGAL
        val tvTanggal = findViewById<TextView>(R.id.tvTanggal)
        // The id-ID locale gives Indonesian day and month names. The date is formatted only here,
        // and the clock runnable does not touch it.
        val formatTanggal = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID"))
        tvTanggal.text = formatTanggal.format(Date())

        // 2. LOGIKA JAM DIGITAL BERJALAN (LIVE CLOCK)
        val tvJam = findViewById<TextView>(R.id.tvJam)
        // Each tick reposts the same runnable with a one-second delay, so the clock keeps running
        // until the handler's queue is cleared.
        val runnableJam = object : Runnable {
            override fun run() {
                val formatJam = SimpleDateFormat("HH:mm:ss", Locale("id", "ID"))
                tvJam.text = formatJam.format(Date())
                handlerJam.postDelayed(this, 1000) // Update per 1 detik
            }
        }
        // Posting without a delay shows a time at once instead of after the first second.
        handlerJam.post(runnableJam)

        // 3. PASANG LOGO/ICON KE SETIAP MENU (Binding Data)
        setupMenu(R.id.menuJadwal, "Jadwal Mengajar", R.drawable.ic_calendar_alt, "#F39C12")
        setupMenu(R.id.menuJurnal, "Jurnal Mengajar", R.drawable.ic_book_open, "#3C8DBC")
        setupMenu(R.id.menuNilai, "Input Nilai", R.drawable.ic_graduation_cap, "#2C3E50")
        setupMenu(R.id.menuPiket, "Menu Piket", R.drawable.ic_clipboard_check, "#1ABC9C")
        setupMenu(R.id.menuPelanggaran, "Catat Pelanggaran", R.drawable.ic_exclamation_triangle, "#E74C3C")
        setupMenu(R.id.menuKebaikan, "Tindak Lanjut", R.drawable.ic_tasks_solid, "#8E44AD")
        setupMenu(R.id.menuEkskul, "Ekstrakurikuler", R.drawable.ic_basketball_ball, "#E91E63")
        setupMenu(R.id.menuArsip, "Arsip Sekolah", R.drawable.ic_archive_solid, "#A87E62")
        setupMenu(R.id.menuAbsensiKelas, "Rekap Absen Kelas", R.drawable.ic_report_absen, "#0284C7") // Warna Biru Langit
        setupMenu(R.id.menuDataPelanggaranSiswa, "Semua Pelanggaran", R.drawable.ic_users_solid, "#C0392B") // Warna Merah Tua
        setupMenu(R.id.menuStatistikPelanggaran, "Statistik Pelanggaran", R.drawable.ic_chart_line_solid, "#2980B9")
        // 4. LOGIKA KLIK (NAVIGASI)

        // --- A. TOMBOL ABSENSI PRIBADI (GURU) ---
        findViewById<View>(R.id.btnAbsensiPribadi).setOnClickListener {
            val intent = Intent(this, AbsensiGuruActivity::class.java)
            startActivity(intent)
        }

        // --- B. MENU JADWAL MENGAJAR ---
        findViewById<View>(R.id.menuJadwal).setOnClickListener {
            val intent = Intent(this, JadwalMengajarActivity::class.java)
            startActivity(intent)
        }

        // --- C. MENU JURNAL MENGAJAR ---
        findViewById<View>(R.id.menuJurnal).setOnClickListener {
            startActivity(Intent(this, RiwayatJurnalActivity::class.java))
        }

        // --- D. MENU INPUT NILAI ---
        findViewById<View>(R.id.menuNilai).setOnClickListener {
            startActivity(Intent(this, InputNilaiActivity::class.java))
        }

        // --- E. MENU PIKET SEKOLAH ---
        findViewById<View>(R.id.menuPiket).setOnClickListener {
            startActivity(Intent(this, AbsensiSiswaPiketActivity::class.java))
        }

        // --- E. MENU PELANGGARAN ---
       findViewById<View>(R.id.menuPelanggaran).setOnClickListener {
            startActivity(Intent(this, InputPelanggaranActivity::class.java))
        }

        // --- F. MENU TINDAK LANJUT (BINAAN) ---
        findViewById<View>(R.id.menuKebaikan).setOnClickListener {
            startActivity(Intent(this, TindakLanjutActivity::class.java))
        }

        // --- G. MENU EKSKUL ---
        findViewById<View>(R.id.menuEkskul).setOnClickListener {
            startActivity(Intent(this, EkskulActivity::class.java))
        }

      // With ?. the listener is skipped when the layout has no view with that id. The earlier
      // lookups without it would throw a NullPointerException instead.
      findViewById<View>(R.id.menuArsip)?.setOnClickListener {
            val intent = Intent(this, ArsipSekolahActivity::class.java)
            startActivity(intent)
        }
        // Tombol Rekap Absensi Kelas
        findViewById<View>(R.id.menuAbsensiKelas)?.setOnClickListener {
            val intent = Intent(this, LaporanAbsensiKelasActivity::class.java)
            startActivity(intent)
        }
        // =========================================================
        // --- TOMBOL DATA PELANGGARAN ---
        // =========================================================
        findViewById<View>(R.id.menuDataPelanggaranSiswa)?.setOnClickListener {
            val intent = Intent(this, SemuaPelanggaranActivity::class.java)
            startActivity(intent)
        }
        // =========================================================
        // --- TOMBOL STATISTIK PELANGGARAN ---
        // =========================================================
        findViewById<View>(R.id.menuStatistikPelanggaran)?.setOnClickListener {
            val intent = Intent(this, StatistikPelanggaranActivity::class.java)
            startActivity(intent)
        }
        // 5. LOGIKA PROFIL USER & LOGOUT
        val sp = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)

        // Klik Foto Profil / Nama untuk ke Pengaturan Profil
        findViewById<View>(R.id.layoutProfilRight).setOnClickListener {
            startActivity(Intent(this, PengaturanActivity::class.java))
        }

        // Tombol Keluar dengan Konfirmasi Dialog
        findViewById<TextView>(R.id.btnLogout).setOnClickListener {
            val builder = androidx.appcompat.app.AlertDialog.Builder(this)
            builder.setTitle("Konfirmasi Logout")
            builder.setMessage("Apakah Anda yakin ingin keluar")

            // Clearing removes every key in USER_SESSION, including NIP_USERNAME, SESSION_NAME and
            // FOTO_PROFIL read elsewhere in this class. apply writes in the background.
            builder.setPositiveButton("Ya, Keluar") { _, _ ->
                sp.edit().clear().apply() // Hapus Sesi

                // Kembali ke Halaman Login
                val intent = Intent(this, LoginActivity::class.java)
                // NEW_TASK together with CLEAR_TASK drops every activity in the current task, so
                // Back from the login screen cannot return to this dashboard.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()

                Toast.makeText(this, "Berhasil Keluar", Toast.LENGTH_SHORT).show()
            }

            // Cancel only dismisses the dialog and leaves the session intact.
            builder.setNegativeButton("Batal") { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        }

        // Panggil pertama kali saat aplikasi dibuka
        loadDataProfil()
    }


    /**
     * Runs after onCreate and again whenever the user comes back from a child screen, so all three
     * refreshes repeat on each return.
     */
    override fun onResume() {
        super.onResume()
        loadDataProfil() // Refresh profil kalau baru balik dari halaman lain
        cekUpdateAplikasi()

        // Cek hari & status absen hari ini
        cekStatusKehadiranDanHari()
        }

        /**
         * Sets the attendance button, badge, two status labels and the duty tile from the weekday
         * and, on other days than Sunday, from a server reply. Because it runs on every resume and
         * refresh, each branch sets the properties the other branch changed. For example, the duty
         * tile is re-enabled and made opaque on a weekday after a Sunday run disabled it. On
         * Sunday no request is sent. On other days the views first show a checking state, then the
         * Volley success or error callback replaces it.
         */
        private fun cekStatusKehadiranDanHari() {

            val btnAbsen = findViewById<MaterialButton>(R.id.btnAbsensiPribadi)
            val cardBadge = findViewById<CardView>(R.id.cardBadgeStatusAbsen)
            val tvBadge = findViewById<TextView>(R.id.tvBadgeStatusAbsen)
            val menuPiket = findViewById<View>(R.id.menuPiket) // Tombol PIKET SEKOLAH

            // Info titik Absen Masuk dan Pulang di tengah
            val tvStatusMasukInfo = findViewById<TextView>(R.id.tvStatusMasukInfo)
            val tvStatusPulangInfo = findViewById<TextView>(R.id.tvStatusPulangInfo)

            val calendar = java.util.Calendar.getInstance()
            // DAY_OF_WEEK is taken in the device's default time zone. Calendar numbers Sunday 1
            // and Saturday 7, and only Sunday takes the holiday branch.
            val hariIndex = calendar.get(java.util.Calendar.DAY_OF_WEEK)
            val isMinggu = (hariIndex == java.util.Calendar.SUNDAY)

            if (isMinggu) {

                // ==========================================
                // LOGIKA JIKA HARI MINGGU
                // ==========================================
                btnAbsen.text = "LIBUR (HARI MINGGU)"
                btnAbsen.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#E0E0E0"))
                btnAbsen.setTextColor(Color.parseColor("#4B5563"))
                // A disabled button receives no taps, so the click listener set in onCreate cannot
                // open the attendance screen.
                btnAbsen.isEnabled = false

                cardBadge.setCardBackgroundColor(Color.parseColor("#9CA3AF"))
                tvBadge.text = "TERKUNCI"

                // ✨ UPDATE INFO TENGAH LIBUR
                tvStatusMasukInfo.text = "Libur"
                tvStatusMasukInfo.setTextColor(Color.parseColor("#94A3B8"))
                tvStatusPulangInfo.text = "Libur"
                tvStatusPulangInfo.setTextColor(Color.parseColor("#94A3B8"))

                // DISABLE PIKET (Minggu Gak Boleh Entry Piket)
                menuPiket.isEnabled = false
                menuPiket.alpha = 0.5f

            } else {
                // ==========================================
                // HARI KERJA (SENIN - SABTU)
                // ==========================================

                // AKTIFKAN MENU PIKET
                menuPiket.isEnabled = true
                menuPiket.alpha = 1.0f

                // Resets to the enabled check-in look before the request, since an earlier call
                // may have left the button disabled, relabelled or grey.
                btnAbsen.isEnabled = true
                btnAbsen.setText("Absen Masuk") // Default awal
                btnAbsen.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#90EE90"))
                btnAbsen.setTextColor(Color.parseColor("#FFFFFF"))

                cardBadge.setCardBackgroundColor(Color.parseColor("#EF4444"))
                // These checking placeholders stay until one of the callbacks below overwrites
                // them.
                tvBadge.text = "Mengecek..."

                // ✨ UPDATE INFO TENGAH (Status Masuk)
                tvStatusMasukInfo.text = "Mengecek..."
                tvStatusMasukInfo.setTextColor(Color.parseColor("#94A3B8")) // Warna Abu
                tvStatusPulangInfo.text = "Mengecek..."
                tvStatusPulangInfo.setTextColor(Color.parseColor("#94A3B8")) // Warna Abu

                // Ambil NIP buat ngecek ke server
                val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
                // The NIP from the session is the only identity sent with the request.
                val nipGuru = sharedPref.getString("NIP_USERNAME", "") ?: ""

                // Sent on the app's one request queue.
                val requestQueue = AppRequestQueue.get(this)

                // The first lambda handles the reply body. The second is the error listener, which
                // Volley calls for failures such as no connection, timeouts or non-2xx replies.
                val stringRequest = object : com.android.volley.toolbox.StringRequest(
                    com.android.volley.Request.Method.POST, URL_CEK_ABSEN_GURU,
                    { response ->
                        try {
                            val jsonResponse = org.json.JSONObject(response)
                            if (jsonResponse.getString("status") == "success") {

                                // A missing status_absen becomes belum, which matches no case and
                                // falls through to the else branch showing the check-in state.
                                val statusHariIni = jsonResponse.optString("status_absen", "belum")
                                val pesanServer = jsonResponse.optString("pesan", "")

                                // Only "masuk" and the fallback leave the button enabled. "masuk"
                                // turns it into the check-out action. izin, sakit, cuti,
                                // menunggu_pulang, pulang and terlambat_masuk all disable it.
                                when (statusHariIni) {
                                    "masuk" -> {
                                        btnAbsen.isEnabled = true
                                        // Only the label and colours change. The click listener
                                        // set in onCreate stays the same.
                                        btnAbsen.setText("Absen Pulang")
                                        btnAbsen.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#F59E0B"))
                                        cardBadge.setCardBackgroundColor(Color.parseColor("#10B981"))
                                        tvBadge.text = pesanServer

                                        // ✨ UPDATE INFO TENGAH (Masuk Sukses)
                                        tvStatusMasukInfo.text = "Sudah Absen"
                                        tvStatusMasukInfo.setTextColor(Color.parseColor("#10B981")) // Hijau
                                        tvStatusPulangInfo.text = "Belum Absen"
                                        tvStatusPulangInfo.setTextColor(Color.parseColor("#EF4444")) // Merah
                                    }
                                    "izin", "sakit", "cuti" -> {
                                        // The leave-type answers share one branch. Only the label
                                        // differs, e.g. "sakit" → "Status: Sakit".
                                        val statusTeks = statusHariIni.replaceFirstChar { it.uppercase() }

                                        btnAbsen.isEnabled = false
                                        btnAbsen.text = "Status: $statusTeks"
                                        btnAbsen.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#3B82F6")) // Biru
                                        cardBadge.setCardBackgroundColor(Color.parseColor("#3B82F6"))
                                        tvBadge.text = pesanServer

                                        // ✨ UPDATE INFO TENGAH (Izin/Sakit)
                                        tvStatusMasukInfo.text = statusTeks
                                        tvStatusMasukInfo.setTextColor(Color.parseColor("#3B82F6")) // Biru
                                        tvStatusPulangInfo.text = statusTeks
                                        tvStatusPulangInfo.setTextColor(Color.parseColor("#3B82F6")) // Biru
                                    }
                                    "menunggu_pulang" -> {
                                        btnAbsen.isEnabled = false
                                        // The time in this label is fixed text and is not taken
                                        // from the server reply.
                                        btnAbsen.text = "Tunggu Jam 13:30"
                                        btnAbsen.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#9E9E9E"))
                                        cardBadge.setCardBackgroundColor(Color.parseColor("#F59E0B"))
                                        tvBadge.text = pesanServer

                                        // ✨ UPDATE INFO TENGAH
                                        tvStatusMasukInfo.text = "Sudah Absen"
                                        tvStatusMasukInfo.setTextColor(Color.parseColor("#10B981")) // Hijau
                                        tvStatusPulangInfo.text = "Belum Waktunya"
                                        tvStatusPulangInfo.setTextColor(Color.parseColor("#F59E0B")) // Oranye
                                    }
                                    "pulang" -> {
                                        btnAbsen.isEnabled = false
                                        btnAbsen.text = "Selesai"
                                        btnAbsen.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#9E9E9E"))
                                        cardBadge.setCardBackgroundColor(Color.parseColor("#3B82F6"))
                                        tvBadge.text = pesanServer

                                        // ✨ UPDATE INFO TENGAH (Hari Selesai)
                                        tvStatusMasukInfo.text = "Sudah Absen"
                                        tvStatusMasukInfo.setTextColor(Color.parseColor("#10B981")) // Hijau
                                        tvStatusPulangInfo.text = "Sudah Absen"
                                        tvStatusPulangInfo.setTextColor(Color.parseColor("#10B981")) // Hijau
                                    }
                                    "terlambat_masuk" -> {
                                        btnAbsen.isEnabled = false
                                        btnAbsen.text = "Absen Masuk Ditutup"
                                        btnAbsen.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#9E9E9E"))
                                        cardBadge.setCardBackgroundColor(Color.parseColor("#EF4444"))
                                        tvBadge.text = pesanServer

                                        // ✨ UPDATE INFO TENGAH
                                        tvStatusMasukInfo.text = "Terlewat"
                                        tvStatusMasukInfo.setTextColor(Color.parseColor("#EF4444")) // Merah
                                        tvStatusPulangInfo.text = "Dibatalkan"
                                        tvStatusPulangInfo.setTextColor(Color.parseColor("#94A3B8")) // Abu
                                    }
                                    else -> {
                                        // Covers belum and any value not listed above, and shows
                                        // the not-yet-checked-in state.
                                        btnAbsen.isEnabled = true
                                        btnAbsen.setText("Absen Masuk")
                                        btnAbsen.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#90EE90"))
                                        cardBadge.setCardBackgroundColor(Color.parseColor("#EF4444"))
                                        tvBadge.text = pesanServer

                                        // ✨ UPDATE INFO TENGAH (Belum Absen)
                                        tvStatusMasukInfo.text = "Belum Absen"
                                        tvStatusMasukInfo.setTextColor(Color.parseColor("#EF4444")) // Merah
                                        tvStatusPulangInfo.text = "-"
                                        tvStatusPulangInfo.setTextColor(Color.parseColor("#94A3B8")) // Abu
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Reached when the body is not JSON or lacks status. Only the badge
                            // and the two label texts change. The button and all colours keep the
                            // values set before the request.
                            tvBadge.text = "Gagal Mengecek"
                            tvStatusMasukInfo.text = "Error"
                            tvStatusPulangInfo.text = "Error"
                        }
                    },
                    {
                        // The button is disabled and greyed, so no attendance screen opens while
                        // the status is unknown.
                        tvBadge.text = "TIDAK ADA KONEKSI"
                        cardBadge.setCardBackgroundColor(Color.parseColor("#9CA3AF"))
                        btnAbsen.isEnabled = false
                        btnAbsen.text = "Offline / Gangguan"

                        btnAbsen.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#E0E0E0"))
                        btnAbsen.setTextColor(Color.parseColor("#757575"))

                        tvStatusMasukInfo.text = "Offline"
                        tvStatusMasukInfo.setTextColor(Color.parseColor("#94A3B8"))
                        tvStatusPulangInfo.text = "Offline"
                        tvStatusPulangInfo.setTextColor(Color.parseColor("#94A3B8"))
                    }
                ) {
                    // Volley calls this while building the POST body and form-encodes the map, so
                    // both fields reach the endpoint as form parameters.
                    override fun getParams(): MutableMap<String, String> {
                        val params = HashMap<String, String>()
                        params["mode"] = "cek_status_hari_ini"
                        params["nip"] = nipGuru
                        return params
                    }
                }
                // add returns at once. The callbacks above run later on the main thread, possibly
                // after the user has left this screen.
                requestQueue.add(stringRequest)
                }
        }

    /**
     * Reads the name and photo from USER_SESSION on each call, so values saved to those keys
     * elsewhere show up on the next resume.
     */
    private fun loadDataProfil() {
        val sp = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)

        // The default text is shown when SESSION_NAME has never been stored.
        val namaUntukDitampilkan = sp.getString("SESSION_NAME", "Guru BK Sekolah")
        val tvNama = findViewById<TextView>(R.id.tvNamaGuru)
        tvNama.text = namaUntukDitampilkan

        // FOTO PROFIL
        val namaFileFoto = sp.getString("FOTO_PROFIL", "user_default_photo.png")
        val BASE_URL_PHOTO = "https://sekolah.example/assets/user_photos/"

        // A stored value starting with http is used as a full URL. Anything else is taken as a
        // file name under the base path, e.g. a.png becomes the base URL followed by a.png.
        val finalUrl = if (namaFileFoto != null && namaFileFoto.startsWith("http")) {
            namaFileFoto
        } else {
            BASE_URL_PHOTO + namaFileFoto
        }

        // Glide.with(this) ties the load to this activity's lifecycle. The placeholder shows while
        // loading, the same icon replaces the image if the load fails, and a loaded image is
        // cropped to a circle.
        Glide.with(this)
            .load(finalUrl)
            .placeholder(R.drawable.ic_users_solid)
            .error(R.drawable.ic_users_solid)
            .circleCrop()
            .into(findViewById<ImageView>(R.id.ivProfilGuru))
    }

    // Fungsi bantuan (Helper) untuk memasang label & ikon menu
    private fun setupMenu(layoutId: Int, label: String, iconResId: Int, colorHex: String) {
        // The tile is found first, and tvLabel and ivIcon are then searched inside it. Every tile
        // repeats those child ids, so a lookup on the whole activity would find only the first
        // tile's views.
        val menuLayout = findViewById<View>(layoutId)
        // A missing tile is skipped without error, so an id absent from the layout leaves nothing
        // to fill.
        if (menuLayout != null) {
            val tvLabel = menuLayout.findViewById<TextView>(R.id.tvLabel)
            tvLabel.text = label

            val ivIcon = menuLayout.findViewById<ImageView>(R.id.ivIcon)
            // The icon is then tinted with colorHex. Color.parseColor throws
            // IllegalArgumentException for a malformed string, such as one without the leading #.
            ivIcon.setImageResource(iconResId)

            // Pewarnaan (Tinting)
            ivIcon.setColorFilter(Color.parseColor(colorHex))
        }
    }

    /**
     * Fetches the version JSON. If the server's version_code is higher than the installed one, it
     * shows a dialog that Back and outside taps cannot close. The dialog's only button opens
     * download_url and then closes every activity in the task. Parse errors and network errors are
     * ignored, so the app keeps running when the check fails.
     */
    private fun cekUpdateAplikasi() {
        val request = object : com.android.volley.toolbox.StringRequest(
            com.android.volley.Request.Method.GET,
            URL_CHECK_VERSION,
            { response ->
                try {
                    val json = org.json.JSONObject(response)
                    // A missing or non-numeric version_code becomes 0, which never exceeds the
                    // installed code, since Android requires a positive version code.
                    val serverVersion = json.optInt("version_code", 0)
                    val pInfo = packageManager.getPackageInfo(packageName, 0)
                    // longVersionCode exists from API 28, and older devices read the int
                    // versionCode. Example: server 12 and local 11 show the dialog, while server
                    // 11 or lower does nothing.
                    val localVersion = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) pInfo.longVersionCode.toInt() else pInfo.versionCode

                    // ⚠️ LOGIKA POPUP UPDATE WAJIB
                    if (serverVersion > localVersion) {
                        // The reply can arrive after the activity has started finishing, and
                        // showing a dialog on a finished window would throw.
                        if (!isFinishing && !isDestroyed) {
                            val builder = androidx.appcompat.app.AlertDialog.Builder(this)
                            builder.setTitle("Update Wajib Tersedia")

                            // Ambil teks dari server, atau pakai teks default kalau tidak ada
                            val pesanWajibUpdate = json.optString("message", "Pembaruan penting tersedia. Anda harus memperbarui aplikasi untuk dapat melanjutkannya.")
                            builder.setMessage(pesanWajibUpdate)

                            // 1. DIALOG DIKUNCI (User nggak bisa nutup tanpa update)
                            builder.setCancelable(false)

                            // 2. Tidak ada tombol batal, hanya UPDATE SEKARANG
                            builder.setPositiveButton("UPDATE SEKARANG") { _, _ ->
                                try {
                                    // If no app can open the link, startActivity throws, the catch
                                    // ignores it and finishAffinity is skipped.
                                    val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(json.optString("download_url")))
                                    startActivity(intent)
                                    // finishAffinity() biar aplikasi ditutup setelah membuka link update
                                    finishAffinity()
                                } catch (e: Exception) { }
                            }

                            // show builds and displays the dialog. setCancelable(false) keeps it
                            // up until its button is pressed.
                            builder.show()
                        }
                    }
                } catch (e: Exception) { }
            },
            { /* Error diabaikan */ }) {
            // Always reports no cache entry for this request.
            override fun getCacheEntry(): com.android.volley.Cache.Entry? { return null }
        }
        // Queued the same way as the attendance request. The listeners run later on the main
        // thread.
        AppRequestQueue.get(this).add(request)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback and message, which stops the self-reposting
        // clock. Without this the handler would keep posting after the activity is gone.
        handlerJam.removeCallbacksAndMessages(null)
    }
}
