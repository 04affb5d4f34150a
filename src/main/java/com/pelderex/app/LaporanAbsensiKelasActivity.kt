/*
 * Lets a teacher pick a teaching schedule, shows a per-student attendance recap for it in a list,
 * and downloads the same recap as a PDF into the device's Downloads folder. The session role
 * decides the filter path: for the BK role, a class is chosen first and that choice loads the
 * schedule spinner; for others, schedules load straight from the teacher's nip. Spinner listeners
 * write selectedKelasId and selectedJadwalId, and both the table request and the download read
 * them later, so a schedule must be chosen first. The download passes through a
 * notification-permission step, then a storage-permission step, then runs on a background executor
 * that posts its results back to the main thread.
 */
package com.pelderex.app

import android.Manifest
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
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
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

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.json.JSONObject

class LaporanAbsensiKelasActivity : AppCompatActivity() {

    /**
     * The first three endpoints receive Volley POST requests with form parameters; the PDF
     * endpoint is fetched with a plain GET whose parameters are appended as a query string.
     */
    private val URL_GET_JADWAL = "https://school.example/api/guru/get_jadwal_mengajar.php"
    private val URL_GET_KELAS  = "https://school.example/api/guru/api_absensi_siswa_piket.php"
    private val URL_GET_DATA_TABEL = "https://school.example/api/guru/get_data_rekap_kelas.php"
    private val URL_DOWNLOAD_PDF = "https://school.example/api/guru/api_cetak_rekap_absen_mapel.php"

    private lateinit var spFilterKelas: Spinner
    private lateinit var spFilterMapel: Spinner
    private lateinit var btnTampilkan: Button
    private lateinit var btnDownloadPDF: Button
    private lateinit var tvInfoTotalPertemuan: TextView
    private lateinit var rvDataAbsensiKelas: RecyclerView

    private lateinit var tvEmptyData: TextView

    /**
     * Read once from the session in onCreate and sent as nip both when loading schedules and when
     * downloading.
     */
    private var nipGuru = ""
    /**
     * Chooses the filter path in setupRoleFilter and the role value sent in the download URL.
     */
    private var isGuruBK = false

    /**
     * An empty string means nothing is selected; tampilkanDataKeTabel and
     * checkNotificationPermission both refuse to continue while selectedJadwalId is empty.
     */
    private var selectedJadwalId = ""
    /**
     * Only the class spinner's listener sets this, so outside the BK path it stays empty and is
     * sent as an empty kelas_id.
     */
    private var selectedKelasId = ""

    /**
     * Kept index-aligned with the schedule spinner entries, with "" at index 0 for the
     * placeholder, so a spinner position maps directly to an id. If the server returns 2
     * schedules, the list has 3 entries and position 2 gives the second schedule's jadwal_id.
     */
    private val listJadwalId = ArrayList<String>()

    /**
     * Index-aligned with the class spinner the same way, with "" at index 0 for the placeholder
     * entry.
     */
    internal val listKelasId = ArrayList<String>()

    /**
     * A single thread runs downloads one at a time, in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Posts UI and notification updates from the download thread back to the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val CHANNEL_ID = "download_absen_mapel_channel"
    /**
     * Every notify uses this same id, so each progress, success or failure update replaces the
     * previous notification.
     */
    private val NOTIF_ID = 404

    /**
     * Both outcomes continue to the storage check. Denial only adds a toast, and the later
     * permission checks then skip every notification.
     */
    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) checkStorageAndDownload()
        else {
            Toast.makeText(this, "Notifikasi dimatikan, download tetap berjalan.", Toast.LENGTH_SHORT).show()
            checkStorageAndDownload()
        }
    }

    /**
     * Unlike the notification request above, a denial here stops the download.
     */
    private val requestStoragePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) executeManualDownload()
        else Toast.makeText(this, "Izin penyimpanan ditolak!", Toast.LENGTH_SHORT).show()
    }

    /**
     * The order matters: the channel exists before any notify, the session values are read before
     * setupRoleFilter uses isGuruBK and nipGuru, and initViews assigns the lateinit views before
     * anything touches them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_laporan_absensi_kelas)

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#1E40AF")

        createNotificationChannel()

        val sp = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        nipGuru = sp.getString("PROFILE_REF", "") ?: ""
        val profilType = sp.getString("PROFILE_TYPE", "") ?: ""
        val roleId = sp.getInt("ROLE_ID", 0)

        // A missing ROLE_ID reads as 0 and a missing PROFILE_TYPE reads as "", and neither
        // matches, so such a session takes the non-BK path.
        isGuruBK = profilType == "guru_bk" || profilType == "bk" || roleId == 4

        initViews()
        setupRoleFilter()

        btnTampilkan.setOnClickListener { tampilkanDataKeTabel() }
        btnDownloadPDF.setOnClickListener { checkNotificationPermission() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown() rejects new tasks but does not interrupt one already running, so a download
        // in progress carries on.
        executor.shutdown()
    }

    private fun initViews() {
        spFilterKelas = findViewById(R.id.spFilterKelas)
        spFilterMapel = findViewById(R.id.spFilterMapel)
        btnTampilkan = findViewById(R.id.btnTampilkan)
        btnDownloadPDF = findViewById(R.id.btnDownloadPDF)
        tvInfoTotalPertemuan = findViewById(R.id.tvInfoTotalPertemuan)
        rvDataAbsensiKelas = findViewById(R.id.rvDataAbsensiKelas)

        tvEmptyData = findViewById(R.id.tvEmptyData)

        // Without a layout manager the RecyclerView would show no rows once an adapter is set.
        rvDataAbsensiKelas.layoutManager = LinearLayoutManager(this)
    }

    /**
     * The BK path shows only the class spinner and leaves the schedule spinner hidden until a real
     * class is picked. The other path shows the schedule spinner and loads it at once.
     */
    private fun setupRoleFilter() {
        if (isGuruBK) {
            spFilterKelas.visibility = View.VISIBLE
            spFilterMapel.visibility = View.GONE
            loadDataKelasUntukBK()
        } else {
            spFilterKelas.visibility = View.GONE
            spFilterMapel.visibility = View.VISIBLE
            loadDataMapel(isForBK = false)
        }
    }

    /**
     * On success, rebuilds the class names and listKelasId together. A non-success status, a parse
     * exception or a network error leaves the spinner unchanged and shows no message.
     */
    private fun loadDataKelasUntukBK() {
        val request = object : StringRequest(Request.Method.POST, URL_GET_KELAS,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        val dataArray = json.getJSONArray("data")
                        val listNamaKelas = ArrayList<String>()
                        listKelasId.clear()

                        listNamaKelas.add("-- Pilih Kelas --")
                        listKelasId.add("")

                        for (i in 0 until dataArray.length()) {
                            val obj = dataArray.getJSONObject(i)
                            listNamaKelas.add(obj.getString("nama_kelas"))
                            listKelasId.add(obj.getString("kelas_id"))
                        }

                        val adapter = ArrayAdapter(this, R.layout.item_spinner_text, listNamaKelas)
                        spFilterKelas.adapter = adapter

                        // Picking the placeholder (position 0, id "") hides the schedule spinner.
                        // Picking a real class shows it and reloads the schedules for that class.
                        spFilterKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                selectedKelasId = listKelasId[position]
                                if (selectedKelasId.isNotEmpty()) {
                                    spFilterMapel.visibility = View.VISIBLE
                                    loadDataMapel(true)
                                } else {
                                    spFilterMapel.visibility = View.GONE
                                }
                            }
                            override fun onNothingSelected(parent: AdapterView<*>?) {}
                        }
                    }
                } catch (e: Exception) {}
            }, Response.ErrorListener { }) {
            override fun getParams(): MutableMap<String, String> {
                return hashMapOf("mode" to "get_kelas")
            }
        }
        AppRequestQueue.get(this).add(request)
    }

    /**
     * The same response handling serves both roles; only the form parameters differ. The
     * parameters come from getParams, which Volley calls when it builds the request body, so
     * selectedKelasId is read at send time.
     */
    internal fun loadDataMapel(isForBK: Boolean) {
        val request = object : StringRequest(Request.Method.POST, URL_GET_JADWAL,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        val dataArray = json.getJSONArray("data")
                        val listNamaMapel = ArrayList<String>()
                        // Cleared before refilling, so the ids stay aligned with the new adapter
                        // rather than adding to an older list.
                        listJadwalId.clear()

                        listNamaMapel.add("-- Pilih Kelas & Mapel --")
                        listJadwalId.add("")

                        for (i in 0 until dataArray.length()) {
                            val obj = dataArray.getJSONObject(i)
                            val namaGabungan = obj.getString("nama_gabungan")
                            listNamaMapel.add(namaGabungan)
                            listJadwalId.add(obj.getString("jadwal_id"))
                        }

                        val adapter = ArrayAdapter(this, R.layout.item_spinner_text, listNamaMapel)
                        spFilterMapel.adapter = adapter

                        // Choosing the placeholder sets selectedJadwalId back to "", which blocks
                        // both the table and the download.
                        spFilterMapel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                selectedJadwalId = listJadwalId[position]
                            }
                            override fun onNothingSelected(parent: AdapterView<*>?) {}
                        }
                    } else {
                        // A non-success status shows the server's message field. A network error
                        // or parse failure shows nothing.
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {}
            }, Response.ErrorListener { }) {

            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                if (isForBK) {
                    params["role"] = "guru_bk"
                    params["kelas_id"] = selectedKelasId
                } else {
                    params["nip"] = nipGuru
                }
                return params
            }
        }
        AppRequestQueue.get(this).add(request)
    }

    /**
     * Guards against a missing schedule, then locks the button and clears the old rows before
     * sending a POST with jadwal_id. Both the success and the error listener unlock the button
     * again.
     */
    private fun tampilkanDataKeTabel() {
        if (selectedJadwalId.isEmpty()) {
            Toast.makeText(this, "Pilih Mapel Dahulu!", Toast.LENGTH_SHORT).show()
            return
        }

        btnTampilkan.text = "MEMUAT..."
        btnTampilkan.isEnabled = false

        tvInfoTotalPertemuan.visibility = View.GONE
        tvEmptyData.text = "Mengambil detail absen per pertemuan..."
        tvEmptyData.visibility = View.VISIBLE
        // Removing the adapter drops the previous table while the new data loads.
        rvDataAbsensiKelas.adapter = null

        val request = object : StringRequest(Request.Method.POST, URL_GET_DATA_TABEL,
            Response.Listener { response ->
                btnTampilkan.text = "TAMPILKAN"
                btnTampilkan.isEnabled = true

                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        val totalPertemuan = json.getInt("total_pertemuan")
                        tvInfoTotalPertemuan.text = "Total Pertemuan Semester Aktif: $totalPertemuan Kali"
                        tvInfoTotalPertemuan.visibility = View.VISIBLE

                        val dataArray = json.getJSONArray("data")
                        val listData = ArrayList<RekapKelasModel>()

                        for (i in 0 until dataArray.length()) {
                            val obj = dataArray.getJSONObject(i)

                            val arrayPertemuan = obj.getJSONArray("detail_pertemuan")
                            // Builds one summary line per student from tanggal:kode pairs. With
                            // entries (A, x) and (B, y) the text is "Detail: A:x | B:y". The
                            // separator goes only between entries, because j < length - 1 is false
                            // for the last one.
                            val sbDetail = StringBuilder("Detail: ")

                            if (arrayPertemuan.length() == 0) {
                                sbDetail.append("Belum ada pertemuan")
                            } else {
                                for (j in 0 until arrayPertemuan.length()) {
                                    val tglObj = arrayPertemuan.getJSONObject(j)
                                    sbDetail.append("${tglObj.getString("tanggal")}:${tglObj.getString("kode")}")
                                    if (j < arrayPertemuan.length() - 1) {
                                        sbDetail.append(" | ")
                                    }
                                }
                            }

                            // Arguments are positional and must follow the constructor order:
                            // nisn, nama_lengkap, five integer counts read from keys h, s, i, a
                            // and b, then the detail text. A missing key throws and fails the
                            // whole table.
                            val model = RekapKelasModel(
                                obj.getString("nisn"),
                                obj.getString("nama_lengkap"),
                                obj.getInt("h"),
                                obj.getInt("s"),
                                obj.getInt("i"),
                                obj.getInt("a"),
                                obj.getInt("b"),
                                sbDetail.toString()
                            )
                            listData.add(model)
                        }

                        // The adapter is set only after every row has parsed, so a mid-list
                        // exception shows no partial table.
                        if (listData.isNotEmpty()) {
                            tvEmptyData.visibility = View.GONE
                            val adapter = RekapAbsensiKelasAdapter(listData)
                            rvDataAbsensiKelas.adapter = adapter
                        } else {
                            tvEmptyData.text = "Tidak ada siswa ditemukan."
                            tvEmptyData.visibility = View.VISIBLE
                        }
                    } else {
                        tvEmptyData.text = json.getString("message")
                        tvEmptyData.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    tvEmptyData.text = "Error memproses data dari server."
                    tvEmptyData.visibility = View.VISIBLE
                }
            }, Response.ErrorListener {
                btnTampilkan.text = "TAMPILKAN"
                btnTampilkan.isEnabled = true
                tvEmptyData.text = "Gagal terhubung ke server."
                tvEmptyData.visibility = View.VISIBLE
            }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["jadwal_id"] = selectedJadwalId
                return params
            }
        }

        // With caching off, each press reads fresh data instead of a cached response for the same
        // request.
        request.setShouldCache(false)
        AppRequestQueue.get(this).add(request)
    }

    /**
     * Channels exist only from Android O onward, and notifications on this channel id need it
     * created first. Creating an existing channel id again does not make a duplicate, so calling
     * this on every onCreate is harmless.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Download Absen Mapel"
            val descriptionText = "Notifikasi download rekap absen per mata pelajaran"
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * The POST_NOTIFICATIONS runtime request applies only from Android 13 (TIRAMISU). Below that,
     * the flow goes straight to the storage check.
     */
    private fun checkNotificationPermission() {
        if (selectedJadwalId.isEmpty()) {
            Toast.makeText(this, "Pilih Mapel untuk mengunduh PDF!", Toast.LENGTH_SHORT).show()
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) {
                checkStorageAndDownload()
            } else {
                requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            checkStorageAndDownload()
        }
    }

    /**
     * The storage permission is requested only below Android Q, where the file is written directly
     * into the public Downloads directory. From Q onward, the file is written through MediaStore.
     */
    private fun checkStorageAndDownload() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
                executeManualDownload()
            } else {
                requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        } else {
            executeManualDownload()
        }
    }

    /**
     * The button and the first notification are set on the main thread, and the transfer runs on
     * the executor. The same builder is updated from the worker thread during progress and from
     * the main thread at the end.
     */
    private fun executeManualDownload() {
        Toast.makeText(this, "Mulai mengunduh...", Toast.LENGTH_SHORT).show()

        btnDownloadPDF.isEnabled = false
        btnDownloadPDF.text = "MENGUNDUH..."

        val roleParam = if (isGuruBK) "guru_bk" else "guru"
        // The timestamp keeps names unique across repeated downloads. Jadwal 12 gives
        // Rekap_Absen_Mapel_12_<millis>.pdf.
        val fileName = "Rekap_Absen_Mapel_${selectedJadwalId}_${System.currentTimeMillis()}.pdf"
        val downloadUrl = "$URL_DOWNLOAD_PDF?nip=$nipGuru&role=$roleParam&jadwal_id=$selectedJadwalId&kelas_id=$selectedKelasId"

        val notificationManager = NotificationManagerCompat.from(this)
        // The notification starts as indeterminate and ongoing, so it cannot be swiped away while
        // the download is running.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Mengunduh Rekap Absen Mapel")
            .setContentText("Mohon tunggu...")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setProgress(100, 0, true)

        // Every notify in this method sits behind this check, so without the permission the
        // download runs with no notification at all.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(NOTIF_ID, builder.build())
        }

        executor.execute {
            var connection: HttpURLConnection? = null
            var input: InputStream? = null
            var output: OutputStream? = null

            try {
                val url = URL(downloadUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Timeouts of 60 s to connect and 120 s between reads.
                connection.connectTimeout = 60000
                connection.readTimeout = 120000
                connection.setRequestProperty("User-Agent", "Mozilla/5.0")
                connection.connect()

                // A non-200 reply throws so that the catch block reports it. The message is the
                // server's error body, or the status code when that body is empty.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    val errorMsg = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    throw Exception(
                        if (errorMsg.isNullOrBlank()) "HTTP Error ${connection.responseCode} (Server PHP Timeout/Crash)"
                        else errorMsg
                    )
                }

                // contentLength is -1 when the server sends no length. Progress then stays
                // indeterminate, because the percentage is computed only when fileLength > 0.
                val fileLength = connection.contentLength
                input = connection.inputStream

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    val resolver = contentResolver
                    // insert can return null. output then stays null, and the check below turns
                    // that into an exception.
                    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                    output = uri?.let { resolver.openOutputStream(it) }
                } else {
                    // The direct path below Q depends on the storage permission granted earlier in
                    // checkStorageAndDownload.
                    val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    if (!directory.exists()) directory.mkdirs()
                    val file = File(directory, fileName)
                    output = FileOutputStream(file)
                }

                output ?: throw Exception("Gagal membuat file output")

                // Copies in 4 KB chunks and refreshes the notification at most every 500 ms.
                // lastUpdate starts at 0, so the first chunk triggers an update. After 51,200 of
                // 204,800 bytes, progress is 51200 * 100 / 204800 = 25.
                val data = ByteArray(4096)
                var total: Long = 0
                var count: Int
                var lastUpdate: Long = 0

                while (input.read(data).also { count = it } != -1) {
                    total += count
                    output.write(data, 0, count)

                    if (System.currentTimeMillis() - lastUpdate > 500) {
                        if (fileLength > 0) {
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

                // Views and the finished notification are changed only on the main thread. Tapping
                // the notification opens the system downloads list.
                handler.post {
                    Toast.makeText(this, "DOWNLOAD SUKSES! File tersimpan di folder Download.", Toast.LENGTH_LONG).show()
                    btnDownloadPDF.isEnabled = true
                    btnDownloadPDF.text = "UNDUH PDF"

                    builder.setContentText("Download Selesai")
                        .setProgress(0, 0, false)
                        .setOngoing(false)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setAutoCancel(true)
                    val intent = Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // A mutability flag must be given for PendingIntents on Android 12 and later.
                    // FLAG_IMMUTABLE also fits here because the intent is never filled in later.
                    val pendingIntent = PendingIntent.getActivity(
                        this, 0, intent, PendingIntent.FLAG_IMMUTABLE
                    )
                    builder.setContentIntent(pendingIntent)

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManager.notify(NOTIF_ID, builder.build())
                    }
                }

            } catch (e: Exception) {
                // The toast shows the full error message, while the notification text keeps only
                // its first 30 characters.
                handler.post {
                    Toast.makeText(this, "GAGAL: ${e.message}", Toast.LENGTH_LONG).show()
                    btnDownloadPDF.isEnabled = true
                    btnDownloadPDF.text = "UNDUH PDF"
                    builder.setContentText("Gagal: ${e.message?.take(30)}")
                        .setProgress(0, 0, false)
                        .setOngoing(false)
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManager.notify(NOTIF_ID, builder.build())
                    }
                }
            } finally {
                // Runs on success and on failure. Closing output ends the file write, and
                // disconnect releases the HTTP connection.
                output?.close()
                input?.close()
                connection?.disconnect()
            }
        }
    }
}
