/*
 * Runs a scan-then-decide loop for students leaving school during the day. A camera decode fills
 * selectedNisn and pauses the scanner. cekSiswa then asks the server about that student, and the
 * answer either records a return through catatKembali or swaps the scanner layout for the permit
 * form, which simpanData posts. selectedNisn doubles as the busy flag: while it is non-empty
 * further decodes are ignored, and resetKeScanner is the one path that empties it, clears the form
 * and resumes the camera. Every server call goes through post, which sends form fields in a POST
 * and turns any parse or network failure into a toast plus the caller's error callback.
 */
package com.pelderex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.journeyapps.barcodescanner.camera.CameraSettings
import org.json.JSONObject

/**
 * Piket: a student leaves the school for a while. Scanning the card of a student who is not out opens the permit form;
 * scanning the card of a student who is out records the return.
 */
class IzinKeluarSiswaActivity : AppCompatActivity() {

    private lateinit var layoutScanner: RelativeLayout
    private lateinit var layoutForm: ScrollView
    private lateinit var barcodeView: CompoundBarcodeView
    private lateinit var tvNisnTerScan: TextView
    private lateinit var tvNamaSiswa: TextView
    private lateinit var etKeterangan: EditText
    private lateinit var etDurasi: EditText
    private lateinit var btnSimpan: Button

    /**
     * Empty means idle and ready for a scan; any other value is the card being handled, so the
     * decode callback uses it to drop repeat reads while a request is pending.
     */
    private var selectedNisn: String = ""
    /**
     * Stays null when the ToneGenerator constructor throws; the beep is then skipped, because the
     * play thread catches the resulting exception and only prints it.
     */
    private var toneGen: ToneGenerator? = null

    private val URL_API = "https://sekolah.example/api/guru/api_izin_keluar.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_izin_keluar_siswa)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#9C27B0")

        layoutScanner = findViewById(R.id.layoutScanner)
        layoutForm = findViewById(R.id.layoutForm)
        barcodeView = findViewById(R.id.barcodeScannerView)
        tvNisnTerScan = findViewById(R.id.tvNisnTerScan)
        tvNamaSiswa = findViewById(R.id.tvNamaSiswa)
        etKeterangan = findViewById(R.id.etKeterangan)
        etDurasi = findViewById(R.id.etDurasi)
        btnSimpan = findViewById(R.id.btnSimpan)
        try { toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME) } catch (e: Exception) { e.printStackTrace() }

        // Continuous focus with metering keeps the camera refocusing on a card held at changing
        // distances, with no tap needed.
        val cameraSettings = CameraSettings()
        cameraSettings.isAutoFocusEnabled = true
        cameraSettings.isMeteringEnabled = true
        cameraSettings.focusMode = CameraSettings.FocusMode.CONTINUOUS
        barcodeView.barcodeView.cameraSettings = cameraSettings
        // The scanner starts only once camera permission is held; otherwise the launcher asks,
        // then resumes the scanner on grant or closes the activity on refusal.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume()
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }

        // Only the first decode while the scanner shows is used; the camera stays paused until the answer is in.
        barcodeView.decodeContinuous { result ->
            if (result.text != null && layoutScanner.visibility == View.VISIBLE && selectedNisn.isEmpty()) {
                // The tone plays on its own thread so the decode callback does not wait on it; any
                // failure there is only printed.
                Thread { try { toneGen!!.startTone(ToneGenerator.TONE_CDMA_PIP, 150) } catch (e: Exception) { e.printStackTrace() } }.start()
                // Pausing before the server call stops the camera from decoding the same card
                // again while the answer is pending.
                barcodeView.pause()
                selectedNisn = result.text
                cekSiswa()
            }
        }

        btnSimpan.setOnClickListener { simpanData() }
        findViewById<Button>(R.id.btnBatal).setOnClickListener { resetKeScanner() }
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, as
     * registerForActivityResult requires; refusal ends the activity because the screen has no use
     * without the camera.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) barcodeView.resume() else { Toast.makeText(this, "Izin kamera diperlukan", Toast.LENGTH_LONG).show(); finish() }
    }

    /**
     * Returns to idle scanning. The empty NISN re-arms the decode callback, and clearing the
     * fields keeps one student's reason and duration from carrying into the next form.
     */
    private fun resetKeScanner() {
        selectedNisn = ""
        etKeterangan.text.clear()
        etDurasi.text.clear()
        layoutForm.visibility = View.GONE
        layoutScanner.visibility = View.VISIBLE
        barcodeView.resume()
    }

    /**
     * Used for every call to the permit endpoint: params become the POST form body through
     * getParams. A body that is not JSON, or that onJson fails to read because getString hits a
     * missing key, shows a format toast; a Volley error shows a connection toast. Both cases then
     * run onError.
     */
    private fun post(params: Map<String, String>, onJson: (JSONObject) -> Unit, onError: () -> Unit) {
        val request = object : StringRequest(Request.Method.POST, URL_API, { response ->
            try { onJson(JSONObject(response)) } catch (e: Exception) {
                Toast.makeText(this, "Error Format Server: ${e.message}", Toast.LENGTH_SHORT).show(); onError()
            }
        }, { error -> Toast.makeText(this, "Koneksi Gagal: ${error.message}", Toast.LENGTH_SHORT).show(); onError() }) {
            // Copied into a fresh HashMap because getParams must return a mutable map, while
            // callers pass read-only mapOf maps.
            override fun getParams(): MutableMap<String, String> = HashMap(params)
        }
        AppRequestQueue.get(this).add(request)
    }

    /** Who the card belongs to: a student who is out comes back, any other gets the form. */
    private fun cekSiswa() {
        // There are three outcomes. A non-success status shows the server message and rescans. A
        // non-empty izin_id means an open permit exists, so the return is recorded at once without
        // a form; e.g. status success with izin_id "17" goes straight to catatKembali("17").
        // Otherwise the form opens for this student.
        post(mapOf("mode" to "cek_siswa", "nisn" to selectedNisn), { json ->
            if (json.getString("status") != "success") {
                Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show(); resetKeScanner()
            } else if (json.optString("izin_id").isNotEmpty()) {
                catatKembali(json.getString("izin_id"))
            } else {
                tvNisnTerScan.text = "NISN: $selectedNisn"
                // A missing name or class falls back to Siswa and a dash; a reply with nama_siswa
                // but no nama_kelas shows "<name> (-)".
                tvNamaSiswa.text = "${json.optString("nama_siswa", "Siswa")} (${json.optString("nama_kelas", "-")})"
                layoutScanner.visibility = View.GONE
                layoutForm.visibility = View.VISIBLE
            }
        }, { resetKeScanner() })
    }

    /**
     * Closes the open permit found by cekSiswa, sending the logged-in teacher's NIP; the scanner
     * is re-armed whether this succeeds or fails.
     */
    private fun catatKembali(izinId: String) {
        post(mapOf("mode" to "catat_kembali", "izin_id" to izinId, "nip" to nipGuru()), { json ->
            Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show(); resetKeScanner()
        }, { resetKeScanner() })
    }

    /**
     * Read from the login session on every call; an absent key gives an empty string.
     */
    private fun nipGuru() = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).getString("NIP_USERNAME", "") ?: ""

    private fun simpanData() {
        // Guards a form reached without a current scan, since resetKeScanner empties selectedNisn.
        if (selectedNisn.isEmpty()) { Toast.makeText(this, "NISN Kosong! Harap scan ulang.", Toast.LENGTH_SHORT).show(); return }
        val alasan = etKeterangan.text.toString().trim()
        if (alasan.isEmpty()) {
            etKeterangan.error = "Alasan wajib diisi!"
            etKeterangan.requestFocus()
            return
        }
        val durasi = etDurasi.text.toString().trim()
        // Duration must parse to a positive whole number of minutes. "", "abc", "0" and "-5" all
        // give 0 or less and are rejected; "30" passes and is sent as the trimmed text.
        if ((durasi.toIntOrNull() ?: 0) <= 0) {
            etDurasi.error = "Durasi wajib diisi (menit)!"
            etDurasi.requestFocus()
            return
        }
        // 0 is sent when the session holds no USER_ID.
        val userId = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).getInt("USER_ID", 0)

        // Disabling the button until the reply arrives stops a second tap from posting the same
        // permit twice.
        btnSimpan.isEnabled = false
        btnSimpan.text = "MENYIMPAN..."
        // selesai restores the button on both the reply path and the error path, so it is passed
        // directly as onError.
        val selesai = { btnSimpan.isEnabled = true; btnSimpan.text = "SIMPAN IZIN KELUAR" }
        post(mapOf("mode" to "submit_izin_keluar", "nisn" to selectedNisn, "alasan" to alasan, "durasi" to durasi,
            "nip" to nipGuru(), "user_id" to userId.toString()), { json ->
            selesai()
            Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
            // Only a successful save closes the screen; otherwise the form stays filled for
            // another attempt.
            if (json.getString("status") == "success") finish()
        }, selesai)
    }

    /**
     * The camera resumes only while the scanner layout shows, so coming back with the form open
     * does not restart decoding behind it.
     */
    override fun onResume() { super.onResume(); if (layoutScanner.visibility == View.VISIBLE && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) barcodeView.resume() }
    /**
     * The camera is released whenever the activity leaves the foreground.
     */
    override fun onPause() { super.onPause(); barcodeView.pause() }
}
