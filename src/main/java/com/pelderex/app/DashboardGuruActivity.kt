/*
 * Runs a teacher's home screen: it shows a live date and clock, the cached profile name and photo,
 * a grid of menu tiles that open other screens, and a logout confirmation. Attendance state,
 * homeroom-menu visibility and a required-update check come from POST or GET string requests added
 * to AppRequestQueue.get(this); their callbacks write straight into views found by id. All the
 * code reads one SharedPreferences file, "USER_SESSION", using the keys SESSION_NAME, FOTO_PROFIL,
 * PROFILE_REF and IS_WALI_KELAS. onResume and pull-to-refresh re-run the loaders, and onDestroy
 * must stop the clock runnable.
 */
package com.pelderex.app

import android.annotation.SuppressLint
import android.graphics.Color
import android.content.res.ColorStateList
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Cache
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class DashboardGuruActivity : AppCompatActivity() {

    /**
     * Only cekUpdateAplikasi uses this GET endpoint; it expects JSON with version_code, and
     * optionally message and download_url.
     */
    val URL_CHECK_VERSION = "https://school-portal.example/api/version.php"
    /**
     * cekStatusKehadiranDanHari posts mode and nip here and reads status, status_absen and pesan
     * from the JSON reply.
     */
    private val URL_CEK_ABSEN_GURU = "https://school-portal.example/api/guru/api_absen_guru_v2.php"
    /**
     * cekStatusWaliKelasDariServer posts nip here and reads status and the boolean is_wali_kelas
     * from the reply.
     */
    private val URL_CEK_WALI_KELAS = "https://school-portal.example/api/guru/cek_wali_kelas.php"
    /**
     * The handler is bound to the main looper, so the clock runnable can set tvJam directly;
     * onDestroy clears its queue.
     */
    private val handlerJam = Handler(Looper.getMainLooper())

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_dashboard_guru)

        // statusBarColor only takes effect when the window draws its own system bar backgrounds,
        // so this flag is set before the color.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#1E40AF")

        // SETUP PULL TO REFRESH
        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Each of the three loaders sends its own request, and nothing orders their replies. The
        // spinner is cleared at the end of this block, right after the requests are queued, so it
        // does not wait for any reply.
        swipeRefresh.setOnRefreshListener {
            loadDataProfil()
            cekStatusKehadiranDanHari()

            // Refresh status wali kelas saat layar ditarik
            cekStatusWaliKelasDariServer()

            Toast.makeText(this, "Halaman diperbarui", Toast.LENGTH_SHORT).show()
            swipeRefresh.isRefreshing = false
        }

        // This one instance is captured by the logout handler below and read for the cached
        // homeroom flag.
        val sp = getSharedPreferences("USER_SESSION", MODE_PRIVATE)

        // LOGIKA JAM DIGITAL
        val tvTanggal = findViewById<TextView>(R.id.tvTanggal)
        // The date is set only here in onCreate, in the Indonesian locale, so it stays the same
        // until the activity is created again.
        val sdfDate = SimpleDateFormat("EEEE, dd MMM yyyy", Locale("id", "ID"))
        tvTanggal.text = sdfDate.format(Date())

        val tvJam = findViewById<TextView>(R.id.tvJam)
        // The runnable reposts itself with a 1000 ms delay after each update. The clock therefore
        // ticks about once a second, starting at once from post, until onDestroy removes it.
        handlerJam.post(object : Runnable {
            override fun run() {
                val sdfJam = SimpleDateFormat("HH:mm:ss", Locale("id", "ID"))
                tvJam.text = sdfJam.format(Date())
                handlerJam.postDelayed(this, 1000)
            }
        })

        // INISIALISASI DATA MENU UTAMA
        setupMenu(R.id.menuJadwal, "Jadwal Mengajar", R.drawable.ic_calendar_alt, "#F39C12")
        setupMenu(R.id.menuJurnal, "Jurnal Mengajar", R.drawable.ic_book_open, "#3C8DBC")
        setupMenu(R.id.menuNilai, "Input Nilai", R.drawable.ic_graduation_cap, "#2C3E50")
        setupMenu(R.id.menuPiket, "Menu Piket", R.drawable.ic_clipboard_check, "#1ABC9C")
        setupMenu(R.id.menuPelanggaran, "Catat Pelanggaran", R.drawable.ic_exclamation_triangle, "#E74C3C")
        setupMenu(R.id.menuKebaikan, "Tindak Lanjut", R.drawable.ic_tasks_solid, "#8E44AD")
        setupMenu(R.id.menuEkskul, "Ekstrakurikuler", R.drawable.ic_basketball_ball, "#E91E63")
        setupMenu(R.id.menuArsip, "Arsip Sekolah", R.drawable.ic_archive_solid, "#A87E62")
        setupMenu(R.id.menuAbsensiKelas, "Absensi Kelas", R.drawable.ic_report_absen, "#0284C7")
        setupMenu(R.id.menuRekapAbsen, "Rekap Absen Kelas", R.drawable.ic_users_solid, "#DC3545")
        setupMenu(R.id.menuRekapPelanggaran, "Pelanggaran Kelas", R.drawable.ic_report_absen, "#E67E22")

        // ==========================================================
        // LOGIKA AWAL MANAJEMEN WALI KELAS (Ambil dari Memori HP)
        // ==========================================================
        val isWaliKelasLokal = sp.getBoolean("IS_WALI_KELAS", false)
        val layoutWali = findViewById<LinearLayout>(R.id.layoutWaliKelas)
        layoutWali.visibility = if (isWaliKelasLokal) View.VISIBLE else View.GONE

        // NAVIGASI KLIK IKON
        findViewById<View>(R.id.btnAbsensiPribadi).setOnClickListener {
            startActivity(Intent(this, AbsensiGuruActivity::class.java))
        }
        findViewById<View>(R.id.menuJadwal).setOnClickListener {
            startActivity(Intent(this, JadwalMengajarActivity::class.java))
        }
        findViewById<View>(R.id.menuJurnal).setOnClickListener {
            startActivity(Intent(this, RiwayatJurnalActivity::class.java))
        }
        findViewById<View>(R.id.menuNilai).setOnClickListener {
            startActivity(Intent(this, InputNilaiActivity::class.java))
        }
        findViewById<View>(R.id.menuPiket).setOnClickListener {
            startActivity(Intent(this, AbsensiSiswaPiketActivity::class.java))
        }
        findViewById<View>(R.id.menuPelanggaran).setOnClickListener {
            startActivity(Intent(this, InputPelanggaranActivity::class.java))
        }
        findViewById<View>(R.id.menuKebaikan).setOnClickListener {
            startActivity(Intent(this, TindakLanjutActivity::class.java))
        }
        // These three lookups use a safe call, so the screen still opens when a layout lacks these
        // ids; the other tiles are dereferenced directly.
        findViewById<View>(R.id.menuRekapAbsen)?.setOnClickListener {
            startActivity(Intent(this, RekapAbsenWaliActivity::class.java))
        }
        findViewById<View>(R.id.menuRekapPelanggaran)?.setOnClickListener {
            startActivity(Intent(this, DaftarPelanggaranKelasActivity::class.java))
        }
        findViewById<View>(R.id.menuEkskul).setOnClickListener {
            startActivity(Intent(this, EkskulActivity::class.java))
        }
        findViewById<View>(R.id.menuArsip)?.setOnClickListener {
            startActivity(Intent(this, ArsipSekolahActivity::class.java))
        }
        findViewById<View>(R.id.menuAbsensiKelas).setOnClickListener {
            startActivity(Intent(this, LaporanAbsensiKelasActivity::class.java))
        }
        findViewById<View>(R.id.layoutProfilRight).setOnClickListener {
            startActivity(Intent(this, PengaturanActivity::class.java))
        }

        findViewById<TextView>(R.id.btnLogout).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Konfirmasi Logout")
            builder.setMessage("Apakah Anda yakin ingin keluar?")

            builder.setPositiveButton("Ya, Keluar") { _, _ ->
                sp.edit().clear().apply()

                val intent = Intent(this, LoginActivity::class.java).apply {
                    // CLEAR_TASK with NEW_TASK empties the back stack, so Back from the login
                    // screen cannot return to this dashboard.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)
                finish()

                Toast.makeText(this, "Berhasil Keluar", Toast.LENGTH_SHORT).show()
            }

            builder.setNegativeButton("Batal") { dialog, _ ->
                dialog.dismiss()
            }

            val alertDialog = builder.create()
            alertDialog.show()
        }

        // onResume follows onCreate and calls loadDataProfil again, so on first launch the profile
        // is loaded twice.
        loadDataProfil()
    }

    @SuppressLint("CommitPrefEdits")
    override fun onResume() {
        super.onResume()
        // Session values are read again each time the screen returns to the foreground, so name or
        // photo changes made on another screen show up here.
        loadDataProfil()
        // The version check runs only here, not on pull-to-refresh.
        cekUpdateAplikasi()
        cekStatusKehadiranDanHari()

        // Otomatis refresh status wali kelas setiap kali kembali ke Dashboard
        cekStatusWaliKelasDariServer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, the main looper would keep reposting the clock runnable, which holds tvJam
        // and through it this activity, after the screen is destroyed.
        handlerJam.removeCallbacksAndMessages(null)
    }

    // ---------------------------------------------------------
    // Cek status Wali Kelas dari Server via NIP
    // ---------------------------------------------------------
    @SuppressLint("ApplySharedPref", "CommitPrefEdits")
    private fun cekStatusWaliKelasDariServer() {
        val sp = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        // The value stored under PROFILE_REF is sent as the nip parameter. When it is empty, no
        // request is made and the cached visibility stays as it is.
        val nipGuru = sp.getString("PROFILE_REF", "") ?: ""

        if (nipGuru.isEmpty()) return

        val request = object : StringRequest(Method.POST, URL_CEK_WALI_KELAS,
            { response ->
                try {
                    val json = JSONObject(response)
                    // Visibility and the cache change only on a success status. Any other status,
                    // a missing or unreadable is_wali_kelas, malformed JSON or a network error all
                    // leave both as they were.
                    if (json.getString("status") == "success") {
                        val isWaliKelasServer = json.getBoolean("is_wali_kelas")

                        // Update UI List Menu Dashboard
                        val layoutWali = findViewById<LinearLayout>(R.id.layoutWaliKelas)
                        layoutWali.visibility = if (isWaliKelasServer) View.VISIBLE else View.GONE

                        // Simpan ke Memori HP
                        sp.edit().putBoolean("IS_WALI_KELAS", isWaliKelasServer).apply()
                    }
                } catch (e: Exception) { }
            },
            { }
        ) {
            // StringRequest sends these params as a form-encoded POST body.
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["nip"] = nipGuru
                return params
            }
        }
        AppRequestQueue.get(this).add(request)
    }

    /**
     * Works in two stages. The device's day of week is decided locally first, and on Sunday the
     * attendance controls are locked with no network call. On other days the views get placeholder
     * values, and the server's status_absen then picks the final button and label state.
     */
    private fun cekStatusKehadiranDanHari() {
        val btnAbsen = findViewById<MaterialButton>(R.id.btnAbsensiPribadi)
        val cardBadge = findViewById<androidx.cardview.widget.CardView>(R.id.cardBadgeStatusAbsen)
        val tvBadge = findViewById<TextView>(R.id.tvBadgeStatusAbsen)
        val menuPiket = findViewById<View>(R.id.menuPiket)

        // Referensi TextView Utama
        val tvStatusMasukInfo = findViewById<TextView>(R.id.tvStatusMasukInfo)
        val tvStatusPulangInfo = findViewById<TextView>(R.id.tvStatusPulangInfo)
        val tvInfoBatasWaktu = findViewById<TextView>(R.id.tvInfoBatasWaktu)

        // 1. TENTUKAN LOGIKA WAKTU & HARI DI HP
        val calendar = Calendar.getInstance()
        // This uses the device clock and default time zone, not server time.
        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)

        val isMinggu = (dayOfWeek == Calendar.SUNDAY)

        // Example: a Friday gives "10:30", which appears in the limit text and in the
        // menunggu_pulang button. Sunday maps to "-", but the Sunday branch never shows it.
        val waktuBukaPulang = when (dayOfWeek) {
            Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY -> "13:15"
            Calendar.FRIDAY -> "10:30"
            Calendar.SATURDAY -> "12:30"
            else -> "-"
        }

        // 2. UPDATE UI SESUAI MASTER LOGIKA DI HP
        if (isMinggu) {
            tvInfoBatasWaktu.text = "Hari Libur (Tidak Ada Absensi)"
            btnAbsen.text = "LIBUR (HARI MINGGU)"
            btnAbsen.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E0E0E0"))
            btnAbsen.setTextColor(Color.parseColor("#4B5563"))
            btnAbsen.isEnabled = false
            cardBadge.setCardBackgroundColor(Color.parseColor("#9CA3AF"))
            tvBadge.text = "TERKUNCI"
            tvStatusMasukInfo.text = "Libur"
            tvStatusMasukInfo.setTextColor(Color.parseColor("#94A3B8"))
            tvStatusPulangInfo.text = "Libur"
            tvStatusPulangInfo.setTextColor(Color.parseColor("#94A3B8"))

            // Piket is disabled only on Sunday. The other branch re-enables it, so a later run on
            // a weekday restores it.
            menuPiket.isEnabled = false
            menuPiket.alpha = 0.5f
        } else {
            tvInfoBatasWaktu.text = "Batas Masuk: 08:00 | Buka Pulang: $waktuBukaPulang"
            menuPiket.isEnabled = true
            menuPiket.alpha = 1.0f
            // The button is reset to an enabled "Absen Masuk" before each request, so a disabled
            // state from an earlier run does not carry over. The JSON-error path keeps this reset
            // state.
            btnAbsen.isEnabled = true
            btnAbsen.text = "Absen Masuk"

            btnAbsen.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#90EE90"))
            btnAbsen.setTextColor(Color.parseColor("#FFFFFF")) // Teks Putih agar terbaca di atas hijau
            cardBadge.setCardBackgroundColor(Color.parseColor("#EF4444"))

            tvBadge.text = "Mengecek..."
            tvStatusMasukInfo.text = "Mengecek..."
            tvStatusMasukInfo.setTextColor(Color.parseColor("#94A3B8"))
            tvStatusPulangInfo.text = "Mengecek..."
            tvStatusPulangInfo.setTextColor(Color.parseColor("#94A3B8"))

            // 3. KONEKSI KE SERVER
            val sp = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
            // Unlike the homeroom check, this request is sent even when the stored id is empty.
            val nipGuru = sp.getString("PROFILE_REF", "") ?: ""

            val stringRequest = object : StringRequest(Method.POST, URL_CEK_ABSEN_GURU,
                { response ->
                    try {
                        val json = JSONObject(response)
                        // A non-success status changes nothing further, so the "Mengecek..."
                        // placeholders stay on screen.
                        if (json.getString("status") == "success") {
                            // A missing status_absen becomes "belum", which reaches the else
                            // branch below. A missing pesan leaves the badge empty.
                            val statusHariIni = json.optString("status_absen", "belum")
                            val pesanServer = json.optString("pesan", "")

                            // Example for menunggu_pulang on a Monday: the button reads "Tunggu
                            // Jam 13:15" and is disabled. Only "masuk" and the fallback branch
                            // leave the button enabled.
                            when (statusHariIni) {
                                "masuk" -> {
                                    btnAbsen.isEnabled = true
                                    btnAbsen.text = "Absen Pulang"
                                    btnAbsen.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F59E0B"))
                                    cardBadge.setCardBackgroundColor(Color.parseColor("#10B981"))
                                    tvBadge.text = pesanServer
                                    tvStatusMasukInfo.text = "Sudah Absen"
                                    tvStatusMasukInfo.setTextColor(Color.parseColor("#10B981"))
                                    tvStatusPulangInfo.text = "Belum Absen"
                                    tvStatusPulangInfo.setTextColor(Color.parseColor("#EF4444"))
                                }

                                "menunggu_pulang" -> {
                                    btnAbsen.isEnabled = false
                                    btnAbsen.text = "Tunggu Jam $waktuBukaPulang"
                                    btnAbsen.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#9E9E9E"))
                                    cardBadge.setCardBackgroundColor(Color.parseColor("#F59E0B"))
                                    tvBadge.text = pesanServer
                                    tvStatusMasukInfo.text = "Sudah Absen"
                                    tvStatusMasukInfo.setTextColor(Color.parseColor("#10B981"))
                                    tvStatusPulangInfo.text = "Belum Waktunya"
                                    tvStatusPulangInfo.setTextColor(Color.parseColor("#F59E0B"))
                                }

                                "pulang" -> {
                                    btnAbsen.isEnabled = false
                                    btnAbsen.text = "Selesai"
                                    btnAbsen.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#9E9E9E"))
                                    cardBadge.setCardBackgroundColor(Color.parseColor("#3B82F6"))
                                    tvBadge.text = pesanServer
                                    tvStatusMasukInfo.text = "Sudah Absen"
                                    tvStatusMasukInfo.setTextColor(Color.parseColor("#10B981"))
                                    tvStatusPulangInfo.text = "Sudah Absen"
                                    tvStatusPulangInfo.setTextColor(Color.parseColor("#10B981"))
                                }

                                "izin", "sakit", "cuti" -> {
                                    // This capitalizes only the first character, so "sakit"
                                    // becomes "Sakit" on the button and on both labels.
                                    val statusTeks = statusHariIni.replaceFirstChar { it.uppercase() }
                                    btnAbsen.isEnabled = false
                                    btnAbsen.text = "Status: $statusTeks"
                                    btnAbsen.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#3B82F6"))
                                    cardBadge.setCardBackgroundColor(Color.parseColor("#3B82F6"))
                                    tvBadge.text = pesanServer
                                    tvStatusMasukInfo.text = statusTeks
                                    tvStatusMasukInfo.setTextColor(Color.parseColor("#3B82F6"))
                                    tvStatusPulangInfo.text = statusTeks
                                    tvStatusPulangInfo.setTextColor(Color.parseColor("#3B82F6"))
                                }

                                "terlambat_masuk" -> {
                                    btnAbsen.isEnabled = false
                                    btnAbsen.text = "Absen Masuk Ditutup"
                                    btnAbsen.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#9E9E9E"))
                                    cardBadge.setCardBackgroundColor(Color.parseColor("#EF4444"))
                                    tvBadge.text = pesanServer
                                    tvStatusMasukInfo.text = "Terlewat"
                                    tvStatusMasukInfo.setTextColor(Color.parseColor("#EF4444"))
                                    tvStatusPulangInfo.text = "Dibatalkan"
                                    tvStatusPulangInfo.setTextColor(Color.parseColor("#94A3B8"))
                                }
                                else -> {
                                    // Kembalikan label Absen Masuk dan kondisi aktif jika belum ada data di database
                                    btnAbsen.isEnabled = true
                                    btnAbsen.text = "Absen Masuk"
                                    // WARNA FULL: Kembalikan warna hijau solid saat status pending
                                    btnAbsen.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#90EE90"))
                                    cardBadge.setCardBackgroundColor(Color.parseColor("#EF4444"))
                                    tvBadge.text = pesanServer
                                    tvStatusMasukInfo.text = "Belum Absen"
                                    tvStatusMasukInfo.setTextColor(Color.parseColor("#EF4444"))
                                    tvStatusPulangInfo.text = "-"
                                    tvStatusPulangInfo.setTextColor(Color.parseColor("#94A3B8"))
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Only the three texts change here; button state and colors keep the
                        // values set before the request.
                        tvBadge.text = "Gagal Mengecek"
                        tvStatusMasukInfo.text = "Error"
                        tvStatusPulangInfo.text = "Error"
                    }
                },
                {
                    // Tampilkan kondisi offline saat server tidak bisa dihubungi
                    tvBadge.text = "TIDAK ADA KONEKSI"
                    cardBadge.setCardBackgroundColor(Color.parseColor("#9CA3AF"))
                    btnAbsen.isEnabled = false
                    btnAbsen.text = "Offline / Gangguan"
                    btnAbsen.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E0E0E0"))
                    btnAbsen.setTextColor(Color.parseColor("#757575"))
                    tvStatusMasukInfo.text = "Offline"
                    tvStatusMasukInfo.setTextColor(Color.parseColor("#94A3B8"))
                    tvStatusPulangInfo.text = "Offline"
                    tvStatusPulangInfo.setTextColor(Color.parseColor("#94A3B8"))
                }
            ) {
                override fun getParams(): MutableMap<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    // The server expects the mode value cek_status_hari_ini together with nip.
                    params["mode"] = "cek_status_hari_ini"
                    params["nip"] = nipGuru
                    return params
                }
            }
            AppRequestQueue.get(this).add(stringRequest)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun loadDataProfil() {
        val sp = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        // When the key is missing, the fixed fallback name is shown.
        val namaUntukDitampilkan = sp.getString("SESSION_NAME", "Guru Sekolah")
        findViewById<TextView>(R.id.tvNamaGuru).text = namaUntukDitampilkan

        val namaFileFoto = sp.getString("FOTO_PROFIL", "user_default_photo.png")
        val urlFolderFoto = "https://school-portal.example/assets/user_photos/"
        // A stored value that already starts with "http" is used as it is. Otherwise it is
        // appended to the photo folder, so "a.png" becomes the folder URL followed by "a.png".
        val finalUrl = if (namaFileFoto != null && namaFileFoto.startsWith("http")) {
            namaFileFoto
        } else {
            "$urlFolderFoto$namaFileFoto"
        }

        val ivProfilGuru = findViewById<ImageView>(R.id.ivProfilGuru)
        // Glide ties the load to this activity's lifecycle and uses the same icon as placeholder
        // and error image, cropped to a circle.
        Glide.with(this)
            .load(finalUrl)
            .placeholder(R.drawable.ic_users_solid)
            .error(R.drawable.ic_users_solid)
            .circleCrop()
            .into(ivProfilGuru)
    }

    /**
     * Each tile layout must contain tvLabel and ivIcon children. Color.parseColor throws
     * IllegalArgumentException on a malformed hex string.
     */
    private fun setupMenu(layoutId: Int, label: String, iconResId: Int, colorHex: String) {
        val menuLayout = findViewById<View>(layoutId)
        if (menuLayout != null) {
            menuLayout.findViewById<TextView>(R.id.tvLabel).text = label
            val icon = menuLayout.findViewById<ImageView>(R.id.ivIcon)
            icon.setImageResource(iconResId)
            icon.setColorFilter(Color.parseColor(colorHex))
        }
    }

    private fun cekUpdateAplikasi() {
        val request = object : StringRequest(Method.GET, URL_CHECK_VERSION,
            { response ->
                try {
                    val json = JSONObject(response)
                    // A missing version_code reads as 0, which is never greater than the installed
                    // code, so no dialog appears.
                    val serverVersionCode = json.optInt("version_code", 0)
                    val pInfo = packageManager.getPackageInfo(packageName, 0)
                    // longVersionCode exists from API 28. toInt keeps only its low 32 bits, which
                    // is the plain versionCode.
                    val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        pInfo.longVersionCode.toInt()
                    } else {
                        @Suppress("DEPRECATION")
                        pInfo.versionCode
                    }

                    if (serverVersionCode > currentVersionCode) {
                        // The reply can arrive after the activity has started finishing, and
                        // showing a dialog on a finished window fails.
                        if (!isFinishing && !isDestroyed) {
                            AlertDialog.Builder(this)
                                .setTitle("Update Wajib Tersedia")
                                .setMessage(json.optString("message", "Pembaruan penting tersedia. Anda harus memperbarui aplikasi untuk dapat melanjutkannya."))
                                .setCancelable(false)
                                .setPositiveButton("UPDATE SEKARANG") { _, _ ->
                                    try {
                                        val downloadUrl = json.optString("download_url")
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
                                        finishAffinity()
                                    } catch (_: Exception) {}
                                }
                                .show()
                        }
                    }
                } catch (_: Exception) {}
            },
            { }
        ) {
            // Selalu ambil versi terbaru dari server, tanpa entri cache
            override fun getCacheEntry(): Cache.Entry? = null
        }

        // The request is queued on every onResume, so each return to this screen checks the
        // version again.
        AppRequestQueue.get(this).add(request)
    }
}
