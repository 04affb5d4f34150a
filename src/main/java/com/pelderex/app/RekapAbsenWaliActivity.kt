/*
 * Shows a Monday-to-Saturday attendance recap for a chosen week and can download the same week as
 * a PDF. onCreate works out the week containing today with setWeekRangeFromDate, which fills
 * startDate and endDate. loadData then sends those dates, with the NIP from the USER_SESSION
 * preferences, and fills a RecyclerView through RekapAdapter; picking a date in the dialog repeats
 * both steps. The download button goes through the notification and storage permission checks
 * before executeManualDownload streams the PDF on a single background thread into Downloads,
 * posting the result back to the main thread through handler.
 */
package com.pelderex.app

import android.Manifest
import android.app.DatePickerDialog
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

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.StringRequest
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Holds the selected week in startDate and endDate. loadData and executeManualDownload read these
 * fields when they run, so setWeekRangeFromDate must set them before either is called.
 */
class RekapAbsenWaliActivity : AppCompatActivity() {

    private lateinit var rvRekap: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var fabDownload: FloatingActionButton
    private lateinit var btnPilihTanggal: LinearLayout
    private lateinit var tvFilterTanggal: TextView

    /**
     * Both endpoints receive the same NIP and date pair: the list API takes them as POST form
     * fields and the PDF endpoint takes them as query parameters.
     */
    private val URL_API = "https://sekolah.example/api/guru/api_rekap_absen_wali.php"
    private val URL_DOWNLOAD = "https://sekolah.example/api/guru/api_cetak_rekap_absen_android.php"

    /**
     * Reused across reloads. It is cleared only when a response reports success, so a failed
     * reload keeps the earlier rows here while the list stays hidden.
     */
    private val listData = ArrayList<RekapModel>()

    /**
     * These are yyyy-MM-dd strings, and they stay empty until setWeekRangeFromDate first runs in
     * onCreate.
     */
    var startDate: String = ""
    var endDate: String = ""

    /**
     * There is only one worker thread, so a download queued while another runs waits for it to
     * finish; the button is also disabled for the length of a download.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The worker thread uses this main-looper handler for toasts and view changes, because those
     * may only be touched on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This ID must match the channel created in createNotificationChannel. NOTIF_ID is reused so
     * that progress, success and failure update one notification instead of adding new ones.
     */
    private val CHANNEL_ID = "download_absen_channel"
    private val NOTIF_ID = 303

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_rekap_absen_final)

        // --- SETTING STATUS BAR (Solid Biru Tua) ---
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = "#0D47A1".toColorInt()

        createNotificationChannel()

        rvRekap = findViewById(R.id.rvRekap)
        tvEmpty = findViewById(R.id.tvEmpty)
        progressBar = findViewById(R.id.progressBar)
        fabDownload = findViewById(R.id.fabDownload)
        btnPilihTanggal = findViewById(R.id.btnPilihTanggal)
        tvFilterTanggal = findViewById(R.id.tvFilterTanggal)

        rvRekap.layoutManager = LinearLayoutManager(this)

        // 1. Inisialisasi Tanggal Senin-Sabtu
        val calendar = Calendar.getInstance() // Hari ini
        // Moves the calendar back to Monday and fills startDate, endDate and the filter label. It
        // has to run before loadData, which sends those fields.
        setWeekRangeFromDate(calendar)

        // 2. Load Data Awal
        loadData()

        // 3. Klik Filter (Buka Kalender)
        btnPilihTanggal.setOnClickListener {
            showDatePicker()
        }

        // 4. Tombol Download
        fabDownload.setOnClickListener {
            checkNotificationPermission()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown refuses new tasks but does not interrupt a download that is already running.
        executor.shutdown()
    }

    // --- LOGIC DOWNLOAD ---

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; below that level NotificationCompat
        // ignores the channel ID given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Download Absen"
            val descriptionText = "Notifikasi download rekap absen"
            // Low importance, so the progress notification appears without sound.
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. A denial only shows a toast and the download still goes ahead, since the
     * notification is optional.
     */
    private val requestNotificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) checkStorageAndDownload()
        else { Toast.makeText(this, "Notifikasi dimatikan, download tetap berjalan.", Toast.LENGTH_SHORT).show(); checkStorageAndDownload() }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions the flow goes
     * straight to the storage check.
     */
    private fun checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) checkStorageAndDownload()
            else requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else checkStorageAndDownload()
    }

    /**
     * Unlike the notification callback, a denial here ends the flow, because below API 29 the file
     * cannot be written without this permission.
     */
    private val requestStoragePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) executeManualDownload() else Toast.makeText(this, "Izin penyimpanan ditolak!", Toast.LENGTH_SHORT).show()
    }

    /**
     * From API 29 the file is written through MediaStore into the app's own Downloads entry, which
     * needs no permission, so only older versions ask for WRITE_EXTERNAL_STORAGE.
     */
    private fun checkStorageAndDownload() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) executeManualDownload()
            else requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else executeManualDownload()
    }

    /**
     * Runs on the main thread. It reads the NIP, disables the button, posts an indeterminate
     * notification and hands the transfer to the executor; both the success path and the failure
     * path re-enable the button through handler.
     */
    private fun executeManualDownload() {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // A missing NIP becomes an empty string and is still sent.
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""

        Toast.makeText(this, "Mulai mengunduh...", Toast.LENGTH_SHORT).show()
        fabDownload.isEnabled = false

        // The millisecond timestamp keeps repeated downloads of the same week from getting the
        // same file name.
        val fileName = "Rekap_Absen_Wali_${startDate}_sd_${endDate}_${System.currentTimeMillis()}.pdf"
        val urlString = "$URL_DOWNLOAD?nip=$nip&start=$startDate&end=$endDate"

        val notificationManager = NotificationManagerCompat.from(this)
        // setProgress(100, 0, true) shows an indeterminate bar until a length is known, and
        // setOngoing stops the user from swiping the notification away during the download.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Mengunduh Rekap Absen")
            .setContentText("Mohon tunggu...")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setProgress(100, 0, true)

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(NOTIF_ID, builder.build())
        }

        executor.execute {
            var input: InputStream? = null
            var output: OutputStream? = null
            var connection: HttpURLConnection? = null
            try {
                val url = URL(urlString)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connect()

                // Any status other than 200 becomes an exception, so the catch block reports it
                // and resets the button and notification.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw Exception("Server Error: ${connection.responseCode}")

                // contentLength is -1 when the server sends no length. In that case the percentage
                // is never computed and the bar stays indeterminate.
                val fileLength = connection.contentLength
                input = connection.inputStream

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    val resolver = contentResolver
                    // insert can return null. Then output stays null and the check below fails the
                    // download.
                    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                    output = uri?.let { resolver.openOutputStream(it) }
                } else {
                    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    // If the folder still cannot be created, FileOutputStream throws and the catch
                    // block reports the failure.
                    if (!downloadsDir.exists()) downloadsDir.mkdirs()
                    val file = File(downloadsDir, fileName)
                    output = FileOutputStream(file)
                }

                if (output == null) throw Exception("Gagal membuat file output")

                // Copies in 4 KB chunks, and total counts the bytes written so far for the
                // percentage.
                val data = ByteArray(4096)
                var total: Long = 0
                var count: Int
                var lastUpdate: Long = 0

                // read returns -1 at end of stream. count is assigned inside the condition so that
                // the body writes only the bytes just read.
                while (input.read(data).also { count = it } != -1) {
                    total += count
                    output.write(data, 0, count)

                    // Updates the notification at most once every 500 ms. lastUpdate starts at 0,
                    // so the first chunk always triggers an update.
                    if (System.currentTimeMillis() - lastUpdate > 500) {
                        if (fileLength > 0) {
                            // total is a Long, so total * 100 is computed in Long arithmetic. For
                            // example, 2048 bytes of 8192 gives 2048 * 100 / 8192 = 25%.
                            val progress = (total * 100 / fileLength).toInt()
                            builder.setProgress(100, progress, false)
                            builder.setContentText("$progress% terunduh")
                        }
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            notificationManager.notify(NOTIF_ID, builder.build())
                        }
                        lastUpdate = System.currentTimeMillis()
                    }
                }

                // Success is posted to the main thread because it shows a toast and enables the
                // button.
                handler.post {
                    Toast.makeText(this, "DOWNLOAD SUKSES! ✅", Toast.LENGTH_LONG).show()
                    fabDownload.isEnabled = true
                    // Uses the same builder and NOTIF_ID, so it replaces the ongoing progress
                    // notification: the bar is removed, the notification becomes dismissible, and
                    // it clears itself when tapped.
                    builder.setContentText("Download Selesai").setProgress(0, 0, false).setOngoing(false).setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true)
                    val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    // Tapping the notification opens the system downloads list. FLAG_IMMUTABLE is
                    // required for PendingIntents when targeting API 31 or later.
                    val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                    builder.setContentIntent(pendingIntent)
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManager.notify(NOTIF_ID, builder.build())
                    }
                }

            } catch (e: Exception) {
                // Catches a failure from any step above, including the status check and a missing
                // output stream, then restores the button and turns the notification into a
                // dismissible failure message.
                handler.post {
                    Toast.makeText(this, "Gagal: ${e.message}", Toast.LENGTH_LONG).show()
                    fabDownload.isEnabled = true
                    builder.setContentText("Download Gagal").setProgress(0,0,false).setOngoing(false)
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build())
                }
            } finally {
                // Runs on the worker after both success and failure. The null-safe calls cover a
                // failure that happens before a stream or the connection was opened.
                output?.close()
                input?.close()
                connection?.disconnect()
            }
        }
    }

    // --- LOGIC KALENDER & TANGGAL ---

    private fun showDatePicker() {
        // The dialog opens on today's date, not on the week currently shown.
        val c = Calendar.getInstance()
        val datePicker = DatePickerDialog(this, { _, year, month, day ->
            val newCal = Calendar.getInstance()
            // set keeps the current time of day, but only the day of week and the formatted date
            // are read afterwards.
            newCal.set(year, month, day)
            setWeekRangeFromDate(newCal) // Otomatis set ke range Senin-Sabtu minggu itu
            loadData() // Reload data
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        datePicker.show()
    }

    // Mencari Senin-Sabtu berdasarkan tanggal apapun
    private fun setWeekRangeFromDate(cal: Calendar) {
        // 1. Cari hari Senin di minggu tersebut
        // Set ke hari Senin
        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            // Steps back one day at a time until it reaches Monday, so a Sunday goes back six days
            // to the Monday before it and a Monday stays where it is. This changes the calendar
            // that was passed in.
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }

        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // The label uses Indonesian month abbreviations, while the strings sent to the API use the
        // numeric pattern above.
        val displayFormat = SimpleDateFormat("dd MMM", Locale("id", "ID"))

        // Set Start (Senin)
        startDate = format.format(cal.time)
        val startDisplay = displayFormat.format(cal.time)

        // Set End (Sabtu) = Senin + 5 hari
        cal.add(Calendar.DAY_OF_YEAR, 5)
        // Monday plus 5 days is Saturday. add rolls over month and year ends, so one week can span
        // two months.
        endDate = format.format(cal.time)
        val endDisplay = displayFormat.format(cal.time)

        // Update Teks di UI
        tvFilterTanggal.text = "$startDisplay - $endDisplay (1 Minggu)"
    }

    /**
     * Hides both the list and the empty text while loading. Each callback path then hides the
     * progress bar and shows exactly one of them.
     */
    private fun loadData() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        rvRekap.visibility = View.GONE

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // A null value here is replaced by an empty string when the params are built.
        val nip = sharedPref.getString("NIP_USERNAME", "")

        // Volley delivers both callbacks on the main thread, so they update views directly.
        val request = object : StringRequest(Method.POST, URL_API,
            { response ->
                progressBar.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    // Any status other than "success" shows the server's message. If that message
                    // is missing, getString throws and the catch shows the parsing error instead.
                    if (json.getString("status") == "success") {
                        listData.clear()
                        val arr = json.getJSONArray("data")

                        if (arr.length() > 0) {
                            for (i in 0 until arr.length()) {
                                val obj = arr.getJSONObject(i)
                                // nama, nisn and the five getInt counts are required, so a missing
                                // one throws and the whole response is treated as a parse error;
                                // pc and b fall back to 0.
                                listData.add(RekapModel(
                                    obj.getString("nama"),
                                    obj.getString("nisn"),
                                    obj.getInt("h"), obj.getInt("t"),
                                    obj.getInt("s"), obj.getInt("i"),
                                    obj.getInt("a"),
                                    obj.optInt("pc", 0), obj.optInt("b", 0)
                                ))
                            }
                            rvRekap.visibility = View.VISIBLE
                            // A new adapter is set on every successful load; it wraps the same
                            // listData that was just refilled.
                            rvRekap.adapter = RekapAdapter(listData)
                        } else {
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = "Tidak ada siswa di kelas wali Anda."
                        }
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = json.getString("message")
                    }
                } catch (e: Exception) {
                    tvEmpty.visibility = View.VISIBLE
                    // If an exception is thrown partway through the loop, listData may hold only
                    // some of the rows, but the list stays hidden.
                    tvEmpty.text = "Error parsing data server"
                }
            },
            {
                progressBar.visibility = View.GONE
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Gagal memuat data. Periksa koneksi."
            }
        ) {
            // Volley calls getParams when it sends the request, and only then are startDate and
            // endDate read.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "mode" to "get_rekap",
                    "nip" to (nip ?: ""),
                    "tgl_mulai" to startDate,
                    "tgl_selesai" to endDate
                )
            }
        }
        // Sent on the app's one request queue.
        AppRequestQueue.get(this).add(request)
    }

    /**
     * One row per student as sent by the server; the field names match the JSON keys read in
     * loadData.
     */
    data class RekapModel(val nama: String, val nisn: String, val h: Int, val t: Int, val s: Int, val i: Int, val a: Int, val pc: Int, val b: Int)

    /**
     * Keeps the activity's list by reference, so it shows whatever listData holds when it binds.
     */
    class RekapAdapter(private val data: ArrayList<RekapModel>) : RecyclerView.Adapter<RekapAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_rekap_absen_wali, parent, false)
            return Holder(v)
        }
        override fun onBindViewHolder(h: Holder, i: Int) {
            val d = data[i]
            h.tvNama.text = d.nama
            h.tvNisn.text = "NISN: ${d.nisn}"
            h.tvH.text = "H: ${d.h}"
            h.tvT.text = "T: ${d.t}"
            h.tvPC.text = "PC: ${d.pc}"
            h.tvB.text = "B: ${d.b}"
            h.tvS.text = "S: ${d.s}"
            h.tvI.text = "I: ${d.i}"
            h.tvA.text = "A: ${d.a}"

            // Rows are recycled, so both branches set a color explicitly. A count above 0 colors A
            // or B red or orange, and 0 sets it back to dark gray.
            if (d.a > 0) h.tvA.setTextColor("#C62828".toColorInt()) else h.tvA.setTextColor(Color.DKGRAY)
            if (d.b > 0) h.tvB.setTextColor("#D84315".toColorInt()) else h.tvB.setTextColor(Color.DKGRAY)
        }
        override fun getItemCount() = data.size
        /**
         * Looks up each view once per inflated row, so onBindViewHolder only sets text and colors.
         */
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama: TextView = v.findViewById(R.id.tvNamaSiswa)
            val tvNisn: TextView = v.findViewById(R.id.tvNisn)
            val tvH: TextView = v.findViewById(R.id.tvH)
            val tvT: TextView = v.findViewById(R.id.tvT)
            val tvPC: TextView = v.findViewById(R.id.tvPC)
            val tvB: TextView = v.findViewById(R.id.tvB)
            val tvS: TextView = v.findViewById(R.id.tvS)
            val tvI: TextView = v.findViewById(R.id.tvI)
            val tvA: TextView = v.findViewById(R.id.tvA)
        }
    }
}
