/*
 * Lets a teacher start an extracurricular session: it gathers start and end times, material and
 * location, posts them with the group identifiers and the teacher's stored id, and then opens an
 * attendance screen for the new session. onCreate reads the intent extras into fields, prefills
 * both times, and wires the time pickers and the save button. simpanKegiatanKeServer checks the
 * inputs, locks the button and queues a form POST. Its success callback reads the returned
 * kegiatan_id and passes it, with the same extras, to either the scan or the manual attendance
 * activity before closing this one.
 */
package com.pelderex.app

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import org.json.JSONObject

class InputKegiatanEkskulActivity : AppCompatActivity() {

    private lateinit var etJamMulai: EditText
    private lateinit var etJamSelesai: EditText
    private lateinit var etMateri: EditText
    private lateinit var etLokasi: EditText
    private lateinit var btnSimpanLanjut: Button

    private val URL_SIMPAN = "https://school.example/api/guru/api_simpan_kegiatan_ekskul.php"

    /**
     * Filled from the launching intent in onCreate; a missing extra leaves an empty string, which
     * is still sent to the server and forwarded to the next screen.
     */
    private var ekskulId = ""
    private var namaEkskul = ""
    private var namaKelompok = ""
    /**
     * Decides which attendance screen follows a successful save; only the exact value SCAN picks
     * the scan screen.
     */
    private var metodeAbsen = "SCAN"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_input_kegiatan_ekskul)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        // Ambil Data dari Intent
        ekskulId = intent.getStringExtra("EKSKUL_ID") ?: ""
        namaEkskul = intent.getStringExtra("NAMA_EKSKUL") ?: ""
        namaKelompok = intent.getStringExtra("KELOMPOK") ?: ""
        // An absent extra falls back to SCAN, so only an explicit other value leads to manual
        // attendance.
        metodeAbsen = intent.getStringExtra("METODE_ABSEN") ?: "SCAN"

        // Hubungkan View
        etJamMulai = findViewById(R.id.etJamMulai)
        etJamSelesai = findViewById(R.id.etJamSelesai)
        etMateri = findViewById(R.id.etMateri)
        etLokasi = findViewById(R.id.etLokasi)
        btnSimpanLanjut = findViewById(R.id.btnSimpanLanjut)

        // Isi Default Jam (Sekarang)
        val cal = Calendar.getInstance()
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        etJamMulai.setText(sdf.format(cal.time))
        // The end time is two hours after now and keeps only hours and minutes, so at 23:30 the
        // fields read 23:30 and 01:30 with no change of day.
        cal.add(Calendar.HOUR_OF_DAY, 2) // Tambah 2 jam ke depan
        etJamSelesai.setText(sdf.format(cal.time))

        // Pemicu Jam (Time Picker)
        etJamMulai.setOnClickListener { showTimePicker(etJamMulai) }
        etJamSelesai.setOnClickListener { showTimePicker(etJamSelesai) }

        // Aksi Tombol Simpan
        btnSimpanLanjut.setOnClickListener {
            simpanKegiatanKeServer()
        }
    }

    /**
     * Opens a 24-hour picker that starts at the current time, not at the time already in the
     * field, and writes the choice back into the given field.
     */
    private fun showTimePicker(editText: EditText) {
        val cal = Calendar.getInstance()
        val timePicker = TimePickerDialog(this, { _, hour, minute ->
            val time = String.format("%02d:%02d", hour, minute)
            // Both parts are zero-padded, so hour 9 and minute 5 become 09:05.
            editText.setText(time)
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true)
        timePicker.show()
    }

    private fun simpanKegiatanKeServer() {
        val materi = etMateri.text.toString().trim()
        val lokasi = etLokasi.text.toString().trim()
        // The times are taken as the fields show them and are not checked here.
        val jamMulai = etJamMulai.text.toString()
        val jamSelesai = etJamSelesai.text.toString()

        if (materi.isEmpty() || lokasi.isEmpty()) {
            Toast.makeText(this, "Materi dan Lokasi wajib diisi!", Toast.LENGTH_SHORT).show()
            return
        }

        // The button stays locked while the request is pending so a second tap cannot create a
        // duplicate session; both the success and the error callbacks unlock it.
        btnSimpanLanjut.isEnabled = false
        btnSimpanLanjut.text = "MENYIMPAN..."

        val session = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // With no stored id the request still goes out with an empty nip.
        val nipGuru = session.getString("NIP_USERNAME", "") ?: ""

        val request = object : StringRequest(Request.Method.POST, URL_SIMPAN,
            { response ->
                btnSimpanLanjut.isEnabled = true
                btnSimpanLanjut.text = "SIMPAN & LANJUT ABSENSI"

                try {
                    val json = JSONObject(response)
                    // A body that is not JSON, or that lacks status or kegiatan_id, throws and
                    // ends in the catch below with the generic format message.
                    if (json.getString("status") == "success") {
                        val kegiatanId = json.getString("kegiatan_id")

                        Toast.makeText(this@InputKegiatanEkskulActivity, "Sesi Berhasil Dibuat!", Toast.LENGTH_SHORT).show()

                        // Lanjut ke Halaman Absen sesuai Metode
                        val targetClass = if (metodeAbsen == "SCAN") InputAbsenScanActivity::class.java else InputAbsenManualActivity::class.java

                        val intent = Intent(this@InputKegiatanEkskulActivity, targetClass).apply {
                            putExtra("KEGIATAN_ID", kegiatanId)
                            putExtra("EKSKUL_ID", ekskulId)
                            putExtra("NAMA_EKSKUL", namaEkskul)
                            putExtra("KELOMPOK", namaKelompok)
                            putExtra("MATERI", materi)
                        }
                        // finish removes this screen from the back stack, so Back from attendance
                        // does not return to a form whose session already exists.
                        startActivity(intent)
                        finish() // Tutup halaman ini
                    } else {
                        // If message is missing this throws, and the catch below shows the format
                        // error instead.
                        Toast.makeText(this@InputKegiatanEkskulActivity, "Gagal: ${json.getString("message")}", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this@InputKegiatanEkskulActivity, "Error format server", Toast.LENGTH_SHORT).show()
                }
            },
            { error ->
                btnSimpanLanjut.isEnabled = true
                btnSimpanLanjut.text = "SIMPAN & LANJUT ABSENSI"
                // With no network response, as on a timeout or a lost connection, the code is 0
                // and the body is empty, so the generic connection text shows with (0).
                val statusCode = error.networkResponse?.statusCode ?: 0
                val dataStr = error.networkResponse?.data?.let { String(it, Charsets.UTF_8) } ?: ""
                var pesanError = "Koneksi Gagal / Timeout ($statusCode)"
                if (statusCode == 500) pesanError = "Server Error 500. Cek skrip PHP."
                else if (statusCode == 404) pesanError = "File API tidak ditemukan (404)."
                else if (dataStr.isNotEmpty()) {
                    // For other codes a JSON body's message replaces the default; a non-JSON body,
                    // or one without message, keeps the default.
                    try { pesanError = JSONObject(dataStr).optString("message", pesanError) } catch (e: Exception) {}
                }
                Toast.makeText(this@InputKegiatanEkskulActivity, pesanError, Toast.LENGTH_LONG).show()
            }) {
            // Volley calls this when it builds the form body; materi, lokasi and the times are the
            // values captured when the button was tapped.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["ekskul_id"] = ekskulId
                params["nama_kelompok"] = namaKelompok
                params["jam_mulai"] = jamMulai
                params["jam_selesai"] = jamSelesai
                params["materi"] = materi
                params["lokasi"] = lokasi
                params["nip"] = nipGuru
                return params
            }
        }
        // A 10-second timeout with zero retries, so each tap makes exactly one attempt.
        request.retryPolicy = DefaultRetryPolicy(10000, 0, 1f)
        AppRequestQueue.get(this).add(request)
    }
}
