/*
 * Shows announcements fetched as a JSON array from a server, marks recent ones, and lets the user
 * save an item's attachment into the public Downloads folder. onCreate wires the views, the
 * adapter and the bottom navigation, then calls loadData, which refills listData; the adapter
 * reads that same list directly. A swipe reloads the list. Tapping an attachment stores the item
 * in pendingDownloadItem and runs a permission chain, notification first and storage second,
 * before executeDownload copies the file on one background thread. Progress and results are
 * reported through a single notification id and through toasts posted back to the main thread.
 */
package com.pelderex.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Request
import com.android.volley.toolbox.JsonArrayRequest
import org.json.JSONException
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The suppression covers the deprecated window flags, systemUiVisibility, statusBarColor and
 * overridePendingTransition calls used below.
 */
@Suppress("DEPRECATION")
class PengumumanActivity : AppCompatActivity() {

    // ===== URL API =====
    private val API_URL = "https://sekolah.example/api/siswa/api_pengumuman.php"

    // View
    private lateinit var rvPengumuman: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutEmpty: LinearLayout
    /**
     * Visible only when at least one loaded item is seven days old or newer, and hidden whenever
     * the server returns an empty list.
     */
    private lateinit var badgeNotif: View

    // Data
    private val listData = ArrayList<PengumumanModel>()
    /**
     * Set once in onCreate, so the network callbacks reach it through safe calls.
     */
    private var adapter: PengumumanAdapter? = null

    // Variabel Download
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper so the executor's results can touch toasts and notifications on the
     * UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val CHANNEL_ID = "download_pengumuman_channel"
    /**
     * Every download reuses this id, so a new download replaces the notification of any earlier
     * one.
     */
    private val NOTIF_ID = 505
    /**
     * Holds the last tapped item while permission dialogs are open; the permission callbacks read
     * it, so a second tap before they return replaces the first.
     */
    private var pendingDownloadItem: PengumumanModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTransparentStatusBar()
        supportActionBar?.hide()
        setContentView(R.layout.activity_pengumuman)

        val navContainer = findViewById<View>(R.id.bottomNavContainer)
        // Captured once before the listener is set, so repeated inset dispatches reuse the
        // inflated value instead of growing it.
        val originalTopPadding = navContainer.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainRoot)) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Left and right padding are forced to 0; a 48 px navigation bar gives a bottom
            // padding of 63.
            navContainer.setPadding(0, originalTopPadding, 0, systemBars.bottom + 15)
            insets
        }

        // The channel must exist before executeDownload posts on CHANNEL_ID, and calling this
        // again on each onCreate is allowed by the platform.
        createNotificationChannel()

        rvPengumuman = findViewById(R.id.rvPengumuman)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        layoutEmpty = findViewById(R.id.layoutEmpty)
        badgeNotif = findViewById(R.id.badgeNotif)

        rvPengumuman.layoutManager = LinearLayoutManager(this)

        // The adapter keeps a reference to listData itself, so loadData only mutates that list and
        // calls notifyDataSetChanged.
        adapter = PengumumanAdapter(listData) { item ->
            pendingDownloadItem = item
            checkNotificationPermission()
        }
        rvPengumuman.adapter = adapter

        setupBottomNav()
        loadData()

        // During a swipe, loadData leaves progressBar hidden because isRefreshing is already true.
        swipeRefresh.setOnRefreshListener { loadData() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Downloads already queued still run to completion, but any later execute call on this
        // executor is rejected.
        executor.shutdown()
    }

    private fun setTransparentStatusBar() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.statusBarColor = Color.TRANSPARENT
    }

    private fun setupBottomNav() {
        val colorActive = Color.WHITE
        val colorInactive = Color.parseColor("#80FFFFFF")

        val ivHome = findViewById<ImageView>(R.id.ivNavHome)
        val tvHome = findViewById<TextView>(R.id.tvNavHome)
        val ivInfo = findViewById<ImageView>(R.id.ivNavInfo)
        val tvInfo = findViewById<TextView>(R.id.tvNavInfo)

        ivHome.setColorFilter(colorInactive)
        tvHome.setTextColor(colorInactive)
        ivInfo.setColorFilter(colorActive)
        tvInfo.setTextColor(colorActive)

        findViewById<View>(R.id.navHome).setOnClickListener {
            val intent = Intent(this, DashboardSiswaActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION) }
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
        findViewById<View>(R.id.navPengumuman).setOnClickListener { }
        findViewById<View>(R.id.navProfil).setOnClickListener {
            val intent = Intent(this, ProfilSiswaActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION) }
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
        findViewById<View>(R.id.navPengaturan).setOnClickListener {
            val intent = Intent(this, PengaturanSiswaActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION) }
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
    }

    private fun loadData() {
        // Skips the centre spinner when the swipe indicator is already showing, so only one
        // progress indicator is visible.
        if (!swipeRefresh.isRefreshing) progressBar.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE

        val request = JsonArrayRequest(Request.Method.GET, API_URL, null,
            { response ->
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                // Cleared before parsing so that a refresh replaces the rows rather than appending
                // to them.
                listData.clear()

                // The adapter is still notified here so that rows from an earlier load disappear.
                if (response.length() == 0) {
                    layoutEmpty.visibility = View.VISIBLE
                    badgeNotif.visibility = View.GONE
                    adapter?.notifyDataSetChanged()
                    return@JsonArrayRequest
                }

                var adaBeritaBaru = false

                // A JSONException from a missing required key ends the loop; items already added
                // stay in listData and are shown, and the badge keeps its previous visibility.
                try {
                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    val now = Date().time

                    for (i in 0 until response.length()) {
                        val obj = response.getJSONObject(i)

                        // 1. CEK STATUS "BARU" (Logic Terpisah)
                        // Kita butuh tanggal murni (raw_tanggal) untuk hitung selisih hari
                        val rawTanggal = obj.optString("raw_tanggal", "2020-01-01")
                        try {
                            val dateObj = sdf.parse(rawTanggal)
                            // A null parse result counts from epoch time and never qualifies; an
                            // item posted 7.9 days ago truncates to 7 and qualifies, one 8.2 days
                            // ago truncates to 8 and does not, and a future date gives a negative
                            // count, which also qualifies.
                            val diffItem = now - (dateObj?.time ?: 0L)
                            val daysItem = TimeUnit.MILLISECONDS.toDays(diffItem)

                            // Jika ada 1 saja item yang umurnya <= 7 hari, tandai ada berita baru
                            if (daysItem <= 7) adaBeritaBaru = true

                        } catch (e: Exception) {}

                        // 2. MASUKKAN DATA KE LIST (Teks Cantik untuk User)
                        listData.add(PengumumanModel(
                            id = obj.getString("id"),
                            judul = obj.getString("judul"),
                            isi = obj.getString("isi"),
                            tanggal = obj.getString("tanggal"),
                            rawTanggal = rawTanggal,
                            lampiran = obj.optString("lampiran", "")
                        ))
                    }

                    // Only reached when every object parsed, so the badge below reflects the full
                    // list.
                    adapter?.notifyDataSetChanged()

                    // 3. UPDATE BADGE (Gunakan hasil pengecekan tadi)
                    badgeNotif.visibility = if (adaBeritaBaru) View.VISIBLE else View.GONE

                } catch (e: JSONException) { adapter?.notifyDataSetChanged(); Toast.makeText(this, "Gagal proses data", Toast.LENGTH_SHORT).show() }
            },
            {
                // On a network or HTTP error the current list and badge are left unchanged; only
                // the spinners stop.
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                Toast.makeText(this, "Gagal koneksi server", Toast.LENGTH_SHORT).show()
            }
        )
        // Sent on the app's one request queue.
        AppRequestQueue.get(this).add(request)
    }

    // --- LOGIKA DOWNLOAD ---
    private fun createNotificationChannel() {
        // Channels exist only from API 26; below that the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Download Pengumuman", NotificationManager.IMPORTANCE_LOW)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Reached from the adapter's click lambda after pendingDownloadItem is set.
     */
    private fun checkNotificationPermission() {
        // Only API 33 and later have a runtime notification permission, so older versions go
        // straight to the storage check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                checkStorageAndDownload()
            } else { requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }
        } else { checkStorageAndDownload() }
    }

    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * starts. A refusal only hides the notification, so the download continues either way.
     */
    private val requestNotificationPermission: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) checkStorageAndDownload() else { Toast.makeText(this, "Izin ditolak, download tetap berjalan.", Toast.LENGTH_SHORT).show(); checkStorageAndDownload() }
    }

    private fun checkStorageAndDownload() {
        // Before Q the file is written straight into the public Downloads directory, which needs
        // the storage permission the manifest declares up to API 28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Returns here, and the storage callback calls this method again once the user
            // answers.
            requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE); return
        }
        // Does nothing if no item was tapped.
        pendingDownloadItem?.let { executeDownload(it) }
    }

    /**
     * A grant re-enters checkStorageAndDownload, which now passes the check; a refusal drops the
     * pending download.
     */
    private val requestStoragePermission: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) checkStorageAndDownload() else Toast.makeText(this, "Izin penyimpanan ditolak, download dibatalkan.", Toast.LENGTH_SHORT).show()
    }

    private fun executeDownload(item: PengumumanModel) {
        Toast.makeText(this, "Mulai mengunduh...", Toast.LENGTH_SHORT).show()
        // Every character except ASCII letters, digits and spaces becomes an underscore, so
        // "Rapat: Guru-Baru" becomes "Rapat_ Guru_Baru".
        val safeName = item.judul.replace(Regex("[^a-zA-Z0-9 ]"), "_")
        // Takes the text after the last dot of the attachment string, such as "docx" for
        // ".../surat.docx", and falls back to "pdf" when there is no dot.
        val ext = item.lampiran.substringAfterLast('.', "pdf")
        // The millisecond timestamp keeps repeated downloads of one announcement from reusing a
        // name.
        val fileName = "Info_${safeName}_${System.currentTimeMillis()}.$ext"

        // The indeterminate bar stays until the worker posts the success update.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Mengunduh: ${item.judul}")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setProgress(100, 0, true)

        val notifManager = NotificationManagerCompat.from(this)
        // Each notify call is guarded by the same permission check.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notifManager.notify(NOTIF_ID, builder.build())
        }

        // The single thread runs downloads one at a time, in tap order.
        executor.execute {
            try {
                // Only spaces are percent-encoded; every other character is passed to URL as it
                // is.
                val encodedUrl = item.lampiran.replace(" ", "%20")
                val url = URL(encodedUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.connect()
                // Any status other than 200 jumps to the catch block, which shows this message in
                // the failure toast.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) throw Exception("Server Error")

                val input = conn.inputStream
                var output: OutputStream? = null

                // From Q onward the file goes through MediaStore into Downloads without a storage
                // permission; earlier versions write a File there directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val cv = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                    if (uri != null) output = contentResolver.openOutputStream(uri)
                } else {
                    val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val file = File(path, fileName)
                    output = FileOutputStream(file)
                }

                // Covers a null insert result or a null stream from openOutputStream.
                if (output == null) throw Exception("Gagal simpan file")

                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                val data = ByteArray(4096); var count: Int
                while (input.read(data).also { count = it } != -1) output.write(data, 0, count)

                output.flush(); output.close(); input.close(); conn.disconnect()

                // The builder made on the main thread is updated again here, turning the ongoing
                // notification into a dismissible finished one.
                handler.post {
                    Toast.makeText(this, "Download Selesai ✅", Toast.LENGTH_LONG).show()
                    builder.setContentText("Download Selesai").setProgress(0,0,false).setOngoing(false).setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true)
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notifManager.notify(NOTIF_ID, builder.build())
                    }
                }
            } catch (e: Exception) {
                // Any exception from connecting, writing or the explicit throws ends up here, with
                // its message shown in the toast.
                handler.post {
                    Toast.makeText(this, "Gagal: ${e.message}", Toast.LENGTH_SHORT).show()
                    builder.setContentText("Gagal").setOngoing(false)
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notifManager.notify(NOTIF_ID, builder.build())
                }
            }
        }
    }

    // --- ADAPTER DAN MODEL ---
    data class PengumumanModel(
        val id: String,
        val judul: String,
        val isi: String,
        val tanggal: String,
        val rawTanggal: String, // Untuk Hitung Badge
        val lampiran: String
    )

    /**
     * Binds rows from the list the activity owns and passes attachment taps back through
     * onDownloadClick without handling downloads itself.
     */
    class PengumumanAdapter(
        private val list: List<PengumumanModel>,
        private val onDownloadClick: (PengumumanModel) -> Unit
    ) : RecyclerView.Adapter<PengumumanAdapter.Holder>() {
        /**
         * Each call inflates a fresh row from item_pengumuman without attaching it, as the
         * RecyclerView contract requires.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_pengumuman, parent, false))
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val d = list[position]
            holder.tvTgl.text = d.tanggal
            holder.tvJudul.text = d.judul
            holder.tvIsi.text = d.isi

            // --- LOGIKA BADGE "BARU" (7 Hari) ---
            try {
                // Pastikan format ini sesuai dengan format raw_tanggal dari API
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                // Same seven-day rule as loadData, worked out again for each row on every bind, so
                // a row's badge and the screen badge agree.
                val dateObj = sdf.parse(d.rawTanggal)
                val now = Date().time
                val diff = now - (dateObj?.time ?: 0L)
                val days = TimeUnit.MILLISECONDS.toDays(diff)

                // Jika 7 hari atau kurang
                holder.badgeBaru.visibility = if (days <= 7) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                // A rawTanggal that does not parse as yyyy-MM-dd hides the badge instead of
                // failing the bind.
                holder.badgeBaru.visibility = View.GONE
            }

            // Only strings longer than ten characters count as an attachment, so "" and "file.pdf"
            // hide the link while a full URL shows it.
            if (d.lampiran.isNotEmpty() && d.lampiran.length > 10) {
                holder.layoutLampiran.visibility = View.VISIBLE
                // A recycled row that had a listener keeps it when hidden, but a GONE view
                // receives no taps.
                holder.layoutLampiran.setOnClickListener { onDownloadClick(d) }
            } else { holder.layoutLampiran.visibility = View.GONE }
        }
        override fun getItemCount() = list.size
        /**
         * Looks up every child view once per holder so binding only assigns values.
         */
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvTgl: TextView = v.findViewById(R.id.tvTanggal)
            val tvJudul: TextView = v.findViewById(R.id.tvJudul)
            val tvIsi: TextView = v.findViewById(R.id.tvIsi)
            val badgeBaru: TextView = v.findViewById(R.id.tvBadgeBaru)
            val layoutLampiran: LinearLayout = v.findViewById(R.id.layoutLampiran)
        }
    }
}
