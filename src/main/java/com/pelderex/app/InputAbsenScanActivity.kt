/*
 * Turns each decoded barcode into a "Hadir" attendance mark. The text is posted with `kegiatanId`
 * and the teacher's NIP from the session, and the reply colours the result line and animates a
 * status icon; a success also bumps the counter. `isProcessing` and `lastScannedNisn` gate the
 * continuous decode callback. `processScan` sets both, `resetAfterDelay` clears `isProcessing` 500
 * ms after every outcome, and `lastScannedNisn` is cleared only on a network error. The camera
 * preview runs only once the camera permission is held, and it is paused and resumed with the
 * activity.
 */
package com.pelderex.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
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

/**
 * Absensi ekskul dengan scan kartu (QR NISN) anggota: tiap kartu dicatat Hadir pada sesi KEGIATAN_ID
 * lewat API yang sama dengan input manual.
 */
class InputAbsenScanActivity : AppCompatActivity() {

    private lateinit var barcodeView: CompoundBarcodeView
    private lateinit var tvResult: TextView
    private lateinit var tvScanCounter: TextView
    private lateinit var cvAnimIcon: CardView
    private lateinit var tvAnimIconText: TextView

    private val URL_UPDATE = "https://school.example/api/guru/api_update_absen_manual.php"

    /**
     * Empty when the extra is missing; it is still sent as `kegiatan_id`.
     */
    private var kegiatanId = ""
    /**
     * Set from `processScan` until 500 ms after its outcome; decodes arriving in that time are
     * dropped.
     */
    private var isProcessing = false
    /**
     * Counts successful marks for this screen's lifetime only; it starts at 0 on each new
     * instance.
     */
    private var scanCount = 0
    /**
     * Blocks only a direct repeat. Example: scanning A, A, B, A sends A, then B, then A again.
     */
    private var lastScannedNisn = ""
    /**
     * Assigned in onCreate from whichever stream's constructor succeeds.
     */
    private lateinit var toneGen: ToneGenerator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_input_absen_scan)

        // Layar tetap menyala selama scan
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        try {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor("#0D47A1")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        kegiatanId = intent.getStringExtra("KEGIATAN_ID") ?: ""
        val namaEkskul = intent.getStringExtra("NAMA_EKSKUL") ?: ""
        val materi = intent.getStringExtra("MATERI") ?: "-"

        barcodeView = findViewById(R.id.barcodeScannerView)
        tvResult = findViewById(R.id.tvScanResult)
        tvScanCounter = findViewById(R.id.tvScanCounter)
        cvAnimIcon = findViewById(R.id.cvAnimIcon)
        tvAnimIconText = findViewById(R.id.tvAnimIconText)
        findViewById<TextView>(R.id.tvHeaderScan).text = "Scan Absensi: $namaEkskul"
        findViewById<TextView>(R.id.tvMateriKegiatan).text = "Kegiatan: $materi"

        // Continuous autofocus with metering keeps the preview refocusing as cards move toward and
        // away from the lens.
        val settings = CameraSettings()
        settings.isAutoFocusEnabled = true
        settings.isMeteringEnabled = true
        settings.focusMode = CameraSettings.FocusMode.CONTINUOUS
        barcodeView.barcodeView.cameraSettings = settings
        barcodeView.setStatusText("")

        try {
            // Tries the alarm stream first; if that constructor throws, the music stream is used
            // at the same volume.
            toneGen = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
        } catch (e: Exception) {
            toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        }

        // Must follow the `barcodeView` assignment, because both branches end in
        // `barcodeView.resume()`.
        checkCameraPermission()

        barcodeView.decodeContinuous { result ->
            val scannedNisn = result.text
            // Both checks must pass: a different text than the last one sent, and no scan still in
            // progress.
            if (scannedNisn != lastScannedNisn && !isProcessing) {
                // A 150 ms beep confirms the read before the network call begins.
                toneGen.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 150)
                processScan(scannedNisn)
            }
        }
    }

    private fun showLoadingInstant() {
        cvAnimIcon.visibility = View.VISIBLE
        tvAnimIconText.text = "⏳"
        tvAnimIconText.setTextColor(Color.parseColor("#FFA000"))
        // Starts from scale 0 so the icon pops in, overshooting past full size within 150 ms.
        cvAnimIcon.scaleX = 0f
        cvAnimIcon.scaleY = 0f
        cvAnimIcon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).setInterpolator(OvershootInterpolator()).start()
    }

    private fun showResultAnimation(isSuccess: Boolean) {
        tvAnimIconText.text = if (isSuccess) "✔" else "✖"
        tvAnimIconText.setTextColor(Color.parseColor(if (isSuccess) "#00C853" else "#D50000"))
        // A pulse to 1.2 and back to 1.0 over 80 ms each way; it reuses the icon that
        // `showLoadingInstant` made visible.
        cvAnimIcon.animate().scaleX(1.2f).scaleY(1.2f).setDuration(80).withEndAction {
            cvAnimIcon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(80).start()
        }.start()
    }

    /**
     * Registered as a property initializer, so the launcher exists before the activity starts,
     * which the Activity Result API requires.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { permissionGranted ->
        if (permissionGranted) barcodeView.resume() else {
            Toast.makeText(this, "Izin kamera wajib!", Toast.LENGTH_LONG).show()
            // Denial closes the screen, since nothing here works without the camera.
            finish()
        }
    }

    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume()
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun processScan(nisn: String) {
        isProcessing = true
        // Set before the request goes out, so repeated decodes of the same card during and after
        // the request are ignored.
        lastScannedNisn = nisn

        showLoadingInstant()
        tvResult.text = "Memverifikasi..."
        tvResult.setTextColor(Color.parseColor("#0D47A1"))

        val nipGuru = getSharedPreferences("USER_SESSION", MODE_PRIVATE).getString("NIP_USERNAME", "") ?: ""
        // With no NIP, nothing is sent; `lastScannedNisn` keeps this card, so it is retried only
        // after a different card is scanned.
        if (nipGuru.isEmpty()) {
            tvResult.text = "Gagal: Sesi Guru Habis. Silakan Login Ulang."
            tvResult.setTextColor(Color.RED)
            showResultAnimation(false)
            resetAfterDelay()
            return
        }

        val stringRequest = object : StringRequest(Request.Method.POST, URL_UPDATE,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    // A missing `status` or `message` throws, and the catch shows "Error Data"
                    // instead.
                    val status = json.getString("status")
                    tvResult.text = json.getString("message")
                    if (status == "success") {
                        tvResult.setTextColor(Color.parseColor("#2E7D32"))
                        scanCount++
                        tvScanCounter.text = scanCount.toString()
                        showResultAnimation(true)
                    } else {
                        // "warning" shows orange and any other status shows red; the counter is
                        // left unchanged in both cases.
                        tvResult.setTextColor(if (status == "warning") Color.parseColor("#F57F17") else Color.RED)
                        showResultAnimation(false)
                    }
                } catch (e: Exception) {
                    tvResult.text = "Error Data"
                    tvResult.setTextColor(Color.RED)
                    showResultAnimation(false)
                }
                // Runs after parsed and unparsed replies alike; the card stays in
                // `lastScannedNisn`, so it is not sent again straight away.
                resetAfterDelay()
            },
            Response.ErrorListener {
                lastScannedNisn = "" // kartu yang sama boleh dicoba lagi
                tvResult.text = "Koneksi Timeout / Terputus"
                tvResult.setTextColor(Color.RED)
                showResultAnimation(false)
                resetAfterDelay()
            }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["nisn"] = nisn
                params["kegiatan_id"] = kegiatanId
                params["status"] = "Hadir"
                params["nip"] = nipGuru
                return params
            }
        }

        // Not cached, so each scan is a fresh POST.
        stringRequest.setShouldCache(false)
        // 10-second timeout with 0 retries, so Volley never resends the mark by itself; a failure
        // instead clears the card for a manual rescan.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(10000, 0, 1.0f))
        AppRequestQueue.get(this).add(stringRequest)
    }

    // Hasil terakhir (siapa yang tercatat) tetap tampil; kartu yang sama tidak dikirim ulang.
    private fun resetAfterDelay() {
        // After 500 ms the icon is hidden and scanning reopens; the result text stays until the
        // next scan.
        Handler(Looper.getMainLooper()).postDelayed({
            isProcessing = false
            cvAnimIcon.visibility = View.GONE
        }, 500)
    }

    override fun onResume() {
        super.onResume()
        // Resumes only when permission is already held; otherwise the launcher's callback resumes
        // the camera once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing releases the camera while the screen is in the background.
        barcodeView.pause()
    }
}
