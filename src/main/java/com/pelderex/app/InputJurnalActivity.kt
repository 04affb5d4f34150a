/*
 * Lets a teacher record a teaching journal for one schedule entry or jump to class attendance for
 * it. onCreate reads the schedule id, subject and class from the launching Intent, shows them, and
 * wires a status spinner and two buttons. The save button calls simpanJurnal, which checks the
 * material text, disables the button, reads nip and user id from USER_SESSION preferences and
 * posts five form fields with Volley. A success status in the JSON reply shows a dialog whose OK
 * closes the activity; every other outcome re-enables the button for a retry.
 */
package com.pelderex.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject

class InputJurnalActivity : AppCompatActivity() {

    private val URL_API = "https://sekolah.example/api/guru/api_input_jurnal.php"

    private lateinit var btnAbsensiKelas: Button

    private var jadwalId = 0
    private var namaMapel = ""
    private var namaKelas = ""

    private lateinit var etMateri: EditText
    private lateinit var spStatus: Spinner
    private lateinit var btnSimpan: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_input_jurnal)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        // Missing extras fall back to 0 and placeholder labels, and these values are still
        // forwarded to the attendance screen and posted on save.
        jadwalId = intent.getIntExtra("JADWAL_ID", 0)
        namaMapel = intent.getStringExtra("MAPEL") ?: "Mapel"
        namaKelas = intent.getStringExtra("KELAS") ?: "Kelas"

        findViewById<TextView>(R.id.tvJudulMapel).text = namaMapel
        findViewById<TextView>(R.id.tvJudulKelas).text = namaKelas

        etMateri = findViewById(R.id.etMateri)
        spStatus = findViewById(R.id.spStatus)
        btnSimpan = findViewById(R.id.btnSimpanJurnal)
        btnAbsensiKelas = findViewById(R.id.btnAbsensiKelas) // ID TOMBOL ABSENSI

        // --- PENGATURAN DROPDOWN PUTIH CERAH ---
        val statusList = arrayOf("Hadir", "Izin", "Sakit", "Alfa", "Terlewat")
        // Both views are overridden so the closed spinner and the dropdown rows draw black text,
        // the rows on white; padding values are pixels, not dp.
        val adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, statusList) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                (view as TextView).setTextColor(Color.BLACK)
                view.setPadding(15, 10, 15, 10)
                return view
            }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                (view as TextView).apply { setTextColor(Color.BLACK); setBackgroundColor(Color.WHITE); setPadding(30, 30, 30, 30) }
                return view
            }
        }
        spStatus.adapter = adapter

        // --- TOMBOL ABSENSI MEMBUKA HALAMAN ABSENSI KELAS ---
        btnAbsensiKelas.setOnClickListener {
            // Passes on the same three values so attendance opens for this schedule entry.
            val i = Intent(this, AbsensiKelasActivity::class.java)
            i.putExtra("JADWAL_ID", jadwalId)
            i.putExtra("MAPEL", namaMapel)
            i.putExtra("KELAS", namaKelas)
            startActivity(i)
        }

        btnSimpan.setOnClickListener { simpanJurnal() }
    }

    private fun simpanJurnal() {
        // The status string itself, not its position, becomes status_guru.
        val status = spStatus.selectedItem.toString()
        val materi = etMateri.text.toString().trim()

        // The check runs after trimming, so whitespace-only material also gets the field error and
        // no request is sent.
        if (materi.isEmpty()) {
            etMateri.error = "Materi wajib diisi"
            return
        }

        // Disabling first blocks duplicate submissions while the request is pending; each failure
        // path below restores the enabled state and label.
        btnSimpan.isEnabled = false
        btnSimpan.text = "MENYIMPAN..."

        val sharedPref = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        // Missing session keys give an empty nip and user id 0, which are sent without further
        // checks.
        val nip = sharedPref.getString("NIP_USERNAME", "")
        val userId = sharedPref.getInt("USER_ID", 0)

        // Held because inside the anonymous StringRequest, this refers to the request.
        val activity = this

        val request = object : StringRequest(
            Request.Method.POST, URL_API,
            Response.Listener { response ->
                try {
                    // A non-JSON body or a missing status or message key throws and falls into the
                    // catch below.
                    val obj = JSONObject(response)
                    if (obj.getString("status") == "success") {
                        // Not cancelable, so OK, which finishes the activity, is the only way to
                        // dismiss it.
                        AlertDialog.Builder(activity)
                            .setTitle("Sukses")
                            .setMessage("Jurnal mengajar berhasil disimpan!")
                            .setPositiveButton("OK") { _, _ -> activity.finish() }
                            .setCancelable(false)
                            .show()
                    } else {
                        Toast.makeText(activity, obj.getString("message"), Toast.LENGTH_LONG).show()
                        // AKTIFKAN KEMBALI TOMBOL JIKA API BILANG GAGAL
                        activity.btnSimpan.isEnabled = true
                        activity.btnSimpan.text = "SIMPAN JURNAL"
                    }
                } catch (e: Exception) {
                    Toast.makeText(activity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    activity.btnSimpan.isEnabled = true
                    activity.btnSimpan.text = "SIMPAN JURNAL"
                }
            },
            Response.ErrorListener { error ->
                val serverMessage = if (error.networkResponse != null) {
                    "Error ${error.networkResponse.statusCode}: Server menolak."
                } else {
                    "Koneksi terputus."
                }
                // networkResponse is set when the server answered with an HTTP error, e.g. 500
                // gives "Error 500: ..."; null means no reply, such as a timeout.
                Toast.makeText(activity, serverMessage, Toast.LENGTH_LONG).show()

                // Nyalakan kembali tombolnya agar guru bisa klik lagi
                activity.btnSimpan.isEnabled = true
                activity.btnSimpan.text = "SIMPAN JURNAL"
            }
        ) {
            // Volley sends these as a form-urlencoded body; status and materi are the values
            // captured when the button was pressed.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["jadwal_id"] = jadwalId.toString()
                params["nip"] = nip ?: ""
                params["user_id"] = userId.toString()
                params["status_guru"] = status
                params["materi_ajar"] = materi
                return params
            }
        }
        // Sent on the app's one request queue.
        AppRequestQueue.get(this).add(request)
    }
}
