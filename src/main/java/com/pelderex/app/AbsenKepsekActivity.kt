/*
 * Lets the user record a daily attendance entry that depends on the device's GPS position. On
 * start it asks the server for today's state, which fills the spinner or locks the button. In
 * parallel it starts location updates once fine-location permission is granted. Each fix
 * recomputes the distance to a fixed point and enables sending only inside the radius with good
 * accuracy, or for Izin and Sakit wherever the device is. The send button's text acts as shared
 * state that the location callback, refreshLokasi and the send handler all check. KirimDataRequest
 * reads currentLat and currentLon back from this activity.
 */
package com.pelderex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import org.json.JSONObject
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class AbsenKepsekActivity : AppCompatActivity() {

    // --- PENGATURAN LOKASI ---
    private val SCHOOL_LAT = -5.495632
    private val SCHOOL_LON = 122.843389
    /**
     * Both limits are in meters: MAX_DISTANCE is compared with calculateDistance, and MAX_ACCURACY
     * with the accuracy radius of the fix.
     */
    private val MAX_DISTANCE = 70.0
    private val MAX_ACCURACY = 50.0

    // --- URL API (PASTIKAN INI BENAR DAN BISA DIBUKA DI BROWSER HP ANDA) ---
    private val URL_API = "https://school.example/api/kepsek/api_absen_kepsek.php"

    private lateinit var tvLokasi: TextView
    private lateinit var tvAkurasi: TextView
    private lateinit var tvStatusCard: TextView
    private lateinit var btnKirim: Button
    private lateinit var btnRefreshLokasi: Button
    private lateinit var spinnerJenis: Spinner

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var locationCallback: LocationCallback? = null
    /**
     * Public so KirimDataRequest can read them; they stay 0.0 until the first fix arrives.
     */
    var currentLat = 0.0
    var currentLon = 0.0
    private var currentAcc = 999.0

    /**
     * Registered as a field initializer so it exists before the activity starts. A denial closes
     * the screen, because no position can ever be obtained.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) startLocationUpdates()
        else { Toast.makeText(this, "Izin GPS Ditolak! Absen tidak bisa dilakukan.", Toast.LENGTH_LONG).show(); finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_absen_kepsek)

        // Atur Status Bar Teal agar senada
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#00695C")

        // Views must be bound before checkStatusAbsen and checkPermissions, whose callbacks write
        // to them.
        tvLokasi = findViewById(R.id.tvLokasiInfo)
        tvAkurasi = findViewById(R.id.tvAkurasiInfo)
        tvStatusCard = findViewById(R.id.tvStatusAbsen)
        btnKirim = findViewById(R.id.btnKirimAbsen)
        btnRefreshLokasi = findViewById(R.id.btnRefreshLokasi)
        spinnerJenis = findViewById(R.id.spinnerJenisAbsen)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // 1. Cek Status ke Server saat dibuka
        checkStatusAbsen()
        checkPermissions()

        btnKirim.setOnClickListener {
            // The text "MEMPROSES..." is what stops the location callback from re-enabling the
            // button while the submit is in flight.
            btnKirim.isEnabled = false
            btnKirim.text = "MEMPROSES..."
            kirimDataKeServer()
        }

        btnRefreshLokasi.setOnClickListener { refreshLokasi() }
    }

    /**
     * Sends a check_status POST with the NIP from USER_SESSION, which becomes an empty string when
     * absent. It then maps the reply's absen_today to the spinner choices.
     */
    private fun checkStatusAbsen() {
        val sp = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sp.getString("NIP_USERNAME", "")

        tvStatusCard.text = "Status: Mengecek database..."

        val stringRequest = CheckStatusRequest(
            nip = nip,
            url = URL_API,
            listener = Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)
                    // Status dari Server bisa: 'none', 'masuk', 'izin', 'sakit', 'pulang'
                    val serverStatus = jsonObject.optString("absen_today", "none")

                    val spinnerItems = ArrayList<String>()

                    // For example, "masuk" leaves only "Pulang" to choose. The three finished
                    // states offer "Selesai" and lock the button. Any other value offers only
                    // "Masuk" and leaves the status text at "Mengecek database...".
                    when (serverStatus) {
                        "none" -> {
                            // Belum absen sama sekali -> Munculkan Masuk, Izin, Sakit
                            spinnerItems.add("Masuk")
                            spinnerItems.add("Izin")
                            spinnerItems.add("Sakit")
                            tvStatusCard.text = "Status: Belum Absen"
                        }
                        "masuk" -> {
                            // Sudah Masuk -> Munculkan Pulang
                            spinnerItems.add("Pulang")
                            tvStatusCard.text = "Status: Sudah Masuk (Siap Pulang)"
                        }
                        "pulang" -> {
                            // Sudah Pulang -> Tombol dikunci
                            spinnerItems.add("Selesai")
                            tvStatusCard.text = "Status: Sudah Absen Pulang"
                            lockButton("ABSEN SELESAI")
                        }
                        "izin" -> {
                            spinnerItems.add("Selesai")
                            tvStatusCard.text = "Status: Izin (Selesai)"
                            lockButton("ANDA SEDANG IZIN")
                        }
                        "sakit" -> {
                            spinnerItems.add("Selesai")
                            tvStatusCard.text = "Status: Sakit (Selesai)"
                            lockButton("ANDA SEDANG SAKIT")
                        }
                        else -> {
                            spinnerItems.add("Masuk")
                        }
                    }

                    // Isi Spinner
                    val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinnerItems)
                    spinnerJenis.adapter = adapter

                } catch (e: Exception) {
                    // Error Parsing
                    spinnerJenis.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrayOf("Masuk"))
                }
            },
            errorListener = Response.ErrorListener {
                tvStatusCard.text = "Status: Gagal koneksi"
                // Tetap izinkan masuk meski offline check
                spinnerJenis.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrayOf("Masuk"))
            }
        )

        val queue = AppRequestQueue.get(this)
        queue.add(stringRequest)
    }

    /**
     * The exact texts passed here are matched elsewhere: "ABSEN SELESAI" and the prefix "ANDA
     * SEDANG" keep refreshLokasi and the location callback from unlocking the button. Renaming
     * these messages would break the lock.
     */
    private fun lockButton(msg: String) {
        btnKirim.isEnabled = false
        btnKirim.text = msg
        btnKirim.setBackgroundColor(Color.GRAY)
        spinnerJenis.isEnabled = false
    }

    /**
     * Does nothing while the button is locked by a finished state. Otherwise it greys the button,
     * drops the current location callback and starts a fresh one after 500 ms.
     */
    private fun refreshLokasi() {
        if (!btnKirim.isEnabled && btnKirim.text == "ABSEN SELESAI") return
        // Jangan refresh jika tombol terkunci karena izin/sakit
        if (!btnKirim.isEnabled && btnKirim.text.toString().contains("ANDA SEDANG")) return

        tvLokasi.text = "Sedang mencari lokasi..."
        tvAkurasi.text = "Mohon tunggu..."
        btnKirim.isEnabled = false
        btnKirim.text = "MENCARI LOKASI..."
        btnKirim.setBackgroundColor(Color.GRAY)

        // Removing the old callback first keeps two callbacks from updating the same views.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        Handler(Looper.getMainLooper()).postDelayed({ startLocationUpdates() }, 500)
    }

    private fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) startLocationUpdates()
        else requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Requests high-accuracy fixes every 2000 ms and replaces locationCallback. That is why
     * refreshLokasi and onDestroy must unregister the previous callback through this field.
     */
    private fun startLocationUpdates() {
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000).build()
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                locationResult.lastLocation?.let { loc ->
                    currentLat = loc.latitude
                    currentLon = loc.longitude
                    currentAcc = loc.accuracy.toDouble()

                    val distance = calculateDistance(currentLat, currentLon, SCHOOL_LAT, SCHOOL_LON)
                    tvLokasi.text = "Lat: $currentLat\nLon: $currentLon\nJarak: ${String.format("%.1f", distance)} meter"
                    tvAkurasi.text = "Akurasi: ${String.format("%.1f", currentAcc)} meter"

                    // Cek Tipe Absen dari Dropdown
                    val selectedStatus = spinnerJenis.selectedItem?.toString() ?: ""
                    val isExcuse = (selectedStatus == "Izin" || selectedStatus == "Sakit")
                    val isInsideRadius = (distance <= MAX_DISTANCE && currentAcc <= MAX_ACCURACY)

                    // Jika sudah selesai atau sedang mengirim, jangan update UI tombol
                    if (btnKirim.text == "ABSEN SELESAI" || btnKirim.text.toString().contains("ANDA SEDANG") || btnKirim.text.toString() == "MEMPROSES...") return

                    if (isExcuse || isInsideRadius) {
                        btnKirim.isEnabled = true
                        btnKirim.setBackgroundColor(Color.parseColor("#00695C"))
                        btnKirim.text = "KIRIM ABSENSI ($selectedStatus)"
                    } else {
                        btnKirim.isEnabled = false
                        btnKirim.setBackgroundColor(Color.GRAY)
                        // When both checks fail, the distance message wins. With 40 m distance and
                        // 65 m accuracy the distance passes, so this shows "AKURASI GPS BURUK".
                        if (distance > MAX_DISTANCE) btnKirim.text = "DILUAR RADIUS SEKOLAH"
                        else btnKirim.text = "AKURASI GPS BURUK"
                    }
                }
            }
        }
        // The permission check is repeated because requestLocationUpdates demands it. Without
        // permission the callback is stored but never registered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback!!, Looper.getMainLooper())
        }
    }

    /**
     * Haversine great-circle distance in meters on a sphere of radius 6,371,000 m. For example, a
     * latitude difference of 0.001° gives dLat ≈ 1.745e-5 rad and c ≈ 1.745e-5, so the result is
     * about 111 m, which is outside MAX_DISTANCE.
     */
    private fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat/2).pow(2.0) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon/2).pow(2.0)
        val c = 2 * atan2(sqrt(a), sqrt(1-a))
        return R * c
    }

    /**
     * Submits the selected status with the NIP. KirimDataRequest pulls the coordinates from this
     * activity when Volley builds the body.
     */
    private fun kirimDataKeServer() {
        val sp = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sp.getString("NIP_USERNAME", "")
        // Ambil status dari dropdown asli (Masuk/Izin/Pulang/Sakit)
        val statusAbsen = spinnerJenis.selectedItem?.toString() ?: "Masuk"

        val stringRequest = KirimDataRequest(
            nip = nip,
            activity = this,
            statusAbsen = statusAbsen,
            url = URL_API,
            listener = Response.Listener { response ->
                btnKirim.isEnabled = true
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        AlertDialog.Builder(this).setTitle("BERHASIL").setMessage(json.getString("message")).setPositiveButton("OK") { _, _ -> finish() }.setCancelable(false).show()
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                        btnKirim.text = "COBA LAGI"
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                    btnKirim.text = "COBA LAGI"
                }
            },
            errorListener = Response.ErrorListener {
                btnKirim.isEnabled = true
                btnKirim.text = "COBA LAGI"
                Toast.makeText(this, "Gagal Kirim. Cek Internet.", Toast.LENGTH_LONG).show()
            }
        )
        // 10 s timeout, one retry and a backoff multiplier of 1.0, so the retry also waits 10 s
        // before failing.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        AppRequestQueue.get(this).add(stringRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the updates so the callback no longer writes to the views of a destroyed activity.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
    }
}
