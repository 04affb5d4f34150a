/*
 * Shows a list of archived semesters fetched from a server and downloads a chosen semester's PDF
 * into the device's public Downloads folder. loadDataArsip posts to the list endpoint through
 * Volley, fills listArsip and binds ArsipAdapter, whose download button calls mulaiDownloadArsip
 * with the semester string. That method stores the semester in pendingDownloadSemester and chains
 * a notification permission check (API 33+) and a storage permission check (below API 29); the
 * permission launchers resume from that stored value before reaching executeDownload.
 * executeDownload streams the file on a single background thread, writes through MediaStore or a
 * plain File depending on API level, and reports progress in one notification, posting UI work
 * back through handler.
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
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

class ArsipSekolahActivity : AppCompatActivity() {

    // --- URL & CONFIG ---
    private val URL_GET_ARSIP = "https://school.example/api/guru/api_get_list_arsip.php"
    private val URL_DOWNLOAD = "https://school.example/api/guru/api_download_arsip_pdf.php"

    // --- UI COMPONENTS ---
    private lateinit var rvArsip: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutEmpty: LinearLayout

    /**
     * The adapter holds this same list by reference, so it is cleared at the start of every load
     * to avoid duplicate rows.
     */
    private val listArsip = ArrayList<ArsipModel>()
    /**
     * A single worker thread runs downloads one at a time, in click order; shutdown in onDestroy
     * lets queued work finish but accepts no new tasks.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper so the background download can post Toasts and final notification
     * updates back to the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Notifikasi
    private val CHANNEL_ID = "download_arsip_channel"
    /**
     * Every notify call reuses this id, so each progress update replaces the previous one, and a
     * second download takes over the first one's notification.
     */
    private val NOTIF_ID = 505

    // Variabel Sementara (Untuk Simpan Semester sementara saat minta izin)
    private var pendingDownloadSemester = ""

    // --- LAUNCHER ---

    // 1. Launcher Notifikasi (Pop-up Android 13+)
    private val requestNotifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            // User setuju notif, lanjut cek storage
            checkStorageAndDownload(pendingDownloadSemester)
        } else {
            // A refusal does not stop the download; each later notify call checks the permission,
            // so only the notification is skipped.
            Toast.makeText(this, "Download berjalan tanpa notifikasi.", Toast.LENGTH_SHORT).show()
            // Tetap lanjut cek storage meskipun notif ditolak
            checkStorageAndDownload(pendingDownloadSemester)
        }
    }

    // 2. Launcher Storage (Izin Akses File Android 9-)
    private val requestStoragePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            // The permission callback only receives the grant result, so the semester comes from
            // the field set in mulaiDownloadArsip.
            executeDownload(pendingDownloadSemester)
        } else {
            // A refusal ends the flow here and nothing is downloaded.
            Toast.makeText(this, "Izin penyimpanan ditolak!", Toast.LENGTH_SHORT).show()
        }
    }

    // --- DATA CLASS ---
    data class ArsipModel(
        val semester: String,
        val tanggalArsip: String
    )

    /**
     * Views must be found before loadDataArsip touches progressBar, and the channel must exist
     * before executeDownload posts to CHANNEL_ID.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_arsip_sekolah)

        /**
         * Android applies statusBarColor only when the window draws the system bar backgrounds, so
         * this flag must be set first.
         */
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#3F51B5")

        // Init Views
        rvArsip = findViewById(R.id.rvArsip)
        progressBar = findViewById(R.id.progressBar)
        layoutEmpty = findViewById(R.id.layoutEmpty)

        rvArsip.layoutManager = LinearLayoutManager(this)

        createNotificationChannel()
        loadDataArsip()
    }

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
    }

    /**
     * Shows the spinner and hides the empty view before the request, so the two never appear
     * together while data is loading.
     */
    private fun loadDataArsip() {
        progressBar.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE
        listArsip.clear()

        val request = StringRequest(Request.Method.POST, URL_GET_ARSIP,
            Response.Listener { response ->
                progressBar.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    // Any status other than "success" shows the empty view with the server's
                    // message; a missing "status" key throws and lands in the catch below.
                    if (json.getString("status") == "success") {
                        val dataArray = json.getJSONArray("data")

                        // On an empty array no adapter is set, so the RecyclerView stays blank
                        // behind the empty view.
                        if (dataArray.length() == 0) {
                            layoutEmpty.visibility = View.VISIBLE
                        } else {
                            for (i in 0 until dataArray.length()) {
                                val item = dataArray.getJSONObject(i)
                                // A missing "arsip_semester" throws and jumps to the catch, while
                                // a missing formatted date falls back to "-".
                                listArsip.add(ArsipModel(
                                    item.getString("arsip_semester"),
                                    item.optString("tgl_arsip_fmt", "-") // Ambil tanggal formatted
                                ))
                            }
                            // Pasang Adapter dengan Listener Klik
                            rvArsip.adapter = ArsipAdapter(listArsip) { semester ->
                                // Panggil fungsi mulai download dengan cek izin
                                mulaiDownloadArsip(semester)
                            }
                        }
                    } else {
                        layoutEmpty.visibility = View.VISIBLE
                        Toast.makeText(this, json.optString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Covers malformed JSON and missing required keys from the parse above.
                    layoutEmpty.visibility = View.VISIBLE
                    Toast.makeText(this, "Error format data", Toast.LENGTH_SHORT).show()
                }
            }, Response.ErrorListener {
                // Volley calls this on network failure, timeout after the retries or an HTTP error
                // status.
                progressBar.visibility = View.GONE
                layoutEmpty.visibility = View.VISIBLE
                Toast.makeText(this, "Koneksi ke server gagal", Toast.LENGTH_SHORT).show()
            })

        // Timeout 10 detik
        request.retryPolicy = DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The 10-second timeout set just above applies to each attempt; the retries and backoff
        // keep Volley's defaults.
        AppRequestQueue.get(this).add(request)
    }

    // --- LOGIC IZIN & DOWNLOAD (PENTING) ---
    private fun mulaiDownloadArsip(semester: String) {
        // Saved before any permission prompt, because the launcher callbacks continue with this
        // field instead of the argument.
        pendingDownloadSemester = semester

        // Cek Izin Notifikasi (Khusus Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 this branch is skipped entirely and the flow goes straight to the
            // storage check.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                checkStorageAndDownload(semester)
            } else {
                requestNotifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            // Android lama langsung lanjut storage
            checkStorageAndDownload(semester)
        }
    }

    private fun checkStorageAndDownload(semester: String) {
        // Khusus Android 9 ke bawah butuh izin Write External Storage
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Only the pre-Q path writes a File into the public Downloads directory, so only it
            // needs write permission; on Q and later MediaStore inserts need none for the app's
            // own files.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                executeDownload(semester)
            } else {
                requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        } else {
            // Android 10 ke atas langsung download
            executeDownload(semester)
        }
    }

    private fun executeDownload(semester: String) {
        // The NIP defaults to an empty string when no session value is stored, so the URL is still
        // built.
        val prefs = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // Auth Key
        val nip = prefs.getString("NIP_USERNAME", "") ?: ""

        Toast.makeText(this, "Memulai unduhan arsip $semester...", Toast.LENGTH_SHORT).show()

        // Spaces become underscores and slashes become hyphens, so "Genap 1/A" becomes
        // "Arsip_Genap_1-A.pdf" and the slash cannot be read as a folder separator.
        val fileName = "Arsip_${semester.replace(" ", "_").replace("/", "-")}.pdf"
        // Encode parameter
        val encodedSemester = URLEncoder.encode(semester, "UTF-8")
        // URL API Download
        val downloadUrl = "$URL_DOWNLOAD?semester=$encodedSemester&auth_nip=$nip"

        // Setup Notifikasi Progress
        val notificationManager = NotificationManagerCompat.from(this)
        // Starts indeterminate because the content length is only known after the connection opens
        // in the worker.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Mengunduh Arsip $semester")
            .setContentText("Mohon tunggu...")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setProgress(100, 0, true)

        // Cek ulang permission sebelum notify (safety)
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(NOTIF_ID, builder.build())
        }

        // Everything in this block runs on the executor thread; Toasts and the final notification
        // go through handler.post.
        executor.execute {
            var input: InputStream? = null
            var output: OutputStream? = null
            var connection: HttpURLConnection? = null

            try {
                val url = URL(downloadUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connect()

                // A non-200 status is turned into an exception, so it reaches the failure branch
                // and its message includes the code.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw Exception("Server Error: ${connection.responseCode}")
                }

                // contentLength is -1 when the server sends no length, and the progress check
                // below then leaves the bar indeterminate.
                val fileLength = connection.contentLength
                input = connection.inputStream

                // --- LOGIKA PENYIMPANAN FILE (SUPPORT SEMUA ANDROID) ---
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10+ (Scoped Storage)
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    // Inserts a row in the Downloads collection; RELATIVE_PATH places the file
                    // under the Download folder, and the stream opened from the returned uri fills
                    // it.
                    val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                    output = uri?.let { contentResolver.openOutputStream(it) }
                } else {
                    // Android 9 Ke Bawah
                    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    // Creates the public Downloads folder if it is absent, so that
                    // FileOutputStream can open the file.
                    if (!downloadsDir.exists()) downloadsDir.mkdirs()
                    val file = File(downloadsDir, fileName)
                    output = FileOutputStream(file)
                }

                // Reads in 4 KB chunks; total counts the bytes written so far, for the percentage.
                val data = ByteArray(4096)
                var total: Long = 0
                var lastUpdate: Long = 0

                while (true) {
                    val count = input!!.read(data)
                    if (count == -1) break
                    total += count.toLong()

                    output?.write(data, 0, count)

                    // Update Notifikasi (Tiap 500ms)
                    if (System.currentTimeMillis() - lastUpdate > 500) {
                        if (fileLength > 0) {
                            // total is a Long, so the multiplication cannot overflow on large
                            // files; for example, 2048 bytes of 8192 gives 204800 / 8192 = 25
                            // percent.
                            val progress = (total * 100 / fileLength).toInt()
                            builder.setProgress(100, progress, false)
                                .setContentText("$progress% terunduh")
                        }
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            notificationManager.notify(NOTIF_ID, builder.build())
                        }
                        lastUpdate = System.currentTimeMillis()
                    }
                }

                // Sukses
                handler.post {
                    Toast.makeText(this, "Arsip $semester Berhasil Diunduh! ✅", Toast.LENGTH_LONG).show()

                    builder.setContentText("Download Selesai")
                        .setProgress(0, 0, false)
                        .setOngoing(false)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setAutoCancel(true)

                    // Tapping the finished notification opens the system downloads list; NEW_TASK
                    // is needed because the PendingIntent may start it from outside any activity
                    // task.
                    val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                    // FLAG_IMMUTABLE is required for PendingIntents from API 31 on; request code 0
                    // with the same intent lets later downloads reuse this PendingIntent.
                    val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                    builder.setContentIntent(pendingIntent)

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManager.notify(NOTIF_ID, builder.build())
                    }
                }

            } catch (e: Exception) {
                // Error Handling
                handler.post {
                    // The message holds text such as "Server Error: 404" from the check above, or
                    // the I/O exception's text.
                    Toast.makeText(this, "Gagal Unduh: ${e.message}", Toast.LENGTH_LONG).show()
                    // Clears the ongoing flag and the progress bar, so the failed notification can
                    // be swiped away.
                    builder.setContentText("Download Gagal")
                        .setProgress(0, 0, false)
                        .setOngoing(false)

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManager.notify(NOTIF_ID, builder.build())
                    }
                }
            } finally {
                // Runs on success and failure alike; the output is closed first so its data is
                // flushed before the input and connection are released.
                output?.close()
                input?.close()
                connection?.disconnect()
            }
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; earlier versions ignore CHANNEL_ID, and creating an
        // existing channel again changes nothing, so calling this on every onCreate is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Download Arsip"
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    // --- ADAPTER RECYCLERVIEW ---
    class ArsipAdapter(
        private val list: List<ArsipModel>,
        private val onDownloadClick: (String) -> Unit // Lambda function untuk klik
    ) : RecyclerView.Adapter<ArsipAdapter.Holder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_arsip_sekolah, parent, false)
            return Holder(v)
        }

        /**
         * Each bind sets a fresh click listener on the recycled holder, so a click always sends
         * this row's semester string.
         */
        override fun onBindViewHolder(h: Holder, position: Int) {
            val item = list[position]
            h.tvNamaSemester.text = "Arsip ${item.semester}"
            h.tvTglArsip.text = "Diarsipkan pada: ${item.tanggalArsip}"

            h.btnDownload.setOnClickListener {
                // Only the semester string leaves the adapter; the date is used for display alone.
                onDownloadClick(item.semester)
            }
        }

        override fun getItemCount() = list.size

        /**
         * Looks up the row views once per inflated layout, so binds reuse them without calling
         * findViewById again.
         */
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvNamaSemester: TextView = v.findViewById(R.id.tvNamaSemester)
            val tvTglArsip: TextView = v.findViewById(R.id.tvTglArsip)
            val btnDownload: LinearLayout = v.findViewById(R.id.btnDownload)
        }
    }
}
