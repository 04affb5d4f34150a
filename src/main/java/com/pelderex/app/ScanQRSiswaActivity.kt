/*
 * Scans student QR codes with the camera and posts each decoded value to an attendance endpoint.
 * The post carries the selected mode ("masuk" or "pulang") and the teacher's saved session, and
 * the server's message is shown on screen. Each decode passes a guard in the continuous-decode
 * callback and then goes to processScan, which sets isProcessing and lastScannedNisn, shows a
 * loading icon and sends a Volley POST. Every outcome path ends in resetAfterDelay, which clears
 * both guards after 500 ms. The camera resumes only once CAMERA permission is held and pauses with
 * the activity.
 */
package com.pelderex.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.journeyapps.barcodescanner.camera.CameraSettings

import org.json.JSONObject

class ScanQRSiswaActivity : AppCompatActivity() {

    private lateinit var barcodeView: CompoundBarcodeView 
    private lateinit var tvResult: TextView
    private lateinit var tvScanCounter: TextView
    private lateinit var cvAnimIcon: CardView
    private lateinit var tvAnimIconText: TextView 
    private lateinit var tvHeaderTitle: TextView
    private lateinit var btnModeMasuk: TextView
    private lateinit var btnModePulang: TextView

    /**
     * True from the start of processScan until 500 ms after a reply, error or session failure;
     * while set, decodes and mode-button taps are ignored.
     */
    private var isProcessing = false
    /**
     * Counts only replies whose status is "success", since the last mode switch.
     */
    private var scanCount = 0     
    /**
     * The value currently being sent; it is cleared together with isProcessing, so the same code
     * still in front of the camera is sent again once the pause ends.
     */
    private var lastScannedNisn = ""
    private lateinit var toneGen: ToneGenerator
    /**
     * Sent as the "type" parameter; only the two toggle buttons change it, and the starting value
     * matches the initial button styling.
     */
    private var scanType = "masuk"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        supportActionBar?.hide()
        setContentView(R.layout.activity_scan_qr_siswa)

        // --- ANTI LAYAR KUNCI (SLEEP MODE) ---
        // Flag ini memaksa layar HP menyala dan tidak mati selama halaman ini terbuka
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // --- GAYA STATUS BAR ---
        try {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            
            // Status bar berwarna biru
            window.statusBarColor = Color.parseColor("#0D47A1") 
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Binding View
        barcodeView = findViewById(R.id.barcodeScannerView) 
        tvResult = findViewById(R.id.tvScanResult)
        tvScanCounter = findViewById(R.id.tvScanCounter)
        cvAnimIcon = findViewById(R.id.cvAnimIcon)
        tvAnimIconText = findViewById(R.id.tvAnimIconText)
        tvHeaderTitle = findViewById(R.id.tvHeaderTitle)
        btnModeMasuk = findViewById(R.id.btnModeMasuk)
        btnModePulang = findViewById(R.id.btnModePulang)

        // === SETTING MESIN KAMERA ===
        val settings = CameraSettings()
        settings.isAutoFocusEnabled = true
        settings.isMeteringEnabled = true
        settings.focusMode = CameraSettings.FocusMode.CONTINUOUS
        // Autofocus, metering and continuous focus are set on the inner scanner view before any
        // resume call opens the camera.
        barcodeView.barcodeView.cameraSettings = settings
        // An empty status text removes the scanner's own prompt line, leaving tvResult as the only
        // status text.
        barcodeView.setStatusText("") 

        try {
            // If creating the tone on the alarm stream throws, the catch builds it on the music
            // stream instead.
            toneGen = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
        } catch (e: Exception) {
            toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        }

        setupModeToggle()
        checkCameraPermission()

        barcodeView.decodeContinuous { result ->
            val scannedNisn = result.text
            // Example: if code A is still in flight and the camera decodes A again or decodes B,
            // both are dropped; the beep and request happen only when the value differs from the
            // last sent one and nothing is in flight.
            if (scannedNisn != lastScannedNisn && !isProcessing) {
                toneGen.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 150)
                processScan(scannedNisn)
            }
        }
    }

    /**
     * A new rounded drawable is built on each call, so the two buttons never share one background
     * instance.
     */
    private fun getActiveBg(colorHex: String): GradientDrawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.cornerRadius = 20f
        shape.setColor(Color.parseColor(colorHex))
        return shape
    }

    /**
     * The initial look marks "masuk" active to match scanType's default value.
     */
    private fun setupModeToggle() {
        btnModePulang.setTextColor(Color.parseColor("#BBD1FF"))
        btnModePulang.background = null
        btnModeMasuk.setTextColor(Color.WHITE)
        btnModeMasuk.background = getActiveBg("#00C853") // HIJAU SOLID

        btnModeMasuk.setOnClickListener {
            // Blocking the switch during a request keeps scanType fixed until Volley reads it in
            // getParams and the reply is shown.
            if (isProcessing) return@setOnClickListener
            scanType = "masuk"
            tvHeaderTitle.text = "Scanner Absensi Masuk"
            
            btnModePulang.setTextColor(Color.parseColor("#BBD1FF"))
            btnModePulang.background = null
            btnModeMasuk.setTextColor(Color.WHITE)
            btnModeMasuk.background = getActiveBg("#00C853")
            // Switching mode zeroes the success counter and hides the icon, so the count covers
            // one mode only.
            resetScanState()
        }

        btnModePulang.setOnClickListener {
            if (isProcessing) return@setOnClickListener
            scanType = "pulang"
            tvHeaderTitle.text = "Scanner Absensi Pulang"
            
            btnModeMasuk.setTextColor(Color.parseColor("#BBD1FF"))
            btnModeMasuk.background = null
            btnModePulang.setTextColor(Color.WHITE)
            btnModePulang.background = getActiveBg("#D50000") // MERAH SOLID
            resetScanState()
        }
    }

    private fun resetScanState() {
        scanCount = 0
        tvScanCounter.text = "0"
        tvResult.text = "Siap memindai..."
        tvResult.setTextColor(Color.parseColor("#333333"))
        cvAnimIcon.visibility = View.GONE
    }

    // --- ANIMASI LOADING CEPAT ---
    private fun showLoadingInstant() {
        cvAnimIcon.visibility = View.VISIBLE
        tvAnimIconText.text = "⏳"
        tvAnimIconText.setTextColor(Color.parseColor("#FFA000"))
        
        // Animasi munculin ikon dalam 150ms
        cvAnimIcon.scaleX = 0f
        cvAnimIcon.scaleY = 0f
        cvAnimIcon.animate()
            .scaleX(1.0f)
            .scaleY(1.0f)
            .setDuration(150)
            .setInterpolator(OvershootInterpolator())
            .start()
    }

    private fun showResultAnimation(isSuccess: Boolean) {
        if (isSuccess) {
            tvAnimIconText.text = "✔"
            tvAnimIconText.setTextColor(Color.parseColor("#00C853")) 
        } else {
            tvAnimIconText.text = "✖"
            tvAnimIconText.setTextColor(Color.parseColor("#D50000")) 
        }
        
        // Animasi Pop berdenyut super cepat (80ms)
        cvAnimIcon.animate().scaleX(1.2f).scaleY(1.2f).setDuration(80).withEndAction {
            cvAnimIcon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(80).start()
        }.start()
    }

    /**
     * Registered as a property initializer, so the launcher exists before the activity starts, as
     * the result API requires; if permission is refused, the screen shows a toast and closes.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { permissionGranted ->
        if (permissionGranted) barcodeView.resume() else {
            Toast.makeText(this, "Izin kamera wajib!", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * When permission is already granted, the camera starts at once; otherwise it starts from the
     * launcher callback.
     */
    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume()
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun processScan(nisn: String) {
        isProcessing = true
        lastScannedNisn = nisn

        // Langsung panggil efek loading sebelum request dikirim
        showLoadingInstant()
        tvResult.text = "Memverifikasi..."
        tvResult.setTextColor(Color.parseColor("#0D47A1")) 

        // The teacher's NIP and user id come from the login session; a missing id is sent as 0.
        val sharedPref = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        val nipGuru = sharedPref.getString("NIP_USERNAME", "") ?: ""
        val userId = sharedPref.getInt("USER_ID", 0)

        // With no NIP, no request is sent, but resetAfterDelay still runs so scanning resumes.
        if (nipGuru.isEmpty()) {
            tvResult.text = "Gagal: Sesi Guru Habis. Silakan Login Ulang."
            tvResult.setTextColor(Color.RED)
            showResultAnimation(false)
            resetAfterDelay()
            return
        }

        val url = "https://school-portal.example/api/guru/api_absensi_siswa_piket.php"

        // The anonymous subclass exists to override getParams, so the values go as a form-encoded
        // POST body.
        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    // getString throws if either key is missing, and the catch then shows "Error
                    // Data" instead.
                    val status = json.getString("status")
                    val message = json.getString("message")

                    // Only "success" increments the counter; "warning" is shown in amber and any
                    // other status in red, each with the cross icon.
                    if (status == "success") {
                        tvResult.text = message
                        tvResult.setTextColor(Color.parseColor("#2E7D32"))
                        scanCount++
                        tvScanCounter.text = scanCount.toString()
                        showResultAnimation(true)
                    } else if (status == "warning") {
                        tvResult.text = message
                        tvResult.setTextColor(Color.parseColor("#F57F17")) 
                        showResultAnimation(false)
                    } else {
                        tvResult.text = message
                        tvResult.setTextColor(Color.RED)
                        showResultAnimation(false)
                    }
                } catch (e: Exception) {
                    tvResult.text = "Error Data"
                    tvResult.setTextColor(Color.RED)
                    showResultAnimation(false)
                }
                // Runs after both parsed and unparseable replies, so the guards are always
                // released.
                resetAfterDelay()
            },
            Response.ErrorListener {
                // Any Volley failure lands here, including timeouts, HTTP error codes and lost
                // connections.
                tvResult.text = "Koneksi Timeout / Terputus"
                tvResult.setTextColor(Color.RED)
                showResultAnimation(false)
                resetAfterDelay()
            }) {
            // Volley calls this when it builds the request body; nisn, nipGuru and userId are
            // captured from this processScan call.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "scan_qr"
                params["nisn"] = nisn
                params["type"] = scanType
                params["nip"] = nipGuru
                params["user_id"] = userId.toString()
                return params
            }
        }
        
        // With caching off, each scan goes to the server and never gets a stored reply.
        stringRequest.setShouldCache(false) 
        // A 10-second timeout with zero retries means a slow request is not sent a second time;
        // the error listener fires instead, and the multiplier has no effect.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(10000, 0, 1.0f))
        AppRequestQueue.get(this).add(stringRequest)
    }

    private fun resetAfterDelay() {
        // Siap scan lagi setelah 500ms
        Handler(Looper.getMainLooper()).postDelayed({
            // Both guards are cleared together, reopening the decode callback and the mode
            // buttons.
            isProcessing = false
            lastScannedNisn = ""
            tvResult.text = "Siap scan berikutnya..."
            tvResult.setTextColor(Color.parseColor("#333333"))
            cvAnimIcon.visibility = View.GONE
        }, 500)
    }

    override fun onResume() {
        super.onResume()
        // Only re-checks permission, without prompting, because the request is launched from
        // onCreate.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing releases the camera while the screen is hidden; onResume reopens it.
        barcodeView.pause()
    }
}
