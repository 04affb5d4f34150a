/*
 * Drives the parent's dashboard. Every time the screen resumes, it posts the session username,
 * fills `listAnak` with the returned children, rebuilds the row of child entries and keeps one
 * child chosen in `anakDipilih`. The menu buttons pass that chosen child's NISN, name, class and
 * photo to the next screen, and refuse to open while no child is chosen. Each resume also asks a
 * version endpoint and shows an update dialog that cannot be dismissed when the server's
 * `version_code` is higher than the installed one. `tampilkanDaftarAnak` must run only after
 * `listAnak` is filled, because `pilihAnak` pairs list entries with views by index.
 */
package com.pelderex.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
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
import com.bumptech.glide.load.engine.DiskCacheStrategy

import org.json.JSONObject

class DashboardOrtuActivity : AppCompatActivity() {

    /**
     * Answers JSON that `cekUpdateAplikasi` reads for `version_code`, `message` and
     * `download_url`.
     */
    val URL_CHECK_VERSION = "https://sekolah.example/api/version.php"

    /**
     * One child row from the server; only `nisn` is required, and the other fields fall back to
     * "-" or an empty photo URL.
     */
    data class Anak(val nisn: String, val nama: String, val kelas: String, val fotoUrl: String)

    private lateinit var tvNama: TextView
    private lateinit var tvNamaSiswa: TextView
    private lateinit var tvKelasSiswa: TextView
    private lateinit var tvNisnSiswa: TextView
    private lateinit var imgSiswa: ImageView
    private lateinit var layoutListAnak: LinearLayout
    private lateinit var swipeRefresh: SwipeRefreshLayout

    /**
     * Kept in the same order as the child views in `layoutListAnak`, so `pilihAnak` reads
     * `listAnak[i]` for view `i`.
     */
    private val listAnak = ArrayList<Anak>()
    /**
     * Null until a load returns at least one child, and reset to null when a load returns none;
     * `bukaMenu` shows a toast instead of opening a menu while it is null.
     */
    private var anakDipilih: Anak? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTransparentStatusBar()
        supportActionBar?.hide()
        setContentView(R.layout.activity_dashboard_ortu)

        tvNama = findViewById(R.id.tvNama)
        tvNamaSiswa = findViewById(R.id.tvNamaSiswa)
        tvKelasSiswa = findViewById(R.id.tvKelasSiswa)
        tvNisnSiswa = findViewById(R.id.tvNisnSiswa)
        imgSiswa = findViewById(R.id.imgSiswa)
        layoutListAnak = findViewById(R.id.layoutListAnak)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        // Shows the cached name right away; `loadData` replaces it with `nama_ortu` from the
        // server and caches the new value.
        tvNama.text = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).getString("SESSION_NAME", "Orang Tua")
        setupListeners()
    }

    private fun setTransparentStatusBar() {
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // Lets the layout draw under the status bar; with the transparent colour set next, the
            // content shows through it.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            statusBarColor = Color.TRANSPARENT
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on the first start too, because onResume follows onCreate; returning from a menu
        // screen therefore reloads the children as well.
        loadData()
        cekUpdateAplikasi()
    }

    private fun setupListeners() {
        swipeRefresh.setOnRefreshListener { loadData() }

        findViewById<View>(R.id.btnLogout).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Konfirmasi Logout")
                .setMessage("Apakah Anda yakin ingin keluar aplikasi?")
                .setPositiveButton("Ya, Keluar") { _, _ ->
                    this.getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).edit().clear().apply()
                    // CLEAR_TASK removes this dashboard from the back stack, so Back from the
                    // login screen cannot return to it.
                    startActivity(Intent(this, LoginActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK })
                    finish()
                }
                .setNegativeButton("Batal", null).show()
        }

        findViewById<View>(R.id.menuRiwayat).setOnClickListener { bukaMenu(RiwayatAbsenOrtuActivity::class.java) }
        findViewById<View>(R.id.menuPoin).setOnClickListener { bukaMenu(RiwayatPoinOrtuActivity::class.java) }
        findViewById<View>(R.id.menuAbsenMapel).setOnClickListener { bukaMenu(AbsensiMapelOrtuActivity::class.java) }
        findViewById<View>(R.id.menuNilai).setOnClickListener { bukaMenu(NilaiSiswaOrtuActivity::class.java) }
    }

    // Every parent screen reads the chosen child from the same four extras.
    private fun bukaMenu(target: Class<*>) {
        val anak = anakDipilih
        if (anak == null) {
            Toast.makeText(this, "Data anak belum tersedia", Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(this, target).apply {
            putExtra("NISN_SISWA", anak.nisn)
            putExtra("NAMA_SISWA", anak.nama)
            putExtra("KELAS_SISWA", anak.kelas)
            putExtra("FOTO_SISWA", anak.fotoUrl)
        })
    }

    private fun pilihAnak(anak: Anak) {
        anakDipilih = anak
        tvNamaSiswa.text = anak.nama
        tvKelasSiswa.text = anak.kelas
        tvNisnSiswa.text = "NISN: ${anak.nisn}"
        // Bypasses both the disk and memory caches, so a photo replaced at the same URL is fetched
        // fresh; the thumbnails in the list use Glide's default caching.
        Glide.with(this).load(anak.fotoUrl)
            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
            .placeholder(R.mipmap.ic_launcher_round).centerCrop().into(imgSiswa)
        // The chosen child's entry is shown at full strength, the others faded.
        for (i in 0 until layoutListAnak.childCount) {
            // Compares with data-class equality, so an entry with identical fields to the chosen
            // child would also be drawn at full strength.
            layoutListAnak.getChildAt(i).alpha = if (listAnak[i] == anak) 1f else 0.5f
        }
    }

    private fun tampilkanDaftarAnak() {
        layoutListAnak.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (anak in listAnak) {
            val item = inflater.inflate(R.layout.item_child_selector, layoutListAnak, false)
            item.findViewById<TextView>(R.id.tvChildName).text = anak.nama
            Glide.with(this).load(anak.fotoUrl)
                .placeholder(R.mipmap.ic_launcher_round).centerCrop().into(item.findViewById<ImageView>(R.id.imgChild))
            item.findViewById<View>(R.id.containerChild).setOnClickListener { pilihAnak(anak) }
            layoutListAnak.addView(item)
        }
        // The child chosen before a refresh stays chosen; otherwise the first child is.
        val tetap = listAnak.firstOrNull { it.nisn == anakDipilih?.nisn } ?: listAnak.firstOrNull()
        if (tetap != null) pilihAnak(tetap) else {
            anakDipilih = null
            tvNamaSiswa.text = "Belum ada data anak"
            tvKelasSiswa.text = "-"
            tvNisnSiswa.text = ""
        }
    }

    // --- AMBIL DAFTAR ANAK MILIK AKUN ORANG TUA ---
    private fun loadData() {
        // The spinner stays on until either the success or the error callback turns it off.
        swipeRefresh.isRefreshing = true
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // Empty when no one is logged in; the request is still sent, with an empty username.
        val username = sharedPref.getString("NIP_USERNAME", "")
        val url = "https://sekolah.example/api/ortu/api_anak_ortu.php"

        val activity = this

        val stringRequest = object : StringRequest(Method.POST, url, { response ->
            swipeRefresh.isRefreshing = false
            try {
                val jsonObject = JSONObject(response)
                // On any status other than success, the previous list and choice stay on screen
                // and only the server's message is shown.
                if (jsonObject.optString("status", "") == "success") {
                    val namaOrtu = jsonObject.optString("nama_ortu", "")
                    if (namaOrtu.isNotEmpty()) {
                        tvNama.text = namaOrtu
                        sharedPref.edit().putString("SESSION_NAME", namaOrtu).apply()
                    }
                    // A missing `data` array or a child without `nisn` throws here, and the catch
                    // below shows the start of the raw response.
                    val data = jsonObject.getJSONArray("data")
                    listAnak.clear()
                    for (i in 0 until data.length()) {
                        val obj = data.getJSONObject(i)
                        listAnak.add(Anak(obj.getString("nisn"), obj.optString("nama", "-"),
                            obj.optString("kelas", "-"), obj.optString("foto_url", "")))
                    }
                    tampilkanDaftarAnak()
                } else {
                    Toast.makeText(activity, jsonObject.optString("message", "Error tidak diketahui"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Example: a 250-character HTML error page becomes its first 100 characters plus
                // "...".
                val safeResp = if (response.length > 100) response.substring(0, 100) + "..." else response
                Toast.makeText(activity, "JSON Error: $safeResp", Toast.LENGTH_LONG).show()
            }
        }, { _ ->
            swipeRefresh.isRefreshing = false
            Toast.makeText(activity, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
        }) {
            override fun getParams(): MutableMap<String, String> {
                // A null username from the preferences is sent as an empty string.
                return hashMapOf("username" to (username ?: ""))
            }
        }
        AppRequestQueue.get(this).add(stringRequest)
    }

    private fun cekUpdateAplikasi() {
        val activity = this

        val stringRequest = object : StringRequest(Method.GET, URL_CHECK_VERSION, { response ->
            try {
                val json = JSONObject(response)
                // A missing field gives 0, which is never above the installed version code, so no
                // dialog is shown.
                val serverVersionCode = json.optInt("version_code", 0)

                val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                // `longVersionCode` exists only from API 28 on; older devices use the deprecated
                // `versionCode`. Both sides are compared as Int.
                val currentVersionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                    pInfo.longVersionCode.toInt() else @Suppress("DEPRECATION") pInfo.versionCode

                // The dialog is skipped when the activity is finishing or destroyed, because an
                // AlertDialog needs a live window.
                if (serverVersionCode > currentVersionCode && !activity.isFinishing && !activity.isDestroyed) {
                    AlertDialog.Builder(activity)
                        .setTitle("Update Wajib Tersedia")
                        .setMessage(json.optString("message", "Pembaruan penting tersedia. Anda harus memperbarui aplikasi untuk dapat melanjutkannya."))
                        .setCancelable(false)
                        .setPositiveButton("UPDATE SEKARANG") { _, _ ->
                            try {
                                // Opens `download_url` in whatever app handles ACTION_VIEW, then
                                // finishes every activity in this task; any exception from
                                // starting it is swallowed.
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("download_url"))))
                                activity.finishAffinity()
                            } catch (e: Exception) {}
                        }
                        .show()
                }
            } catch (e: Exception) {}
        }, { _ -> }) {
            // Returning no cache entry makes Volley ask the server on every resume, instead of
            // answering from an earlier response.
            override fun getCacheEntry(): Cache.Entry? = null
        }
        AppRequestQueue.get(this).add(stringRequest)
    }
}
