/*
 * Shows, for a chosen day, a list of teachers with their check-in and check-out times. A date
 * picker sets selectedDate, btnProses sends it to the server, and each teacher in the response
 * becomes a freshly inflated card inside layoutListPiket. onCreate must run initViews, then
 * setupState, then loadData. loadData's request reads selectedDate, and setupState is what fills
 * it with today's date. isFirstLoad tells loadData whether an earlier result is on screen and must
 * be cleared before a new request.
 */
package com.pelderex.app

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MonitoringPiketKepsekActivity : AppCompatActivity() {

    private lateinit var tvTitle: TextView
    private lateinit var tvPeriode: TextView
    private lateinit var layoutPickDate: LinearLayout
    private lateinit var tvDateDisplay: TextView
    private lateinit var btnProses: Button
    private lateinit var layoutListPiket: LinearLayout
    private lateinit var tvEmpty: TextView

    /**
     * True only until the first response arrives or btnProses is pressed. While it is true,
     * loadData skips clearing the list because nothing has been drawn yet.
     */
    private var isFirstLoad = true

    /**
     * Holds the requested day as yyyy-MM-dd. It stays empty until setupState runs and is read by
     * getParams when the request body is built.
     */
    var selectedDate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_monitoring_piket_kepsek)

        window.statusBarColor = Color.parseColor("#00695C")

        initViews()
        setupState()
        loadData()
    }

    private fun initViews() {
        tvTitle = findViewById(R.id.tvTitleDetail)
        tvPeriode = findViewById(R.id.tvPeriodeDetail)
        layoutPickDate = findViewById(R.id.btnPickDate)
        tvDateDisplay = findViewById(R.id.tvDateDisplay)
        btnProses = findViewById(R.id.btnProses)
        layoutListPiket = findViewById(R.id.layoutListPiket)
        tvEmpty = findViewById(R.id.tvEmpty)
    }

    private fun setupState() {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val sdfDisplay = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))
        val now = Date()

        // Default: Hari ini
        selectedDate = sdf.format(now)
        tvDateDisplay.text = sdfDisplay.format(now)

        layoutPickDate.setOnClickListener {
            val cal = Calendar.getInstance()
            val y = cal.get(Calendar.YEAR)
            val m = cal.get(Calendar.MONTH)
            val d = cal.get(Calendar.DAY_OF_MONTH)

            // Picking a date only updates selectedDate and the label; nothing is fetched until
            // btnProses is pressed. The dialog opens on the current day each time.
            DatePickerDialog(this, { _, year, month, day ->
                cal.set(year, month, day)
                selectedDate = sdf.format(cal.time)
                tvDateDisplay.text = sdfDisplay.format(cal.time) // Update tampilan teks
            }, y, m, d).show()
        }

        btnProses.setOnClickListener {
            isFirstLoad = false
            loadData()
        }
    }

    private fun loadData() {
        // On a reload the old cards and the empty message are removed before the request is sent.
        // A failed request therefore leaves an empty list, with only a toast to explain it.
        if (!isFirstLoad) {
            layoutListPiket.removeAllViews()
            tvEmpty.visibility = View.GONE
        }

        val url = "https://sekolah.example/api/kepsek/api_piket_kepsek.php"

        val req = object : StringRequest(Method.POST, url,
            Response.Listener { res ->
                try {
                    val json = JSONObject(res)
                    val hari = json.optString("hari_display", "-")
                    val tgl = json.optString("date_display", "-")
                    tvPeriode.text = "Jadwal Piket: $hari, $tgl"

                    if (isFirstLoad) isFirstLoad = false

                    // Daftar guru piket ada di key "data"
                    if (json.has("data") && json.getJSONArray("data").length() > 0) {

                        val arr = json.getJSONArray("data") // <--- Ambil dari key "data"

                        layoutListPiket.removeAllViews()

                        for (i in 0 until arr.length()) {
                            val item = arr.getJSONObject(i) // <--- Object guru
                            renderTeacherCard(item)
                        }
                    } else {
                        // Pesan dari server (misal: "Belum ada rekap")
                        val msg = json.optString("message", "Belum ada rekap jadwal piket.")
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = msg
                    }
                } catch (e: Exception) {
                    e.printStackTrace() // Cek Logcat
                    Toast.makeText(this, "Error: Format data salah", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                Toast.makeText(this, "Gagal koneksi ke server. Periksa internet Anda.", Toast.LENGTH_SHORT).show()
            })
        {
            override fun getParams(): MutableMap<String, String> {
                val m = HashMap<String, String>()
                m["date"] = selectedDate
                return m
            }
        }
        AppRequestQueue.get(this).add(req)
    }

    private fun renderTeacherCard(item: JSONObject) {
        val inflater = LayoutInflater.from(this)
        // Inflated against layoutListPiket with attachToRoot false, so the card gets that parent's
        // layout params. It is then added explicitly with addView at the end.
        val view = inflater.inflate(R.layout.item_piket_kepsek, layoutListPiket, false)

        val tvNama = view.findViewById<TextView>(R.id.tvNamaGuruPiket)
        val tvMasuk = view.findViewById<TextView>(R.id.tvJamMasukPiket)
        val tvPulang = view.findViewById<TextView>(R.id.tvJamPulangPiket)

        // Mapping Key JSON
        val namaGuru = item.getString("nama_guru")
        val jamMasuk = item.getString("jam_masuk") // PHP key: jam_masuk
        val jamPulang = item.getString("jam_pulang") // PHP key: jam_pulang

        tvNama.text = namaGuru
        tvMasuk.text = jamMasuk
        tvPulang.text = jamPulang

        // Pewarnaan Teks jika Belum Presensi
        if (jamMasuk == "-" || jamMasuk == "Belum Ada Data") {
            tvMasuk.text = "Belum"
            tvMasuk.setTextColor(Color.parseColor("#E65100")) // Orange
        }

        if (jamPulang == "-") {
            tvPulang.text = "Belum"
            tvPulang.setTextColor(Color.parseColor("#E65100")) // Orange
        }

        layoutListPiket.addView(view)
    }
}
