/*
 * Shows a student's dashboard: it first fills the name and photo from values saved in the
 * "USER_SESSION" preferences, then posts the stored "NIP_USERNAME" value to the dashboard endpoint
 * and fills class, active school year, violation counts, attendance counts and a notification
 * badge from the JSON reply. onCreate must run initViews before setupListeners and loadData,
 * because both use the lateinit views that initViews assigns. Each onResume reloads the dashboard
 * and also compares the server's version code with the installed one, showing a dialog the user
 * cannot dismiss when the app is older. A successful load writes the new name and photo back into
 * the session, so the next start shows them at once.
 */
package com.pelderex.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Cache
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import org.json.JSONObject

class DashboardSiswaActivity : AppCompatActivity() {

    /**
     * Endpoint read by cekUpdateAplikasi; unlike the other members it is a public property.
     */
    val URL_CHECK_VERSION = "https://sekolah.example/api/version.php"

    /**
     * tvNama is filled first from the stored session name and then replaced by each successful
     * load.
     */
    private lateinit var tvNama: TextView
    private lateinit var tvKelas: TextView
    private lateinit var imgSiswa: ImageView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    // tvTahunAjaran menampung teks "Tahun Ajaran Aktif"
    private lateinit var tvTahunAjaran: TextView

    /**
     * These counters are set to the server's values as text, and each falls back to "0" when its
     * key is missing.
     */
    private lateinit var tvStatRingan: TextView
    private lateinit var tvStatSedang: TextView
    private lateinit var tvStatBerat: TextView
    private lateinit var tvStatLB: TextView
    private lateinit var tvHadirTotal: TextView
    private lateinit var tvHadirTelat: TextView
    private lateinit var tvHadirIzin: TextView
    private lateinit var tvHadirSakit: TextView
    private lateinit var tvHadirAlpa: TextView
    private lateinit var tvHadirBolos: TextView
    private lateinit var tvHadirPulangCepat: TextView
    /**
     * Visible only when the reply's "has_notification" is true; otherwise it is GONE, so it takes
     * no layout space.
     */
    private lateinit var badgeNotif: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs before setContentView so that the layout is drawn under a transparent status
        // bar.
        setTransparentStatusBar()
        supportActionBar?.hide()
        setContentView(R.layout.activity_dashboard_siswa)

        val navContainer = findViewById<View>(R.id.bottomNavContainer)
        // The insets listener can run many times, so the top padding is read once here to keep it
        // fixed across those runs.
        val originalTopPadding = navContainer.paddingTop

        // Content is laid out full-screen, so without this the bottom navigation would sit under
        // the system navigation bar. Its bottom padding becomes the bar height plus 15 pixels (a
        // 48 px bar gives 63), and its side padding becomes 0. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainRoot)) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            navContainer.setPadding(0, originalTopPadding, 0, systemBars.bottom + 15)
            insets
        }

        // Views must be bound before the listeners and the request touch them.
        initViews()
        setupListeners()
        loadData()
    }

    /**
     * Clearing the translucent flag and drawing the bar backgrounds lets statusBarColor take
     * effect. The layout flags extend the content behind the status bar.
     */
    private fun setTransparentStatusBar() {
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * onResume also runs after onCreate and whenever the user returns from a child screen, so the
     * counts are refreshed after visits to other screens.
     */
    override fun onResume() {
        super.onResume()
        loadData()
        cekUpdateAplikasi()
    }

    private fun initViews() {
        tvNama = findViewById(R.id.tvNamaSiswa)
        tvKelas = findViewById(R.id.tvKelasSiswa)
        imgSiswa = findViewById(R.id.imgSiswa)

        // --- INISIALISASI TV TAHUN AJARAN ---
        tvTahunAjaran = findViewById(R.id.tvTahunAjaran)

        tvStatRingan = findViewById(R.id.tvStatRingan)
        tvStatSedang = findViewById(R.id.tvStatSedang)
        tvStatBerat = findViewById(R.id.tvStatBerat)
        tvStatLB = findViewById(R.id.tvStatLB)
        tvHadirTotal = findViewById(R.id.tvHadirTotal)
        tvHadirTelat = findViewById(R.id.tvHadirTelat)
        tvHadirIzin = findViewById(R.id.tvHadirIzin)
        tvHadirSakit = findViewById(R.id.tvHadirSakit)
        tvHadirAlpa = findViewById(R.id.tvHadirAlpa)
        tvHadirBolos = findViewById(R.id.tvHadirBolos)
        tvHadirPulangCepat = findViewById(R.id.tvHadirPulangCepat)
        badgeNotif = findViewById(R.id.badgeNotif)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        // Stored values are shown while the request runs, with "Siswa" as the name when none is
        // stored. The photo is loaded only when a non-empty URL is saved; otherwise the layout's
        // own image stays.
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        tvNama.text = sharedPref.getString("SESSION_NAME", "Siswa")
        val fotoUrl = sharedPref.getString("FOTO_PROFIL", "")
        if (!fotoUrl.isNullOrEmpty()) {
            Glide.with(this).load(fotoUrl)
                .placeholder(R.mipmap.ic_launcher_round).centerCrop().into(imgSiswa)
        }
    }

    private fun setupListeners() {
        // Pull-to-refresh reruns the same request. loadData turns the spinner on, and both
        // response callbacks turn it off.
        swipeRefresh.setOnRefreshListener { loadData() }

        val activity = this
        findViewById<View>(R.id.imgSiswa).setOnClickListener {
            // The preference is read again at click time because loadData may have replaced
            // FOTO_PROFIL since initViews ran. A tap does nothing when no photo is stored.
            val fotoUrl = this.getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).getString("FOTO_PROFIL", "")
            if (!fotoUrl.isNullOrEmpty()) {
                val imageView = ImageView(activity)
                // The 800-pixel minimums give the dialog a sizeable area before Glide finishes
                // loading the image.
                imageView.minimumHeight = 800
                imageView.minimumWidth = 800
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                Glide.with(this).load(fotoUrl).into(imageView)

                AlertDialog.Builder(this).setView(imageView)
                    .setPositiveButton("Tutup") { dialog, _ -> dialog.dismiss() }.show()
            }
        }

        findViewById<View>(R.id.btnLogout).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Konfirmasi Logout")
                .setMessage("Apakah Anda yakin ingin keluar aplikasi?")
                .setPositiveButton("Ya, Keluar") { _, _ ->
                    this.getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).edit().clear().apply()
                    // NEW_TASK combined with CLEAR_TASK drops every activity in the task, so Back
                    // cannot return to the dashboard after logout.
                    startActivity(Intent(this, LoginActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK })
                    finish()
                }
                .setNegativeButton("Batal", null).show()
        }

        findViewById<View>(R.id.menuPelanggaranSaya).setOnClickListener { activity.startActivity(Intent(activity, RiwayatPelanggaranActivity::class.java)) }
        findViewById<View>(R.id.menuAbsensi).setOnClickListener { activity.startActivity(Intent(activity, RiwayatAbsenActivity::class.java)) }
        findViewById<View>(R.id.menuJadwal).setOnClickListener { activity.startActivity(Intent(activity, JadwalPelajaranActivity::class.java)) }
        findViewById<View>(R.id.menuNilai).setOnClickListener { activity.startActivity(Intent(activity, NilaiSiswaActivity::class.java)) }
        findViewById<View>(R.id.menuTataTertib).setOnClickListener { activity.startActivity(Intent(activity, TataTertibActivity::class.java)) }
        findViewById<View>(R.id.menuAbsensiMapel).setOnClickListener { activity.startActivity(Intent(activity, AbsensiMapelSiswaActivity::class.java)) }

        // This screen is the home tab, so only its icon and label are tinted white, and the
        // navHome handler below does nothing.
        val colorActive = Color.parseColor("#FFFFFF")

        val ivHome = findViewById<ImageView>(R.id.ivNavHome)
        val tvHome = findViewById<TextView>(R.id.tvNavHome)
        ivHome.setColorFilter(colorActive)
        tvHome.setTextColor(colorActive)

        findViewById<View>(R.id.navHome).setOnClickListener {
        }

        findViewById<View>(R.id.navPengumuman).setOnClickListener {
            val intent = Intent(this, PengumumanActivity::class.java)
            // The NO_ANIMATION flag and overridePendingTransition(0, 0) together make the tab
            // switch without a transition. The dashboard is not finished, so Back returns to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }

        findViewById<View>(R.id.navProfil).setOnClickListener {
            val intent = Intent(this, ProfilSiswaActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
        findViewById<View>(R.id.navPengaturan).setOnClickListener {
            val intent = Intent(this, PengaturanSiswaActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
    }

    // --- FUNGSI UTAMA: AMBIL DATA DASHBOARD SISWA ---
    private fun loadData() {
        // The spinner is set here so that both the automatic loads and the swipe show progress.
        swipeRefresh.isRefreshing = true
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // When no id is stored, getParams sends an empty string.
        val nisn = sharedPref.getString("NIP_USERNAME", "")
        val url = "https://sekolah.example/api/siswa/api_dashboard_siswa.php"

        val activity = this

        val stringRequest = object : StringRequest(Method.POST, url, { response ->
            swipeRefresh.isRefreshing = false
            try {
                val jsonObject = JSONObject(response)
                // Any other status, including a missing one, only shows the server's "message" as
                // a toast, and the screen keeps its old values.
                if (jsonObject.optString("status", "") == "success") {
                    // getJSONObject throws when "data", "pelanggaran" or "kehadiran" is missing,
                    // which lands in the catch below. Views already updated before the throw keep
                    // their new values.
                    val data = jsonObject.getJSONObject("data")

                    val namaBaru = data.optString("nama", "-")
                    val kelasBaru = data.optString("kelas", "-")
                    val fotoBaru = data.optString("foto_url", "")

                    tvNama.text = namaBaru
                    tvKelas.text = kelasBaru

                    // --- SINKRONISASI TAMPILAN TAHUN AJARAN AKTIF ---
                    val tahunAktif = data.optString("tahun_ajaran", "-")
                    tvTahunAjaran.text = "Tahun Ajaran Aktif: $tahunAktif"

                    // Disk and memory caching are off, so a photo replaced at the same URL is
                    // fetched again on every load.
                    Glide.with(activity).load(fotoBaru)
                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                        .placeholder(R.mipmap.ic_launcher_round).centerCrop().into(imgSiswa)

                    val pelanggaran = data.getJSONObject("pelanggaran")
                    tvStatRingan.text = pelanggaran.optString("ringan", "0")
                    tvStatSedang.text = pelanggaran.optString("sedang", "0")
                    tvStatBerat.text = pelanggaran.optString("berat", "0")
                    tvStatLB.text = pelanggaran.optString("luar_biasa", "0")

                    val kehadiran = data.getJSONObject("kehadiran")
                    tvHadirTotal.text = kehadiran.optString("hadir", "0")
                    tvHadirTelat.text = kehadiran.optString("telat", "0")
                    tvHadirIzin.text = kehadiran.optString("izin", "0")
                    tvHadirSakit.text = kehadiran.optString("sakit", "0")
                    tvHadirAlpa.text = kehadiran.optString("alpa", "0")
                    tvHadirBolos.text = kehadiran.optString("bolos", "0")
                    tvHadirPulangCepat.text = kehadiran.optString("pulang_cepat", "0")

                    val adaNotif = data.optBoolean("has_notification", false)
                    badgeNotif.visibility = if (adaNotif) View.VISIBLE else View.GONE

                    // Writing these back lets initViews and the photo viewer use the latest
                    // values.
                    sharedPref.edit().putString("SESSION_NAME", namaBaru).putString("FOTO_PROFIL", fotoBaru).apply()

                } else {
                    Toast.makeText(activity, jsonObject.optString("message", "Error tidak diketahui"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // At most the first 100 characters of the reply are shown. For example, a
                // 250-character HTML error page becomes its first 100 characters plus "...".
                val safeResp = if (response.length > 100) response.substring(0, 100) + "..." else response
                Toast.makeText(activity, "JSON Error: $safeResp", Toast.LENGTH_LONG).show()
            }
        }, { _ ->
            swipeRefresh.isRefreshing = false
            Toast.makeText(activity, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
        }) {
            override fun getParams(): MutableMap<String, String> {
                // Sent as form fields of the POST. "nisn" carries the stored NIP_USERNAME value.
                return hashMapOf("mode" to "get_dashboard", "nisn" to (nisn ?: ""))
            }
        }
        AppRequestQueue.get(this).add(stringRequest)
    }

    private fun cekUpdateAplikasi() {
        val url = URL_CHECK_VERSION
        val activity = this

        val stringRequest = object : StringRequest(Method.GET, url, { response ->
            try {
                val json = JSONObject(response)
                // A missing version_code reads as 0. That is below any positive installed version
                // code, so no dialog is shown.
                val serverVersionCode = json.optInt("version_code", 0)

                val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                // From API 28 the long version code is used, truncated to Int for the comparison;
                // older devices use the deprecated versionCode.
                val currentVersionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                    pInfo.longVersionCode.toInt() else @Suppress("DEPRECATION") pInfo.versionCode

                if (serverVersionCode > currentVersionCode) {
                    // The reply can arrive after the activity has started finishing. Showing a
                    // dialog then would target a window that is going away.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("Update Wajib Tersedia")
                        builder.setMessage(json.optString("message", "Pembaruan penting tersedia. Anda harus memperbarui aplikasi untuk dapat melanjutkannya."))
                        // The dialog is not cancelable and has only a positive button, so the user
                        // cannot dismiss it and keep using the app.
                        builder.setCancelable(false)
                        builder.setPositiveButton("UPDATE SEKARANG") { _, _ ->
                            try {
                                // The download_url is opened with ACTION_VIEW, and then
                                // finishAffinity closes this task's activities. If no app can open
                                // the link, the exception is ignored and the app stays open.
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("download_url"))))
                                activity.finishAffinity()
                            } catch (e: Exception) {}
                        }
                        builder.show()
                    }
                }
            } catch (e: Exception) {}
        }, { _ -> }) {
            // Returning no cache entry stops Volley from answering with a stored reply, so every
            // check sees the server's current version.
            override fun getCacheEntry(): Cache.Entry? = null
        }
        AppRequestQueue.get(this).add(stringRequest)
    }
}
