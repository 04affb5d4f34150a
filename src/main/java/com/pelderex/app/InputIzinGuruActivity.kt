/*
 * Records a teacher's absence of type Izin, Sakit or Cuti from a start date for a number of days.
 * One endpoint serves both steps, selected by `mode`: `get_guru` fills the teacher spinner on
 * create, and `simpan_izin` posts the form along with the session NIP as `nip_kepsek`. `listNama`
 * and `listNip` are kept parallel, each with a placeholder at index 0, so the teacher spinner's
 * position indexes `listNip` directly. A successful save closes the screen; any other reply leaves
 * the form open for another attempt.
 */
package com.pelderex.app

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class InputIzinGuruActivity : AppCompatActivity() {

    private lateinit var spinnerGuru: Spinner
    private lateinit var spinnerStatus: Spinner
    private lateinit var tvTanggalMulai: TextView
    private lateinit var etDurasi: EditText
    private lateinit var etKeterangan: EditText
    private lateinit var btnSimpan: Button

    /**
     * Index 0 is the placeholder, paired with the empty NIP in `listNip`.
     */
    private val listNama = arrayListOf("-- Pilih Guru --")
    private val listNip = arrayListOf("")
    private val listStatus = arrayOf("Izin", "Sakit", "Cuti")
    /**
     * Starts as today's date and is replaced by the date picker's choice.
     */
    private var tanggalMulai = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    private val URL_API = "https://sekolah.example/api/kepsek/api_izin_guru.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_input_izin_guru)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#00695C")

        spinnerGuru = findViewById(R.id.spinnerGuru)
        spinnerStatus = findViewById(R.id.spinnerStatus)
        tvTanggalMulai = findViewById(R.id.tvTanggalMulai)
        etDurasi = findViewById(R.id.etDurasi)
        etKeterangan = findViewById(R.id.etKeterangan)
        btnSimpan = findViewById(R.id.btnSimpan)

        spinnerStatus.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listStatus)
        // The adapter wraps `listNama` itself, so rows appended in `loadGuru` appear after
        // `notifyDataSetChanged`.
        spinnerGuru.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listNama)
        tvTanggalMulai.text = tanggalMulai

        tvTanggalMulai.setOnClickListener { pilihTanggal() }
        btnSimpan.setOnClickListener { simpanIzin() }

        loadGuru()
    }

    private fun loadGuru() {
        val request = object : StringRequest(Request.Method.POST, URL_API,
            { response ->
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        val arr = json.getJSONArray("data")
                        for (i in 0 until arr.length()) {
                            val g = arr.getJSONObject(i)
                            // Name and NIP are appended together per teacher, keeping both lists
                            // at the same indices.
                            listNama.add(g.getString("nama_lengkap")); listNip.add(g.getString("nip"))
                        }
                        (spinnerGuru.adapter as ArrayAdapter<*>).notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Gagal memuat data guru", Toast.LENGTH_SHORT).show()
                }
            },
            { Toast.makeText(this, "Koneksi Gagal", Toast.LENGTH_SHORT).show() }) {
            // Every request to this endpoint carries `mode` to pick the server action.
            override fun getParams(): Map<String, String> = mapOf("mode" to "get_guru")
        }
        AppRequestQueue.get(this).add(request)
    }

    private fun pilihTanggal() {
        val cal = Calendar.getInstance()
        DatePickerDialog(this, { _, y, m, d ->
            tanggalMulai = String.format(Locale.US, "%d-%02d-%02d", y, m + 1, d)
            tvTanggalMulai.text = tanggalMulai
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun simpanIzin() {
        val pos = spinnerGuru.selectedItemPosition
        // Position 0 is the placeholder, so it counts as no teacher chosen.
        if (pos <= 0) { Toast.makeText(this, "Pilih guru terlebih dahulu!", Toast.LENGTH_SHORT).show(); return }
        val durasi = etDurasi.text.toString().trim()
        // Empty, non-numeric and "0" all fail as below 1; "3" passes and is sent as the trimmed
        // text "3".
        if ((durasi.toIntOrNull() ?: 0) < 1) { etDurasi.error = "Durasi minimal 1 hari"; etDurasi.requestFocus(); return }

        val nipKepsek = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).getString("NIP_USERNAME", "") ?: ""
        // Built before the request, so edits made while it is in flight do not change what is
        // sent.
        val params = mapOf(
            "mode" to "simpan_izin", "nip" to listNip[pos], "jenis" to spinnerStatus.selectedItem.toString(),
            "tanggal_mulai" to tanggalMulai, "durasi" to durasi,
            "keterangan" to etKeterangan.text.toString().trim(), "nip_kepsek" to nipKepsek
        )

        // Disabled until either callback runs, so a second tap cannot post the same absence twice.
        btnSimpan.isEnabled = false
        btnSimpan.text = "MENYIMPAN..."
        val request = object : StringRequest(Request.Method.POST, URL_API,
            { response ->
                btnSimpan.isEnabled = true
                btnSimpan.text = "SIMPAN IZIN"
                try {
                    val json = JSONObject(response)
                    Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                    // Only a success closes the form; otherwise the server's message is shown and
                    // the form stays filled.
                    if (json.getString("status") == "success") finish()
                } catch (e: Exception) {
                    Toast.makeText(this, "Error Format Server: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            },
            {
                btnSimpan.isEnabled = true
                btnSimpan.text = "SIMPAN IZIN"
                Toast.makeText(this, "Koneksi Gagal", Toast.LENGTH_SHORT).show()
            }) {
            override fun getParams(): Map<String, String> = params
        }
        AppRequestQueue.get(this).add(request)
    }
}
