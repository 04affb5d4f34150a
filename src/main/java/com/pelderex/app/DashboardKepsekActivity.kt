/*
 * Runs a home screen that shows attendance and record counts, the signed-in user's own attendance
 * state, a list of recent activity and menu shortcuts to other screens. onCreate fills the name
 * and photo from the USER_SESSION preferences, starts a clock that ticks once a second on a
 * main-looper Handler, queues the first data request and attaches every click listener.
 * loadDashboardData posts mode and nip to the server, writes the counts into the stat views, and
 * passes the attendance status to updateAbsenUI and the log array to renderLog. It can also write
 * a newer name and photo back into the same preferences. onResume reloads this data and asks a
 * version endpoint whether a non-cancelable update dialog must be shown.
 */
package com.pelderex.app

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Cache
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class DashboardKepsekActivity : AppCompatActivity() {

    /**
     * View references are bound once in onCreate; they are lateinit, so any use before those
     * findViewById calls throws UninitializedPropertyAccessException.
     */
    private lateinit var tvNama: TextView
    private lateinit var tvJamDigital: TextView
    private lateinit var imgUser: ImageView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    // View Absensi
    private lateinit var btnAbsenKepsek: CardView
    private lateinit var tvBtnAbsen: TextView
    private lateinit var tvStatusAbsenBadge: TextView

    // Log Aktivitas
    private lateinit var layoutLogAktivitas: LinearLayout

    /**
     * This handler is bound to the main looper, so the clock runnable it posts runs on the UI
     * thread and can write to tvJamDigital directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * startClock assigns this from onCreate, so onDestroy can always remove it; the same instance
     * reposts itself on each tick.
     */
    private lateinit var runnable: Runnable

    // --- KONFIGURASI UPDATE ---
    private val URL_CHECK_VERSION = "https://sekolah.example/api/version.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_dashboard_kepsek)

        // --- STATUS BAR TEAL & IKON TERANG ---

        // 1. Atur warna background status bar
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // statusBarColor only takes effect because FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS was added
        // just above.
        window.statusBarColor = Color.parseColor("#00695C") // Teal

        // 2. Atur Ikon jadi TERANG (API 30+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, clearing the light-status-bar appearance makes the system draw
            // light icons over the dark bar; on older versions the icon style stays as the theme
            // sets it.
            val controller = window.insetsController
            if (controller != null) {
                // Mask 0x00000008 = APPEARANCE_LIGHT_STATUS_BARS, nilai 0 = dimatikan (Ikon Terang)
                controller.setSystemBarsAppearance(
                    0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            }
        }

        // Init Views
        tvNama = findViewById(R.id.tvNamaKepsek)
        tvJamDigital = findViewById(R.id.tvJamDigital)
        imgUser = findViewById(R.id.imgKepsek)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        btnAbsenKepsek = findViewById(R.id.btnAbsenKepsek)
        tvBtnAbsen = findViewById(R.id.tvBtnAbsen)
        tvStatusAbsenBadge = findViewById(R.id.tvStatusAbsenBadge)

        layoutLogAktivitas = findViewById(R.id.layoutLogAktivitas)

        // Name and photo come from the USER_SESSION preferences, which loadDashboardData may
        // overwrite; the fixed fallback name shows until a value is stored.
        val sharedPref = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        tvNama.text = sharedPref.getString("SESSION_NAME", "Kepala Sekolah")
        val fotoUrl = sharedPref.getString("FOTO_PROFIL", "")

        // With no stored photo URL, imgUser keeps the image the layout gives it; otherwise Glide
        // shows the launcher icon while loading and crops the result to a circle.
        if (!fotoUrl.isNullOrEmpty()) {
            Glide.with(this)
                .load(fotoUrl)
                .placeholder(R.mipmap.ic_launcher)
                .circleCrop()
                .into(imgUser)
        }

        // The clock starts before the request is queued, so the time appears at once; the data
        // request only gets enqueued here and its listeners run later.
        startClock()

        loadDashboardData()
        setupNavigasi()
    }

    /**
     * This runs on every return to the foreground, including right after onCreate at first start,
     * so stats, the attendance button and the version check follow changes made in screens opened
     * from here.
     */
    override fun onResume() {
        super.onResume()
        loadDashboardData()
        cekUpdateAplikasi() // Cek update saat kembali ke dashboard
    }

    private fun startClock() {
        // Each tick formats the current time in the Indonesian locale as weekday, date and
        // HH:mm:ss, then reposts itself one second later; the loop only ends when onDestroy
        // removes the callback.
        runnable = object : Runnable {
            override fun run() {
                val sdf = SimpleDateFormat("EEEE, dd MMM yyyy | HH:mm:ss", Locale("id", "ID"))
                tvJamDigital.text = sdf.format(Date())
                handler.postDelayed(this, 1000)
            }
        }
        // post rather than postDelayed, so the first value appears at once instead of after one
        // second.
        handler.post(runnable)
    }

    private fun setupNavigasi() {
        // Pull-to-refresh reuses loadDashboardData, which turns the spinner on and off itself.
        swipeRefresh.setOnRefreshListener {
            loadDashboardData()
        }

        findViewById<ImageView>(R.id.btnLogout).setOnClickListener {
            AlertDialog.Builder(this).setTitle("Konfirmasi Logout").setMessage("Apakah Anda yakin ingin keluar aplikasi?")
                .setPositiveButton("Ya, Keluar") { _, _ ->
                    val sharedPref = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
                    // Clearing the whole USER_SESSION file removes the name, photo and NIP
                    // together.
                    sharedPref.edit().clear().apply()
                    // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from the
                    // login screen cannot return to this dashboard.
                    startActivity(Intent(this, LoginActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK })
                    finish()
                }
                .setNegativeButton("Batal", null).show()
        }

        findViewById<ImageView>(R.id.btnSettings).setOnClickListener { startActivity(Intent(this, PengaturanKepsekActivity::class.java)) }

        // --- REDIRECT STATISTIK ---
        findViewById<CardView>(R.id.cardStatGuru).setOnClickListener { startActivity(Intent(this, LaporanGuruActivity::class.java)) }
        // Only the student card passes TYPE=siswa; the teacher card opens its own screen without
        // that extra.
        findViewById<CardView>(R.id.cardStatSiswa).setOnClickListener { val intent = Intent(this, LaporanAbsensiDetailActivity::class.java); intent.putExtra("TYPE", "siswa"); startActivity(intent) }
        findViewById<CardView>(R.id.cardStatPelanggaran).setOnClickListener { startActivity(Intent(this, LaporanPoinActivity::class.java)) }
        findViewById<CardView>(R.id.cardStatJurnal).setOnClickListener { startActivity(Intent(this, LaporanJurnalActivity::class.java)) }

        // The section header and the list card both open the same full log screen.
        findViewById<LinearLayout>(R.id.sectionAktivitas).setOnClickListener { startActivity(Intent(this, LogAktivitasActivity::class.java)) }
        findViewById<CardView>(R.id.cardAktivitasList).setOnClickListener { startActivity(Intent(this, LogAktivitasActivity::class.java)) }

        // The listener stays attached in every state; updateAbsenUI disables the card for sakit,
        // pulang and izin, so clicks only get through for none and masuk.
        btnAbsenKepsek.setOnClickListener {
            val intent = Intent(this, AbsenKepsekActivity::class.java)
            startActivity(intent)
        }

        // --- MENU UTAMA ---
        findViewById<CardView>(R.id.menuDataGuru).setOnClickListener { startActivity(Intent(this, DataGuruActivity::class.java)) }
        findViewById<CardView>(R.id.menuDataSiswa).setOnClickListener { startActivity(Intent(this, DataSiswaActivity::class.java)) }

        // Tombol ke Menu Pilihan Laporan
        findViewById<CardView>(R.id.menuLaporanAbsen).setOnClickListener {
            startActivity(Intent(this, LaporanAbsensiMenuActivity::class.java))
        }

        findViewById<CardView>(R.id.menuArsip).setOnClickListener {
            startActivity(Intent(this, ArsipSekolahActivity::class.java))
        }

        findViewById<CardView>(R.id.menuInputIzinGuru).setOnClickListener {
            startActivity(Intent(this, InputIzinGuruActivity::class.java))
        }

        findViewById<CardView>(R.id.menuEkskulKepsek).setOnClickListener {
            startActivity(Intent(this, MonitoringEkskulActivity::class.java))
        }
    }

    private fun loadDashboardData() {
        // The spinner is shown here and hidden in both the success and the error listener, so each
        // completed request turns it off.
        swipeRefresh.isRefreshing = true
        val prefs = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        // A missing NIP is sent as an empty string by getParams below.
        val nip = prefs.getString("NIP_USERNAME", "")

        val url = "https://sekolah.example/api/kepsek/api_dashboard_kepsek.php"

        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                swipeRefresh.isRefreshing = false
                try {
                    // A missing key makes getString, getJSONObject or getJSONArray throw
                    // JSONException, which lands in the catch below and shows the processing
                    // toast; views written before the throw keep their new values.
                    val jsonObject = JSONObject(response)
                    // A status other than success is ignored silently: no view changes and no
                    // message is shown.
                    if (jsonObject.getString("status") == "success") {
                        val data = jsonObject.getJSONObject("data")

                        val guru = data.getJSONObject("guru")
                        val siswa = data.getJSONObject("siswa")

                        // Counts show as present over total; for example, hadir 12 and total 30
                        // give 12/30. getString also accepts numeric JSON values and returns them
                        // as text.
                        findViewById<TextView>(R.id.tvStatGuru).text = "${guru.getString("hadir")}/${guru.getString("total")}"
                        findViewById<TextView>(R.id.tvStatSiswa).text = "${siswa.getString("hadir")}/${siswa.getString("total")}"
                        findViewById<TextView>(R.id.tvStatPelanggaran).text = data.getString("pelanggaran_bulan")
                        findViewById<TextView>(R.id.tvStatJurnal).text = data.getString("jurnal_hari_ini")

                        // Update View Absensi
                        val statusAbsen = data.getString("status_absen_kepsek")
                        updateAbsenUI(statusAbsen)

                        val logsJson = data.getJSONArray("logs")
                        renderLog(logsJson)

                        // --- UPDATE PROFIL JIKA TERGANTI ---
                        if (data.has("profil_terbaru")) {
                            val profil = data.getJSONObject("profil_terbaru")
                            if (profil.has("nama")) {
                                val newNama = profil.getString("nama")
                                val newFoto = profil.getString("foto_url")

                                // Update UI Langsung
                                tvNama.text = newNama
                                // Both Glide caches are skipped, so a new photo stored under the
                                // same URL is fetched again instead of being shown from an earlier
                                // load.
                                Glide.with(this).load(newFoto).placeholder(R.mipmap.ic_launcher).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).skipMemoryCache(true).circleCrop().into(imgUser)

                                // Update Session
                                val editor = prefs.edit()
                                // Writing the values back to USER_SESSION keeps the next onCreate
                                // read in step with what the server returned.
                                editor.putString("SESSION_NAME", newNama)
                                editor.putString("FOTO_PROFIL", newFoto)
                                editor.apply()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Gagal memproses data", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this, "Koneksi Gagal", Toast.LENGTH_SHORT).show()
            }) {
            override fun getParams(): Map<String, String> {
                // StringRequest sends these as a form-encoded POST body.
                return mapOf("mode" to "get_dashboard_stats", "nip" to (nip ?: ""))
            }
        }
        val queue = AppRequestQueue.get(this)
        queue.add(stringRequest)
    }

    /**
     * Maps the server's attendance status to the badge and the button: none and masuk leave the
     * card clickable in the active color, and sakit, pulang and izin disable it in the grey color.
     * Any other string matches no branch and leaves the previous state on screen.
     */
    private fun updateAbsenUI(status: String) {
        // Warna Latar Tombol (Cardview)
        val colorBtnActive = "#26A69A" // Hijau/Teal cerah untuk tombol aktif
        val colorBtnDisabled = "#B0BEC5" // Kelabu untuk tombol mati

        when (status) {
            "sakit" -> {
                // Badge Style (Orange: Sakit)
                setBadgeStyle("Status: Sakit", "#FFF3E0", "#E65100") // Orange

                // Tombol Mati
                tvBtnAbsen.text = "Absensi Selesai (Sakit)"
                tvBtnAbsen.setTextColor(Color.WHITE)
                // A disabled card does not deliver clicks, so AbsenKepsekActivity cannot be opened
                // from it in this state.
                btnAbsenKepsek.isEnabled = false
                btnAbsenKepsek.setCardBackgroundColor(Color.parseColor(colorBtnDisabled))
            }
            "none" -> {
                // Badge Style (Merah: Belum Absen)
                setBadgeStyle("Belum Absen", "#FFEBEE", "#D32F2F")

                // Tombol Aktif (Teks Putih, Bg Hijau)
                tvBtnAbsen.text = "Isi Absen"
                tvBtnAbsen.setTextColor(Color.WHITE) // Teks jadi Putih biar jelas di atas hijau
                btnAbsenKepsek.isEnabled = true
                btnAbsenKepsek.setCardBackgroundColor(Color.parseColor(colorBtnActive)) // Ganti warna bg tombol jadi Hijau Solid
            }
            "masuk" -> {
                // Badge Style (Biru: Sudah Masuk)
                setBadgeStyle("Sudah Masuk", "#E3F2FD", "#0D47A1")

                // Tombol Aktif (Siap Pulang)
                tvBtnAbsen.text = "Ambil Absen Pulang"
                tvBtnAbsen.setTextColor(Color.WHITE)
                btnAbsenKepsek.isEnabled = true
                btnAbsenKepsek.setCardBackgroundColor(Color.parseColor(colorBtnActive))
            }
            "pulang" -> {
                // Badge Style (Hijau: Sudah Pulang)
                setBadgeStyle("Sudah Absen", "#E8F5E9", "#1B5E20")

                // Tombol Mati
                tvBtnAbsen.text = "Absensi Selesai"
                tvBtnAbsen.setTextColor(Color.WHITE)
                btnAbsenKepsek.isEnabled = false
                btnAbsenKepsek.setCardBackgroundColor(Color.parseColor(colorBtnDisabled))
            }
            "izin" -> {
                // Badge Style (Hijau: Izin dianggap Aman/Selesai)
                setBadgeStyle("Status: Dinas Luar/Izin", "#E8F5E9", "#1B5E20")

                // Tombol Mati
                tvBtnAbsen.text = "Absensi Selesai (Izin)"

                tvBtnAbsen.setTextColor(Color.WHITE)
                btnAbsenKepsek.isEnabled = false
                btnAbsenKepsek.setCardBackgroundColor(Color.parseColor(colorBtnDisabled))
            }
        }
    }

    // Fungsi Bantuan untuk Mengubah Style Badge (Pill Shape)
    private fun setBadgeStyle(teks: String, warnaBg: String, warnaTeks: String) {
        // A new GradientDrawable is built on each call, so the badge gets its own background each
        // time. Color.parseColor throws IllegalArgumentException on a malformed string; every
        // caller passes fixed literals.
        tvStatusAbsenBadge.text = teks
        tvStatusAbsenBadge.setTextColor(Color.parseColor(warnaTeks))

        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.cornerRadius = 50f // Bikin lonjong
        shape.setColor(Color.parseColor(warnaBg))

        tvStatusAbsenBadge.background = shape
    }

    private fun renderLog(logs: JSONArray) {
        // Clearing first keeps each refresh from adding a second copy of the list.
        layoutLogAktivitas.removeAllViews()

        // An empty array gets a single placeholder line and returns before the loop.
        if (logs.length() == 0) {
            val tvEmpty = TextView(this)
            tvEmpty.text = "Belum ada aktivitas terbaru hari ini."
            // setPadding takes pixels, while the textSize values below are in sp.
            tvEmpty.setPadding(30, 30, 30, 30)
            tvEmpty.gravity = Gravity.CENTER
            tvEmpty.setTextColor(Color.GRAY)
            layoutLogAktivitas.addView(tvEmpty)
            return
        }

        // Each entry needs waktu, user and deskripsi. A missing one throws JSONException out to
        // loadDashboardData's catch, and the entries already added stay on screen.
        for (i in 0 until logs.length()) {
            val logItem = logs.getJSONObject(i)
            val itemLayout = LinearLayout(this)
            itemLayout.orientation = LinearLayout.VERTICAL
            itemLayout.setPadding(20, 20, 20, 20)

            val header = LinearLayout(this)
            header.orientation = LinearLayout.HORIZONTAL

            val tvTime = TextView(this)
            // The time is wrapped in brackets with a trailing space, so in the horizontal header
            // it reads as a prefix to the user name, for example [07:15] followed by the name.
            tvTime.text = "[${logItem.getString("waktu")}] "
            tvTime.setTextColor(Color.parseColor("#00695C"))
            tvTime.typeface = android.graphics.Typeface.DEFAULT_BOLD
            tvTime.textSize = 12f

            val tvUser = TextView(this)
            tvUser.text = logItem.getString("user")
            tvUser.setTextColor(Color.parseColor("#1976D2"))
            tvUser.typeface = android.graphics.Typeface.DEFAULT_BOLD
            tvUser.textSize = 13f

            header.addView(tvTime)
            header.addView(tvUser)

            val tvDesc = TextView(this)
            tvDesc.text = logItem.getString("deskripsi")
            tvDesc.setTextColor(Color.DKGRAY)
            tvDesc.textSize = 13f
            tvDesc.setPadding(0, 5, 0, 0)

            itemLayout.addView(header)
            itemLayout.addView(tvDesc)

            layoutLogAktivitas.addView(itemLayout)

            // A one-pixel divider goes only between entries; with three logs, i = 0 and i = 1 each
            // get one and the last entry gets none.
            if (i < logs.length() - 1) {
                val divider = View(this)
                divider.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                divider.setBackgroundColor(Color.parseColor("#EEEEEE"))
                layoutLogAktivitas.addView(divider)
            }
        }
    }

    // --- Logika Cek Update Otomatis (SANGAT AGRESIF) ---
    private fun cekUpdateAplikasi() {
        val stringRequest = object : StringRequest(
            Request.Method.GET, URL_CHECK_VERSION,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)

                    // A missing version_code reads as 0, which exceeds no positive installed code,
                    // so no dialog appears.
                    val serverVersionCode = json.optInt("version_code", 0)
                    val packageInfo = packageManager.getPackageInfo(packageName, 0)

                    // From API 28 the long version code is read and toInt keeps its low 32 bits;
                    // older versions expose only the int versionCode.
                    val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        packageInfo.longVersionCode.toInt()
                    } else {
                        packageInfo.versionCode
                    }

                    // For example, a server code of 15 against an installed 14 shows the dialog;
                    // an equal or lower code does nothing.
                    if (serverVersionCode > currentVersionCode) {
                        // Jika activity sudah mati, jangan tampilkan dialog
                        if (isFinishing || isDestroyed) return@Listener

                        // The response can arrive after the activity has closed, which is why the
                        // check above returns first; a dialog cannot be shown on a finished
                        // activity's window.
                        val builder = AlertDialog.Builder(this@DashboardKepsekActivity)
                        builder.setTitle("Update Wajib Tersedia")
                        builder.setMessage(json.optString("message", "Pembaruan penting tersedia. Anda harus memperbarui aplikasi untuk dapat melanjutkannya."))
                        builder.setCancelable(false) // User tidak bisa cuekin
                        builder.setPositiveButton("UPDATE SEKARANG") { _, _ ->
                            try {
                                val downloadUrl = json.optString("download_url")
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
                                startActivity(intent)
                                // finishAffinity closes this task's activities after the download
                                // URL is handed to a viewer, so the app is not used past the
                                // dialog. If startActivity throws, the empty catch skips
                                // finishAffinity and the dialog is already dismissed.
                                finishAffinity()
                            } catch (e: Exception) { }
                        }
                        builder.show()
                    }
                } catch (e: Exception) { }
            },
            Response.ErrorListener { }) {
            override fun getCacheEntry(): Cache.Entry? { return null }
        }
        // This runs on every onResume, so the dialog comes back each time the user returns until
        // the installed code matches the server's.
        AppRequestQueue.get(this).add(stringRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This stops the one-second loop; without it the pending runnable would keep rescheduling
        // itself and keep a reference to the activity after it is gone.
        handler.removeCallbacks(runnable)
    }
}
