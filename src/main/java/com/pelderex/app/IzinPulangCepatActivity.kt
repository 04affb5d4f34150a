/*
 * Scans a student code with a continuous camera scanner, then switches to a form where the teacher
 * types a reason and takes a proof photo, and posts both to a server. The screen toggles between
 * two views: while layoutScanner is visible the scanner is live, and once a code is read
 * layoutForm takes its place. selectedNisn and bitmapBukti hold the captured data until
 * resetKeScanner clears them or a successful save finishes the activity. Camera permission is
 * asked through requestPermissionLauncher for scanning and through requestPermissions for the
 * photo button.
 */
package com.pelderex.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.journeyapps.barcodescanner.camera.CameraSettings
import java.io.ByteArrayOutputStream
import org.json.JSONObject

class IzinPulangCepatActivity : AppCompatActivity() {

    private lateinit var layoutScanner: RelativeLayout
    private lateinit var layoutForm: ScrollView
    private lateinit var barcodeView: CompoundBarcodeView
    private lateinit var tvNisnTerScan: TextView
    private lateinit var etKeterangan: EditText
    private lateinit var imgBukti: ImageView
    private lateinit var btnAmbilFoto: Button
    private lateinit var btnSimpan: Button
    private lateinit var btnBatal: Button

    /**
     * Empty means nothing has been scanned yet; simpanData refuses to send while it is empty.
     */
    private var selectedNisn: String = ""
    /**
     * Camera thumbnail; stays null until a photo comes back, and simpanData will not send without
     * it.
     */
    private var bitmapBukti: Bitmap? = null
    /**
     * Stays null if the constructor in initViews threw; the !! in playBeep then throws inside its
     * own try, so the scan goes on silently.
     */
    private var toneGen: ToneGenerator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_izin_pulang_cepat)

        // statusBarColor only takes effect when the window draws the system bar backgrounds
        // itself.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#039BE5")

        // Must run before setupScanner, which reads barcodeView and layoutScanner through these
        // lateinit fields.
        initViews()
        setupScanner()

        btnAmbilFoto.setOnClickListener { checkCameraPermissionForPhoto() }
        btnSimpan.setOnClickListener { simpanData() }
        btnBatal.setOnClickListener { resetKeScanner() }
    }

    private fun initViews() {
        layoutScanner = findViewById(R.id.layoutScanner)
        layoutForm = findViewById(R.id.layoutForm)
        barcodeView = findViewById(R.id.barcodeScannerView)
        tvNisnTerScan = findViewById(R.id.tvNisnTerScan)
        etKeterangan = findViewById(R.id.etKeterangan)
        imgBukti = findViewById(R.id.imgBukti)
        btnAmbilFoto = findViewById(R.id.btnAmbilFoto)
        btnSimpan = findViewById(R.id.btnSimpan)
        btnBatal = findViewById(R.id.btnBatal)

        // Catching here keeps the screen usable on devices where no tone generator can be created.
        try {
            toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun setupScanner() {
        // PENGATURAN KAMERA SEDANG (Tanpa Ribet)
        val cameraSettings = CameraSettings()
        cameraSettings.isAutoFocusEnabled = true      // WAJIB ON: Agar gambar tidak buram
        cameraSettings.isMeteringEnabled = true       // WAJIB ON: Agar cahaya pas
        cameraSettings.focusMode = CameraSettings.FocusMode.CONTINUOUS
        // Applied to the inner scanner view before resume, so the camera opens with these
        // settings.
        barcodeView.barcodeView.cameraSettings = cameraSettings

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume()
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }

        // The callback fires for each decoded frame; the visibility check plus pause lets only the
        // first read count until resetKeScanner shows the scanner again.
        barcodeView.decodeContinuous { result ->
            if (result.text != null) {
                if (layoutScanner.visibility == View.VISIBLE) {
                    playBeep()
                    barcodeView.pause()

                    selectedNisn = result.text
                    tvNisnTerScan.text = selectedNisn

                    layoutScanner.visibility = View.GONE
                    layoutForm.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun playBeep() {
        // Plays a 150 ms pip on a short-lived background thread so the decode callback is not held
        // up.
        Thread { try { toneGen!!.startTone(ToneGenerator.TONE_CDMA_PIP, 150) } catch (e: Exception) { e.printStackTrace() } }.start()
    }

    /**
     * Undoes a scan: clears the NISN, reason and photo, restores the placeholder icon and restarts
     * the camera paused at scan time.
     */
    private fun resetKeScanner() {
        selectedNisn = ""
        etKeterangan.text.clear()
        bitmapBukti = null
        imgBukti.setImageResource(android.R.drawable.ic_menu_camera)
        imgBukti.scaleType = ImageView.ScaleType.CENTER_INSIDE

        layoutForm.visibility = View.GONE
        layoutScanner.visibility = View.VISIBLE
        barcodeView.resume()
    }

    private fun checkCameraPermissionForPhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // This path only asks for permission; once it is granted, the camera opens on a later
            // press of the button.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 100)
        } else {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            cameraLauncher.launch(intent)
        }
    }

    /**
     * Launchers are registered as property initializers, so registration happens while the
     * activity is constructed, before onCreate, as the Activity Result API requires.
     */
    private val cameraLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Without EXTRA_OUTPUT, the camera app returns only a small thumbnail Bitmap under the
            // "data" extra; an answer without it attaches nothing.
            val imageBitmap = result.data?.extras?.get("data") as? Bitmap ?: return@registerForActivityResult
            bitmapBukti = imageBitmap
            imgBukti.setImageBitmap(imageBitmap)
            imgBukti.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    /**
     * Denial closes the screen because the scanner cannot work without the camera.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) barcodeView.resume() else { Toast.makeText(this, "Izin kamera diperlukan", Toast.LENGTH_LONG).show(); finish() }
    }

    /**
     * Checks run in order NISN, reason, photo; the first one that fails stops the save before
     * anything is sent.
     */
    private fun simpanData() {
        if (selectedNisn.isEmpty()) { Toast.makeText(this, "NISN Kosong! Harap scan ulang.", Toast.LENGTH_SHORT).show(); return }
        val alasan = etKeterangan.text.toString().trim()

        if (alasan.isEmpty()) {
            etKeterangan.error = "Alasan wajib diisi!"
            etKeterangan.requestFocus()
            return
        }

        if (bitmapBukti == null) {
            Toast.makeText(this, "Bukti foto wajib dilampirkan!", Toast.LENGTH_SHORT).show()
            return
        }

        // Missing session values fall back to "" and 0 and are sent as they are.
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nipGuru = sharedPref.getString("NIP_USERNAME", "") ?: ""
        val userId = sharedPref.getInt("USER_ID", 0)
        val nisn = selectedNisn

        var fotoBase64 = ""
        val outputStream = ByteArrayOutputStream()
        // Quality 70 shrinks the JPEG; Base64.DEFAULT wraps the output with line breaks every 76
        // characters.
        bitmapBukti!!.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
        val byteArray = outputStream.toByteArray()
        fotoBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT)

        // PROSES UPLOAD
        btnSimpan.isEnabled = false
        // Disabling prevents a second submit while the request is in flight; both Volley callbacks
        // enable it again.
        btnSimpan.text = "MENYIMPAN..."

        val url = "https://sekolah.example/api/guru/api_absensi_siswa_piket.php"
        val request = object : StringRequest(Request.Method.POST, url,
            { response ->
                btnSimpan.isEnabled = true
                btnSimpan.text = "SIMPAN IZIN PULANG"
                try {
                    // A body that is not JSON, or lacks "status" or "message", lands in the catch
                    // below.
                    val json = JSONObject(response)
                    val status = json.getString("status")
                    val message = json.getString("message")

                    // Tampilkan Notifikasi Popup (Toast)
                    if (status == "success") {
                        // Only "success" closes the screen; any other status leaves the form
                        // filled so the user can retry.
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                        // Tutup Activity
                        finish()
                    } else {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error Format Server: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            },
            { error ->
                btnSimpan.isEnabled = true
                btnSimpan.text = "SIMPAN IZIN PULANG"
                // Network errors, timeouts and HTTP error codes arrive here, and the form stays as
                // it is.
                Toast.makeText(this, "Koneksi Gagal: ${error.message}", Toast.LENGTH_SHORT).show()
            }) {
            // Volley calls this when it builds the form body; every value is fixed when
            // simpanData ran, so a reset or rescan meanwhile does not change the NISN sent.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "submit_pulang_cepat"
                params["nisn"] = nisn
                params["keterangan"] = alasan
                params["foto_bukti"] = fotoBase64
                params["nip"] = nipGuru
                params["user_id"] = userId.toString()
                return params
            }
        }
        // Volley delivers both callbacks on the main thread, so they can touch views directly.
        AppRequestQueue.get(this).add(request)
    }

    /**
     * The scanner restarts only while its layout is visible and permission is held, so coming back
     * from the photo app to the form does not reopen scanning.
     */
    override fun onResume() { super.onResume(); if (layoutScanner.visibility == View.VISIBLE && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) barcodeView.resume() }
    /**
     * Pausing releases the camera, which the photo capture app needs once this activity goes to
     * the background.
     */
    override fun onPause() { super.onPause(); barcodeView.pause() }
}
