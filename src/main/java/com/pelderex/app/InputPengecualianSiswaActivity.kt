/*
 * Runs the duty teacher's form for a student's exception for the day. One endpoint answers three
 * modes. `get_kelas` fills the class spinner, with "Semua Kelas" mapped to an empty id. Choosing a
 * class or pressing search runs `get_siswa` with the class id and search text, which refills the
 * student spinner. `submit_pengecualian` posts the chosen student, type and required note.
 * `listKelasId` lines up with the class spinner, while `listNisn` sits one position behind the
 * student spinner because of its placeholder row.
 */
package com.pelderex.app

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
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
import java.util.Date
import java.util.Locale

/** Piket: the day's exception for a student (Sakit, Izin or Dispensasi) with its note. */
class InputPengecualianSiswaActivity : AppCompatActivity() {

    private lateinit var spinnerKelas: Spinner
    private lateinit var spinnerSiswa: Spinner
    private lateinit var spinnerStatus: Spinner
    private lateinit var etCariSiswa: EditText
    private lateinit var etKeterangan: EditText
    private lateinit var btnSimpan: Button

    /**
     * Index 0 holds "" for the "Semua Kelas" entry, matching the class spinner's positions.
     */
    private val listKelasId = ArrayList<String>()
    /**
     * Has no placeholder entry, so spinner position `p` maps to `listNisn[p - 1]`.
     */
    private val listNisn = ArrayList<String>()
    /**
     * Sent as-is in `get_siswa`; "" is the "Semua Kelas" entry.
     */
    private var selectedKelasId = ""

    private val URL_API = "https://sekolah.example/api/guru/api_absensi_siswa_piket.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_input_pengecualian_siswa)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#F39C12")

        // The Indonesian locale gives Indonesian day and month names in the header date.
        findViewById<TextView>(R.id.tvTanggal).text = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID")).format(Date())
        spinnerKelas = findViewById(R.id.spinnerKelas)
        spinnerSiswa = findViewById(R.id.spinnerSiswa)
        spinnerStatus = findViewById(R.id.spinnerStatus)
        etCariSiswa = findViewById(R.id.etCariSiswa)
        etKeterangan = findViewById(R.id.etKeterangan)
        btnSimpan = findViewById(R.id.btnSimpan)

        spinnerStatus.adapter = ArrayAdapter(this, R.layout.item_spinner_text, listOf("Sakit", "Izin", "Dispensasi"))
        // Starts with only the placeholder, so `simpanData` rejects a save before any students are
        // loaded.
        isiSpinnerSiswa(ArrayList())

        findViewById<Button>(R.id.btnCari).setOnClickListener { loadSiswa() }
        btnSimpan.setOnClickListener { simpanData() }
        loadKelas()
    }

    private fun loadKelas() {
        val request = object : StringRequest(Request.Method.POST, URL_API, { response ->
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    val listNama = arrayListOf("Semua Kelas")
                    // The empty id is added first to match "Semua Kelas" at position 0.
                    listKelasId.clear(); listKelasId.add("")
                    for (i in 0 until arr.length()) {
                        listKelasId.add(arr.getJSONObject(i).getString("kelas_id"))
                        listNama.add(arr.getJSONObject(i).getString("nama_kelas"))
                    }
                    spinnerKelas.adapter = ArrayAdapter(this, R.layout.item_spinner_text, listNama)
                    // Each selection stores the class id and reloads students with the search text
                    // currently typed.
                    spinnerKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            selectedKelasId = listKelasId[position]
                            loadSiswa()
                        }
                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }, { Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show() }) {
            override fun getParams(): MutableMap<String, String> = hashMapOf("mode" to "get_kelas")
        }
        AppRequestQueue.get(this).add(request)
    }

    /** The students of the chosen class whose name or NISN holds the search text. */
    private fun loadSiswa() {
        // The search text is read when the request is built; typing afterwards does not affect it.
        val cari = etCariSiswa.text.toString().trim()
        val request = object : StringRequest(Request.Method.POST, URL_API, { response ->
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    val listNama = ArrayList<String>()
                    listNisn.clear()
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        listNisn.add(obj.getString("nisn"))
                        // Each row shows "name (class)"; a missing `nama_kelas` shows as "-".
                        listNama.add("${obj.getString("nama_lengkap")} (${obj.optString("nama_kelas", "-")})")
                    }
                    // `isiSpinnerSiswa` adds the placeholder, so an empty result leaves only the
                    // placeholder to choose.
                    isiSpinnerSiswa(listNama)
                    if (listNama.isEmpty()) Toast.makeText(this, "Siswa tidak ditemukan", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this, "Error Format Server: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }, { Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show() }) {
            override fun getParams(): MutableMap<String, String> =
                hashMapOf("mode" to "get_siswa", "kelas_id" to selectedKelasId, "cari" to cari)
        }
        AppRequestQueue.get(this).add(request)
    }

    // Index 0 is the placeholder, so listNisn is read at position - 1.
    private fun isiSpinnerSiswa(listNama: ArrayList<String>) {
        // Inserts into the caller's list, which then backs the new adapter.
        listNama.add(0, "-- Pilih Siswa --")
        spinnerSiswa.adapter = ArrayAdapter(this, R.layout.item_spinner_text, listNama)
    }

    private fun simpanData() {
        val pos = spinnerSiswa.selectedItemPosition
        // Example: with 3 students, positions 1–3 map to `listNisn[0..2]` and position 0 is
        // rejected; the upper bound keeps `pos - 1` inside `listNisn`.
        if (pos < 1 || pos > listNisn.size) { Toast.makeText(this, "Pilih siswa terlebih dahulu!", Toast.LENGTH_SHORT).show(); return }
        val nisn = listNisn[pos - 1]
        val jenis = spinnerStatus.selectedItem.toString()
        val keterangan = etKeterangan.text.toString().trim()
        if (keterangan.isEmpty()) {
            etKeterangan.error = "Keterangan wajib diisi!"
            etKeterangan.requestFocus()
            return
        }

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nipGuru = sharedPref.getString("NIP_USERNAME", "") ?: ""
        // 0 when no `USER_ID` is stored; it is sent as "0".
        val userId = sharedPref.getInt("USER_ID", 0)

        // Disabled until a callback runs, so one tap posts the exception once.
        btnSimpan.isEnabled = false
        btnSimpan.text = "MENYIMPAN..."
        val request = object : StringRequest(Request.Method.POST, URL_API, { response ->
            btnSimpan.isEnabled = true
            btnSimpan.text = "SIMPAN PENGECUALIAN"
            try {
                val json = JSONObject(response)
                Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                // Only a success closes the form; otherwise the form stays filled for another
                // attempt.
                if (json.getString("status") == "success") finish()
            } catch (e: Exception) {
                Toast.makeText(this, "Error Format Server: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }, { error ->
            btnSimpan.isEnabled = true
            btnSimpan.text = "SIMPAN PENGECUALIAN"
            Toast.makeText(this, "Koneksi Gagal: ${error.message}", Toast.LENGTH_SHORT).show()
        }) {
            // Uses the values captured when Save was tapped, not the fields' current contents.
            override fun getParams(): MutableMap<String, String> = hashMapOf(
                "mode" to "submit_pengecualian", "nisn" to nisn, "jenis" to jenis, "keterangan" to keterangan,
                "nip" to nipGuru, "user_id" to userId.toString())
        }
        AppRequestQueue.get(this).add(request)
    }
}
