/*
 * Shows a student's per-subject attendance for one chosen date, built from data fetched from a
 * school API. The student's identity comes from intent extras, and the chosen date is kept in the
 * single `calendar` field. Every load posts the student id and the formatted date, then inflates
 * one card per returned subject into the container. Picking a new date changes `calendar` first,
 * then refreshes the button label and reloads the list, so the label and the request always use
 * the same date.
 */
package com.pelderex.app

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

class AbsensiMapelOrtuActivity : AppCompatActivity() {

    private val URL_API = "https://school-portal.example/api/ortu/api_absensi_mapel_ortu.php"

    /**
     * Stays empty when the extra is missing, and is then posted as an empty value.
     */
    private var nisnSiswa = ""
    private var namaSiswa = ""

    private lateinit var tvNamaSiswaHeader: TextView
    private lateinit var btnPilihTanggal: Button
    private lateinit var progressBarLoad: ProgressBar
    private lateinit var tvPesanKosong: TextView
    private lateinit var containerAbsenMapel: LinearLayout

    /**
     * Only source of the selected date; it starts at the current date when the activity is created
     * and is changed only by the date picker.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Shows the day, the full month name in Indonesian and the year on the date button.
     */
    private val formatTampilUI = SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID"))
    /**
     * The fixed English locale keeps the numeric year-month-day value sent to the server
     * independent of the device locale.
     */
    private val formatKirimAPI = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_absensi_mapel_ortu)
        // The system-bar flag is needed for the status bar colour set on the next line to take
        // effect.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")
        // Ekstrak Data Bundle
        nisnSiswa = intent.getStringExtra("NISN_SISWA") ?: ""
        namaSiswa = intent.getStringExtra("NAMA_SISWA") ?: "Siswa Sekolah Contoh"
        val kelasSiswa = intent.getStringExtra("KELAS_SISWA") ?: ""

        // Hubungkan dengan Layout XML
        tvNamaSiswaHeader = findViewById(R.id.tvNamaSiswaHeader)
        btnPilihTanggal = findViewById(R.id.btnPilihTanggal)
        progressBarLoad = findViewById(R.id.progressBarLoad)
        tvPesanKosong = findViewById(R.id.tvPesanKosong)
        containerAbsenMapel = findViewById(R.id.containerAbsenMapel)

        // When the class extra is missing, the header still shows the separator after the name.
        tvNamaSiswaHeader.text = "$namaSiswa - $kelasSiswa"

        // Sets the button label before the first load, so the screen names the date being fetched.
        updateTombolTanggal()

        btnPilihTanggal.setOnClickListener {
            tampilkanDatePicker()
        }

        // The first load uses the date set when `calendar` was created.
        loadDataAbsensiMapel()
    }

    private fun tampilkanDatePicker() {
        val datePickerDialog = DatePickerDialog(this,
            { _, year, monthOfYear, dayOfMonth ->
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, monthOfYear)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateTombolTanggal()
                loadDataAbsensiMapel()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.show()
    }

    private fun updateTombolTanggal() {
        btnPilihTanggal.text = formatTampilUI.format(calendar.time)
    }

    private fun loadDataAbsensiMapel() {
        progressBarLoad.visibility = View.VISIBLE
        // Clears the cards of the previous date before the request, so they are not left on screen
        // while the new data loads.
        containerAbsenMapel.removeAllViews()
        tvPesanKosong.visibility = View.GONE

        // Formatted once here, so the posted date stays fixed even if `calendar` changes before
        // the request is sent.
        val tanggalKirim = formatKirimAPI.format(calendar.time)

        val stringRequest = object : StringRequest(Request.Method.POST, URL_API,
            { response ->
                progressBarLoad.visibility = View.GONE
                try {
                    val jsonResponse = JSONObject(response)
                    val status = jsonResponse.getString("status")

                    // Any status other than "success" shows the server's own message in the
                    // empty-state text.
                    if (status == "success") {
                        val jsonArray = jsonResponse.getJSONArray("data")

                        if (jsonArray.length() == 0) {
                            tvPesanKosong.visibility = View.VISIBLE
                            tvPesanKosong.text = "Tidak ada jadwal pelajaran pada tanggal ini."
                        } else {
                            val inflater = LayoutInflater.from(this@AbsensiMapelOrtuActivity)

                            for (i in 0 until jsonArray.length()) {
                                val obj = jsonArray.getJSONObject(i)

                                // Memanggil layout XML tampilan baris jadwal
                                val cardView = inflater.inflate(R.layout.item_absen_mapel_ortu, containerAbsenMapel, false)

                                val tvJamMulai = cardView.findViewById<TextView>(R.id.tvJamMulai)
                                val tvJamSelesai = cardView.findViewById<TextView>(R.id.tvJamSelesai)
                                val tvNamaMapel = cardView.findViewById<TextView>(R.id.tvNamaMapel)
                                val tvNamaGuru = cardView.findViewById<TextView>(R.id.tvNamaGuru)
                                val tvStatusAbsenMapel = cardView.findViewById<TextView>(R.id.tvStatusAbsenMapel)

                                tvJamMulai.text = obj.getString("jam_mulai")
                                tvJamSelesai.text = obj.getString("jam_selesai")
                                tvNamaMapel.text = obj.getString("mapel")
                                tvNamaGuru.text = obj.getString("guru")

                                val statusHadir = obj.getString("status_kehadiran")
                                tvStatusAbsenMapel.text = statusHadir

                                // Statuses outside the four known values get a grey background.
                                when (statusHadir) {
                                    "Hadir" -> tvStatusAbsenMapel.setBackgroundColor(Color.parseColor("#10B981"))
                                    "Izin" -> tvStatusAbsenMapel.setBackgroundColor(Color.parseColor("#3B82F6"))
                                    "Sakit" -> tvStatusAbsenMapel.setBackgroundColor(Color.parseColor("#F59E0B"))
                                    "Alpa" -> tvStatusAbsenMapel.setBackgroundColor(Color.parseColor("#EF4444"))
                                    else -> tvStatusAbsenMapel.setBackgroundColor(Color.parseColor("#9E9E9E"))
                                }

                                containerAbsenMapel.addView(cardView)
                            }
                        }
                    } else {
                        tvPesanKosong.visibility = View.VISIBLE
                        tvPesanKosong.text = jsonResponse.getString("message")
                    }
                } catch (e: Exception) {
                    Toast.makeText(this@AbsensiMapelOrtuActivity, "Error Parsing Data", Toast.LENGTH_SHORT).show()
                }
            },
            {
                // On a network or server error, the container stays empty and no empty-state
                // message is shown.
                progressBarLoad.visibility = View.GONE
                Toast.makeText(this@AbsensiMapelOrtuActivity, "Gagal koneksi ke server", Toast.LENGTH_SHORT).show()
            }
        ) {
            // Volley sends these two fields as the form-encoded body of the POST.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["nisn"] = nisnSiswa
                params["tanggal"] = tanggalKirim
                return params
            }
        }

        AppRequestQueue.addLatest(this, stringRequest)
    }
}
