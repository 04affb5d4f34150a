/*
 * Shows one student's violation record for a school year and can export it as a PDF. onCreate
 * reads NISN and TAHUN_ID from the intent, and loadDetail POSTs them with Volley. The JSON reply
 * fills the header, four per-level totals and two lists, which the nested adapters draw from
 * HistoryModel and LogModel objects. The download button runs a chain of steps: a
 * notification-permission check, then a storage-permission check on older Android, then a transfer
 * on a single-thread executor that streams the PDF into the public Downloads folder. The transfer
 * posts progress and its result back through the main-thread Handler, updating one notification
 * and re-enabling the button.
 */
package com.pelderex.app

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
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
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class DetailPelanggaranSiswaActivity : AppCompatActivity() {

    // --- 1. KONFIGURASI ---
    private val URL_API = "https://api.sekolah.example/api/guru/api_detail_pelanggaran_siswa.php"

    // URL untuk Download PDF
    private val URL_DOWNLOAD = "https://api.sekolah.example/api/guru/api_generate_detail_pelanggaran_pdf.php"

    /**
     * All view fields are lateinit and assigned in initViews, so that method must run before
     * loadDetail or the click listener reads any of them, or an
     * UninitializedPropertyAccessException follows.
     */
    private lateinit var tvNama: TextView
    private lateinit var tvNisn: TextView
    private lateinit var tvKelas: TextView
    private lateinit var tvTotRingan: TextView
    private lateinit var tvTotSedang: TextView
    private lateinit var tvTotBerat: TextView
    private lateinit var tvTotLuarBiasa: TextView
    private lateinit var tvPeriode: TextView
    private lateinit var rvHistory: RecyclerView
    private lateinit var rvLogs: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var fabDownload: FloatingActionButton

    /**
     * Empty until onCreate reads the NISN extra; it is sent to both the detail request and the PDF
     * URL.
     */
    private var nisn = ""
    /**
     * Falls back to "0" when TAHUN_ID is absent and is passed as-is as tahun_id in both requests.
     */
    private var tahunId = "0"

    // Variables untuk Download
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper so the executor thread can post Toasts, button changes and
     * notification updates back to the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Must match the id given to the channel in createNotificationChannel, since every builder
     * below posts to it.
     */
    private val CHANNEL_ID = "dl_pelanggaran_channel"
    /**
     * One fixed id is reused by every notify call, so the progress, success and failure updates
     * replace a single notification instead of stacking.
     */
    private val NOTIF_ID = 404

    // --- 2. PERMISSION HANDLING ---
    private val requestNotificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) checkStorageAndDownload()
        else { Toast.makeText(this, "Notifikasi dimatikan, download tetap berjalan.", Toast.LENGTH_SHORT).show(); checkStorageAndDownload() }
    }

    /**
     * Unlike the notification launcher above, which continues to the storage step whether granted
     * or not, this one starts the download only on a grant; a denial just shows a toast. Both
     * launchers are property initializers so they are registered before the activity starts, as
     * registerForActivityResult requires.
     */
    private val requestStoragePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) executeManualDownload()
        else Toast.makeText(this, "Izin penyimpanan wajib untuk download!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Order matters here: the channel exists before any notification is posted, and the extras are
     * read before loadDetail queues the request that sends them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_detail_pelanggaran_siswa)

        // The system bar background flag is needed for statusBarColor on the next line to take
        // effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#E67E22") // Orange

        createNotificationChannel()

        nisn = intent.getStringExtra("NISN") ?: ""
        tahunId = intent.getStringExtra("TAHUN_ID") ?: "0"

        initViews()
        loadDetail()

        fabDownload.setOnClickListener { checkNotificationPermission() }
    }

    /**
     * shutdown stops the executor from accepting new tasks but does not interrupt a transfer
     * already running.
     */
    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
    }

    private fun initViews() {
        tvNama = findViewById(R.id.tvNamaSiswa)
        tvNisn = findViewById(R.id.tvNisn)
        tvKelas = findViewById(R.id.tvKelas)

        // Badge Summary
        tvTotRingan = findViewById(R.id.tvTotRingan)
        tvTotSedang = findViewById(R.id.tvTotSedang)
        tvTotBerat = findViewById(R.id.tvTotBerat)
        tvTotLuarBiasa = findViewById(R.id.tvTotLuarBiasa)

        tvPeriode = findViewById(R.id.tvPeriodeInfo)

        rvHistory = findViewById(R.id.rvHistory)
        rvLogs = findViewById(R.id.rvLogs)
        progressBar = findViewById(R.id.progressBar)
        fabDownload = findViewById(R.id.fabDownload)

        // Without a layout manager a RecyclerView lays out nothing, so both lists get a vertical
        // LinearLayoutManager before loadDetail sets their adapters.
        rvHistory.layoutManager = LinearLayoutManager(this)
        rvLogs.layoutManager = LinearLayoutManager(this)

        // Set Status Awal
        tvPeriode.text = "Memuat data..."
    }

    // =======================================================
    // LOGIKA DOWNLOAD
    // =======================================================
    private fun createNotificationChannel() {
        // Notification channels only exist from Android O; below that the builder ignores the
        // channel id. Creating a channel that already exists with the same id adds no duplicate,
        // so running this on every onCreate is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Download Laporan"
            // Low importance keeps the progress notification silent.
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions go
     * straight to the storage step. Even after a refusal the flow continues, and the download just
     * runs without notifications.
     */
    private fun checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) checkStorageAndDownload()
            else requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else checkStorageAndDownload()
    }

    /**
     * From Android 10 the file is written through MediaStore, which needs no storage permission.
     * Older versions write into the public Downloads directory and need WRITE_EXTERNAL_STORAGE
     * granted first.
     */
    private fun checkStorageAndDownload() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) executeManualDownload()
            else requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else executeManualDownload()
    }

    private fun executeManualDownload() {
        val prefs = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // The NIP from the USER_SESSION preferences, or an empty string, is sent as auth_nip in
        // the query string.
        val nip = prefs.getString("NIP_USERNAME", "")
        Toast.makeText(this, "Mulai mengunduh...", Toast.LENGTH_SHORT).show()
        // The button stays disabled until one of the posted success or failure blocks re-enables
        // it, so a second tap cannot queue another transfer meanwhile.
        fabDownload.isEnabled = false

        // The millisecond timestamp gives every export a distinct name, so repeated downloads for
        // the same student do not collide.
        val fileName = "Detail_Pelanggaran_${nisn}_${System.currentTimeMillis()}.pdf"
        val downloadUrl = "$URL_DOWNLOAD?nisn=$nisn&tahun_id=$tahunId&auth_nip=$nip"

        val notificationManager = NotificationManagerCompat.from(this)
        // setProgress with indeterminate true shows a moving bar until the first measured
        // percentage arrives. setOngoing keeps the notification from being swiped away
        // mid-download.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle("Mengunduh Laporan").setContentText("Mohon tunggu...").setSmallIcon(android.R.drawable.stat_sys_download).setPriority(NotificationCompat.PRIORITY_LOW).setOngoing(true).setProgress(100, 0, true)

        // Every notify call in this method is behind the same permission check, so without the
        // grant the transfer still runs, just without a visible notification.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build())

        executor.execute {
            // These are declared outside the try so the finally block can close whatever was
            // opened, whichever step fails.
            var input: InputStream? = null; var output: OutputStream? = null; var connection: HttpURLConnection? = null
            try {
                val url = URL(downloadUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connect()
                // Any non-200 status becomes an exception handled by the catch below, so a 500
                // reply ends as the toast "Gagal: Server Error: 500".
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw Exception("Server Error: ${connection.responseCode}")
                // contentLength is -1 when the server sends no Content-Length, and then the bar
                // stays indeterminate for the whole transfer.
                val fileLength = connection.contentLength
                input = connection.inputStream

                // On Android 10 and later, a Downloads MediaStore row is inserted with the name,
                // PDF type and Downloads relative path, and its output stream is opened through
                // the content resolver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, fileName); put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf"); put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS) }
                    val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    output = uri?.let { contentResolver.openOutputStream(it) }
                } else {
                    // Before Android 10 the file is written directly under the public Downloads
                    // folder, creating the folder first if it is missing.
                    val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    if (!directory.exists()) directory.mkdirs()
                    val file = File(directory, fileName)
                    output = FileOutputStream(file)
                }

                // Because lastUpdate starts at 0, the first chunk read always triggers a
                // notification update.
                val data = ByteArray(4096); var total: Long = 0; var count: Int; var lastUpdate = 0L
                while (input.read(data).also { count = it } != -1) {
                    total += count; output?.write(data, 0, count)
                    val currentTime = System.currentTimeMillis()
                    // This throttles updates to about one every 500 ms instead of one per 4 KB
                    // chunk, which would flood the notification manager.
                    if (currentTime - lastUpdate > 500) {
                        // total is a Long, so total * 100 cannot overflow for large files. For
                        // example, 150000 bytes read of 600000 gives 15000000 / 600000 = 25, shown
                        // as "25% terunduh".
                        if (fileLength > 0) { val progress = (total * 100 / fileLength).toInt(); builder.setProgress(100, progress, false).setContentText("$progress% terunduh") }
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build())
                        lastUpdate = currentTime
                    }
                }
                // The loop ends when read returns -1. The completion work is posted to the main
                // thread because Toasts, button state and the builder's final update belong there.
                handler.post {
                    Toast.makeText(this, "DOWNLOAD SUKSES! ✅", Toast.LENGTH_LONG).show(); fabDownload.isEnabled = true
                    // setProgress(0, 0, false) removes the bar. Clearing ongoing and setting
                    // auto-cancel lets the user dismiss the finished notification or tap it away.
                    builder.setContentText("Download Selesai").setProgress(0, 0, false).setOngoing(false).setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true)
                    val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // FLAG_IMMUTABLE is mandatory for PendingIntents from Android 12. Tapping the
                    // notification opens the system downloads list.
                    val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                    builder.setContentIntent(pendingIntent)
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build())
                }
            } catch (e: Exception) {
                // Failures from the URL, the connection, the status check, MediaStore or the
                // stream copy all land here and are reported on the main thread.
                handler.post {
                    Toast.makeText(this, "Gagal: ${e.message}", Toast.LENGTH_LONG).show(); fabDownload.isEnabled = true
                    builder.setContentText("Download Gagal").setProgress(0, 0, false).setOngoing(false)
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build())
                }
            } finally { output?.close(); input?.close(); connection?.disconnect() }
        }
    }

    // =======================================================
    // LOGIC LOAD DATA DETAIL
    // =======================================================
    private fun loadDetail() {
        // Volley delivers both listeners on the main thread, so they can update views directly.
        progressBar.visibility = View.VISIBLE
        val request = object : StringRequest(Request.Method.POST, URL_API,
            Response.Listener { response ->
                progressBar.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    // A status other than "success" leaves every view unchanged, including the
                    // "Memuat data..." label. A missing required key makes getString or
                    // getJSONObject throw, which the catch below turns into an "Error parsing"
                    // toast.
                    if (json.getString("status") == "success") {
                        val data = json.getJSONObject("data")

                        // Siswa Info
                        val siswa = data.getJSONObject("siswa")
                        tvNama.text = siswa.getString("nama_lengkap")
                        tvNisn.text = "NISN: ${siswa.getString("nisn")}"
                        // optString fields fall back to "-" when absent, while getString fields
                        // such as nama_lengkap are required.
                        tvKelas.text = "Kelas: ${siswa.optString("nama_kelas", "-")}"

                        // Summary
                        val sum = data.getJSONObject("summary")
                        // org.json getInt also accepts numeric strings, so a count sent as "3"
                        // still shows as 3.
                        tvTotRingan.text = sum.getInt("ringan").toString()
                        tvTotSedang.text = sum.getInt("sedang").toString()
                        tvTotBerat.text = sum.getInt("berat").toString()
                        tvTotLuarBiasa.text = sum.getInt("luar_biasa").toString()

                        // Tahun Ajaran Info
                        tvPeriode.text = "Tahun Ajaran: ${data.optString("tahun_ajaran", "-")}"

                        // History
                        val histArr = data.getJSONArray("history")
                        // Rows keep the server's array order, and the adapter displays them in
                        // that order.
                        val listHist = ArrayList<HistoryModel>()
                        for (i in 0 until histArr.length()) {
                            val h = histArr.getJSONObject(i)
                            // Arguments follow the HistoryModel constructor order, so
                            // tingkat_pelanggaran becomes kategori (fourth) and keterangan becomes
                            // ket (fifth).
                            listHist.add(HistoryModel(
                                h.getString("tanggal_kejadian"),
                                h.optString("jam_catat", "-"),
                                h.getString("nama_pelanggaran"),
                                h.getString("tingkat_pelanggaran"),
                                h.optString("keterangan", "-"),
                                h.optString("dicatat_oleh", "Sistem")
                            ))
                        }
                        rvHistory.adapter = HistoryAdapter(listHist)
                        // The empty-state label is visible only when the array had no entries.
                        findViewById<View>(R.id.tvEmptyHistory).visibility = if (listHist.isEmpty()) View.VISIBLE else View.GONE

                        // Logs
                        val logsArr = data.getJSONArray("logs")
                        val listLogs = ArrayList<LogModel>()
                        for (i in 0 until logsArr.length()) {
                            val log = logsArr.getJSONObject(i)
                            // Arguments follow the LogModel constructor order: date, action,
                            // counselling result, recorder.
                            listLogs.add(LogModel(
                                log.getString("tanggal_tindakan"),
                                log.getString("bentuk_tindakan"),
                                log.optString("hasil_konseling", "-"),
                                log.optString("pencatat", "Admin")
                            ))
                        }
                        rvLogs.adapter = LogAdapter(listLogs)
                        findViewById<View>(R.id.tvEmptyLogs).visibility = if (listLogs.isEmpty()) View.VISIBLE else View.GONE
                    }
                } catch (e: Exception) { Toast.makeText(this, "Error parsing: ${e.message}", Toast.LENGTH_SHORT).show() }
            },
            Response.ErrorListener {
                // Called for network failures and for non-2xx HTTP replies alike; the lists keep
                // whatever they showed before.
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Koneksi Gagal", Toast.LENGTH_SHORT).show()
            }) {
            // Volley calls this when it builds the form-encoded body, so it sends whatever nisn
            // and tahunId hold at that moment.
            override fun getParams(): Map<String, String> {
                return mapOf("mode" to "get_detail", "nisn" to nisn, "tahun_id" to tahunId)
            }
        }
        // Nothing is sent until the request is added to the queue returned by AppRequestQueue.get.
        AppRequestQueue.get(this).add(request)
    }

    // --- ADAPTERS ---

    class HistoryAdapter(val data: ArrayList<HistoryModel>) : RecyclerView.Adapter<HistoryAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_detail_history_pelanggaran, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(h: Holder, i: Int) {
            val d = data[i]

            try {
                // parse(String) reads from the start and ignores trailing text, so a "yyyy-MM-dd
                // HH:mm:ss" value still parses. Anything that does not start in that form throws,
                // and the raw string is shown instead.
                val inputF = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                // Month abbreviations come from the Indonesian locale, and the history list omits
                // the year.
                val outputF = SimpleDateFormat("dd MMM", Locale("id", "ID"))
                h.tvTgl.text = outputF.format(inputF.parse(d.tgl)!!)
            } catch (e: Exception) { h.tvTgl.text = d.tgl }

            h.tvJam.text = d.jam
            h.tvPel.text = d.namaPel
            h.tvKet.text = d.ket
            h.tvOleh.text = "Oleh: ${d.oleh}"
            h.tvKat.text = d.kategori

            // The match is exact and case-sensitive, so any other spelling of the level, such as
            // "ringan", gets dark gray.
            when (d.kategori) {
                "Ringan" -> h.tvKat.setBackgroundColor(Color.parseColor("#2E7D32")) // Green
                "Sedang" -> h.tvKat.setBackgroundColor(Color.parseColor("#F57C00")) // Orange
                "Berat" -> h.tvKat.setBackgroundColor(Color.parseColor("#D32F2F"))   // Red
                "Luar Biasa" -> h.tvKat.setBackgroundColor(Color.parseColor("#4A148C")) // Purple
                else -> h.tvKat.setBackgroundColor(Color.DKGRAY)
            }
        }

        override fun getItemCount() = data.size
        /**
         * Looks up the row's views once when it is inflated, so binding does not repeat
         * findViewById.
         */
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvTgl: TextView = v.findViewById(R.id.tvTanggal)
            val tvJam: TextView = v.findViewById(R.id.tvJam)
            val tvKet: TextView = v.findViewById(R.id.tvKeterangan)
            /**
             * tvPel holds the violation name although its view id is tvDeskripsi.
             */
            val tvPel: TextView = v.findViewById(R.id.tvDeskripsi)
            val tvOleh: TextView = v.findViewById(R.id.tvPencatat)
            val tvKat: TextView = v.findViewById(R.id.tvKategori)
        }
    }
    /**
     * Field order matches the constructor call in loadDetail, where kategori comes before ket.
     */
    data class HistoryModel(val tgl: String, val jam: String, val namaPel: String, val kategori: String, val ket: String, val oleh: String)

    class LogAdapter(val data: ArrayList<LogModel>) : RecyclerView.Adapter<LogAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_detail_log, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(h: Holder, i: Int) {
            val d = data[i]

            try {
                val inputF = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                // Unlike the history list, log dates include the year.
                val outputF = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))
                h.tvTgl.text = outputF.format(inputF.parse(d.tgl)!!)
            } catch (e: Exception) { h.tvTgl.text = d.tgl }

            h.tvTindakan.text = d.tindakan
            // The "Hasil:" and "Oleh:" prefixes also appear when the server omitted the value and
            // the "-" or "Admin" default is shown.
            h.tvHasil.text = "Hasil: ${d.hasil}"
            h.tvOleh.text = "Oleh: ${d.oleh}"
        }

        override fun getItemCount() = data.size
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvTgl: TextView = v.findViewById(R.id.tvTanggalLog)
            val tvTindakan: TextView = v.findViewById(R.id.tvTindakan)
            val tvHasil: TextView = v.findViewById(R.id.tvHasilKonseling)
            val tvOleh: TextView = v.findViewById(R.id.tvPencatatLog)
        }
    }
    /**
     * One follow-up action row, in the same field order as the constructor call in loadDetail.
     */
    data class LogModel(val tgl: String, val tindakan: String, val hasil: String, val oleh: String)
}
