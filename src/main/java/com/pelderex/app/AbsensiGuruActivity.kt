/*
 * Drives a screen that sends a front-camera photo and the current GPS position to a server. On
 * start it posts mode check_status and uses the reply either to put one allowed option into the
 * spinner or to lock the screen through kunciTombol. Once camera and fine-location permissions are
 * granted, the camera is bound and location fixes every two seconds decide whether the send button
 * is enabled, based on distance from a fixed point and reported accuracy. Pressing the button
 * captures a photo, shrinks and Base64-encodes it, and posts it with the coordinates and the
 * spinner choice. isAbsensiLocked is the shared flag that stops clicks and location handling once
 * set.
 */
package com.pelderex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.io.ByteArrayOutputStream
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * All state lives in fields read and written by Volley responses, the CameraX executor and the
 * location callback, all of which deliver on the main thread.
 */
class AbsensiGuruActivity : AppCompatActivity() {

    private lateinit var viewFinder: PreviewView
    private lateinit var tvLokasi: TextView
    private lateinit var tvAkurasi: TextView
    private lateinit var tvStatusCard: TextView
    private lateinit var btnKirim: Button
    private lateinit var btnRefreshLokasi: ImageButton
    private lateinit var spinnerJenis: Spinner

    /**
     * Null until the provider listener in startCamera runs; ambilFotoDanKirim does nothing while
     * it is null.
     */
    private var imageCapture: ImageCapture? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Kept so startLocationUpdates can remove the previous callback before registering a new one,
     * and onDestroy can unregister it.
     */
    private var locationCallback: LocationCallback? = null

    /**
     * Overwritten only by non-mock fixes; until the first one arrives, these defaults are what
     * kirimDataKeServer would send as koordinat.
     */
    private var currentLat: Double = 0.0
    private var currentLon: Double = 0.0
    private var currentAcc: Double = 999.0 // Default akurasi buruk

    /**
     * Reference point for calculateDistance; MAX_DISTANCE and MAX_ACCURACY are in metres, matching
     * calculateDistance's output and Location.accuracy.
     */
    private val SCHOOL_LAT = -5.495537
    private val SCHOOL_LON = 122.843336
    private val MAX_DISTANCE = 80.0
    private val MAX_ACCURACY = 60.0

    private val URL_API = "https://sekolah.example/api/guru/api_absen_guru.php"

    /**
     * Set by kunciTombol and cleared only by the sudah_masuk and none replies; while true, clicks,
     * refreshLokasi and every location fix are ignored.
     */
    private var isAbsensiLocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_absensi_guru)

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        viewFinder = findViewById(R.id.viewFinder)
        tvLokasi = findViewById(R.id.tvLokasiInfo)
        tvAkurasi = findViewById(R.id.tvAkurasiInfo)
        tvStatusCard = findViewById(R.id.tvStatusAbsen)
        btnKirim = findViewById(R.id.btnKirimAbsen)
        btnRefreshLokasi = findViewById(R.id.btnRefreshLokasi)
        spinnerJenis = findViewById(R.id.spinnerJenisAbsen)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // The status request is asynchronous, so a fix may enable the button before the reply; a
        // later kunciTombol still disables it, and the callback then leaves it alone.
        checkStatusAbsenFromServer()
        checkPermissions()

        // The lock is checked at click time as well, because the location callback and the error
        // handlers can re-enable the button.
        btnKirim.setOnClickListener { if (!isAbsensiLocked) ambilFotoDanKirim() }
        btnRefreshLokasi.setOnClickListener { if (!isAbsensiLocked) refreshLokasi() }
    }

    private fun checkStatusAbsenFromServer() {
        // An empty value stops the status check here and leaves the spinner without an adapter.
        val nip = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).getString("PROFILE_REF", "")
        if (nip.isNullOrEmpty()) {
            tvStatusCard.text = "Status: Sesi Login Tidak Valid"
            return
        }

        val stringRequest = object : StringRequest(Request.Method.POST, URL_API,
            { response ->
                try {
                    val json = JSONObject(response)
                    // A reply without absen_today counts as none, which offers the first option.
                    val statusServer = json.optString("absen_today", "none")
                    val listPilihan = ArrayList<String>()

                    // Each branch puts exactly one entry in the spinner; a value matching no
                    // branch leaves the list empty and the lock state unchanged.
                    when(statusServer) {
                        "sudah_masuk" -> {
                            listPilihan.add("Pulang")
                            tvStatusCard.text = "Status: Sudah Masuk (Siap Pulang)"
                            isAbsensiLocked = false
                        }
                        "selesai" -> {
                            listPilihan.add("Selesai")
                            tvStatusCard.text = "Status: Absensi Hari Ini Selesai"
                            kunciTombol("ABSEN SELESAI")
                        }
                        "menunggu_pulang" -> {
                            listPilihan.add("Menunggu Pulang")
                            tvStatusCard.text = "Status: Belum Memasuki Jam Pulang"
                            kunciTombol("BELUM JAM PULANG")
                        }
                        "none" -> {
                            listPilihan.add("Masuk")
                            tvStatusCard.text = "Status: Silakan Absen Masuk (Ditutup 08:00)"
                            isAbsensiLocked = false
                        }
                        "terlambat_masuk" -> {
                            listPilihan.add("-")
                            tvStatusCard.text = "Status: Absensi Masuk Ditutup (Lewat 08:00)"
                            kunciTombol("ABSEN DITUTUP")
                        }
                        "Cuti", "Izin", "Sakit" -> {
                            listPilihan.add(statusServer)
                            tvStatusCard.text = "Status: Terdata $statusServer"
                            kunciTombol("ANDA $statusServer")
                        }
                    }
                    val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listPilihan)
                    spinnerJenis.adapter = adapter
                } catch (e: Exception) {
                    // Reached on invalid JSON; the spinner keeps whatever adapter it had.
                    tvStatusCard.text = "Status: Gagal memproses server"
                }
            },
            { tvStatusCard.text = "Status: Gagal koneksi server" }) {
            // Volley calls this when building the POST body and sends the map as form fields.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "check_status"
                params["nip"] = nip
                return params
            }
        }
        AppRequestQueue.get(this).add(stringRequest)
    }

    /**
     * Besides disabling the widgets, setting isAbsensiLocked stops onLocationResult from
     * re-enabling the button; nothing in this class enables the spinner again.
     */
    private fun kunciTombol(pesan: String) {
        isAbsensiLocked = true
        btnKirim.isEnabled = false
        btnKirim.text = pesan
        btnKirim.setBackgroundColor(Color.GRAY)
        spinnerJenis.isEnabled = false
    }

    private fun refreshLokasi() {
        if (isAbsensiLocked) return
        // Restarting replaces the old callback rather than adding a second one.
        startLocationUpdates()
        Toast.makeText(this, "Refresh GPS...", Toast.LENGTH_SHORT).show()
    }

    private fun checkPermissions() {
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // Both permissions must already be granted; if either is missing, both are requested
        // together.
        if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            startCamera()
            startLocationUpdates()
        } else requestPermissionLauncher.launch(permissions)
    }

    /**
     * Created as a property initializer so it is registered before the activity starts, as
     * registerForActivityResult requires; denying either permission closes the screen.
     */
    private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        if (permissions.all { it.value }) {
            startCamera()
            startLocationUpdates()
        } else finish()
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // Runs on the main thread once the provider is ready, which is when imageCapture first
        // becomes non-null.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(viewFinder.surfaceProvider) }
            imageCapture = ImageCapture.Builder().build()
            try {
                // Unbinding first keeps a repeated call from binding the same use cases twice to
                // this lifecycle.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, imageCapture)
            } catch (e: Exception) {}
        }, ContextCompat.getMainExecutor(this))
    }

    private fun isLocationFake(location: Location): Boolean {
        // isMock exists only from API 31 (S); older versions use isFromMockProvider.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else location.isFromMockProvider
    }

    private fun startLocationUpdates() {
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000).build()
        // Removing the previous callback keeps refreshes from stacking listeners that would all
        // update the views.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                if (isAbsensiLocked) return
                locationResult.lastLocation?.let { location ->

                    if (isLocationFake(location)) {
                        tvLokasi.text = "TERDETEKSI FAKE GPS!"
                        tvLokasi.setTextColor(Color.RED)
                        tvAkurasi.text = "Harap matikan aplikasi Mock Location."
                        tvAkurasi.setTextColor(Color.RED)
                        btnKirim.isEnabled = false
                        btnKirim.setBackgroundColor(Color.parseColor("#D32F2F"))
                        btnKirim.text = "FAKE GPS TERDETEKSI"
                        return
                    }

                    // Restores the normal colours in case an earlier fix was flagged as mock.
                    tvLokasi.setTextColor(Color.parseColor("#333333"))
                    tvAkurasi.setTextColor(Color.parseColor("#757575"))

                    currentLat = location.latitude
                    currentLon = location.longitude
                    currentAcc = location.accuracy.toDouble()

                    val distance = calculateDistance(currentLat, currentLon, SCHOOL_LAT, SCHOOL_LON)
                    tvLokasi.text = "Jarak: ${"%.1f".format(distance)} m"
                    tvAkurasi.text = "Akurasi: ${"%.1f".format(currentAcc)} m"

                    // Both limits must hold to enable sending. Example: accuracy 45 m at 30 m
                    // enables it; accuracy 70 m at 30 m shows GPS LEMAH; if both limits fail, the
                    // distance label wins because it is tested first.
                    if (currentAcc > MAX_ACCURACY || distance > MAX_DISTANCE) {
                        btnKirim.isEnabled = false
                        btnKirim.setBackgroundColor(Color.GRAY)
                        btnKirim.text = if (distance > MAX_DISTANCE) "DI LUAR RADIUS" else "GPS LEMAH"
                    } else {
                        btnKirim.isEnabled = true
                        btnKirim.setBackgroundColor(Color.parseColor("#10B981"))
                        btnKirim.text = "AMBIL FOTO & KIRIM"
                    }
                }
            }
        }
        // Checked again because refreshLokasi also reaches here; without the permission no updates
        // are requested and the button stays as it was.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Delivery on the main looper lets the callback change views directly.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback!!, Looper.getMainLooper())
        }
    }

    /**
     * Haversine great-circle distance in metres on a sphere of radius 6,371,000 m. Example: points
     * 0.001 degrees of latitude apart give dLat ≈ 1.745e-5 rad and about 111 m, already beyond
     * MAX_DISTANCE.
     */
    private fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(
            Math.toRadians(lat1)
        ) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        // atan2 of sqrt(a) and sqrt(1 - a) gives the central angle, and multiplying it by R gives
        // the arc length.
        return R * (2 * atan2(sqrt(a), sqrt(1 - a)))
    }

    private fun ambilFotoDanKirim() {
        val imageCapture = imageCapture ?: return
        // Disabled before capture so a second tap cannot start another capture and upload.
        btnKirim.isEnabled = false
        btnKirim.text = "MENGIRIM..."

        imageCapture.takePicture(ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // With the default in-memory format, the first plane holds the whole encoded JPEG,
                // so its bytes decode directly.
                val buffer = image.planes[0].buffer
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                // Scales to a fixed 480x640 whatever the captured aspect ratio; JPEG quality 80
                // keeps the upload small.
                val resized = Bitmap.createScaledBitmap(bitmap, 480, 640, true)
                val outputStream = ByteArrayOutputStream()
                resized.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
                // Base64.DEFAULT inserts line breaks; the string is sent as a form field
                // unchanged.
                val base64Image = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
                kirimDataKeServer(base64Image)
                image.close()
            }
            // Only re-enables the button; the label keeps the sending text.
            override fun onError(exception: ImageCaptureException) { btnKirim.isEnabled = true }
        })
    }

    private fun kirimDataKeServer(base64Image: String) {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sharedPref.getString("PROFILE_REF", "")
        // The item is whichever single option checkStatusAbsenFromServer put in the spinner.
        val tipe = spinnerJenis.selectedItem.toString()

        val stringRequest = object : StringRequest(Request.Method.POST, URL_API,
            { response ->
                try {
                    val json = JSONObject(response)
                    // On success, pressing OK closes the screen; any other status shows the server
                    // message and restores the button for another try.
                    if (json.getString("status") == "success") {
                        AlertDialog.Builder(this).setTitle("Berhasil").setMessage(json.getString("message")).setPositiveButton("OK") { _, _ -> finish() }.show()
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                        btnKirim.isEnabled = true
                        btnKirim.text = "AMBIL FOTO & KIRIM"
                    }
                } catch (e: Exception) { btnKirim.isEnabled = true; btnKirim.text = "AMBIL FOTO & KIRIM" }
            },
            { btnKirim.isEnabled = true; btnKirim.text = "AMBIL FOTO & KIRIM"; Toast.makeText(this, "Gagal koneksi server", Toast.LENGTH_SHORT).show() }) {
            override fun getParams(): MutableMap<String, String>? {
                // Coordinates go as "lat,lon" text, taken from the fields when Volley builds the
                // body.
                return hashMapOf("mode" to "submit_absen", "nip" to (nip ?: ""), "koordinat" to "$currentLat,$currentLon", "image" to base64Image, "tipe" to tipe)
            }
        }
        AppRequestQueue.get(this).add(stringRequest)
    }

    /**
     * Location updates are not tied to the lifecycle the way the camera binding is, so they are
     * removed here.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::fusedLocationClient.isInitialized && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback!!)
        }
    }
}
