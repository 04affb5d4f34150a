/*
 * Shows a list of exit-permission records for one day, fetched from the server, and lets the user
 * pick another day or pull to refresh. The chosen day is kept in selectedDateAPI as yyyy-MM-dd.
 * The date picker and the swipe gesture both end in loadData, which posts that date and refills
 * dataList. dataList is the same ArrayList object the adapter reads, so loadData changes it in
 * place and then calls notifyDataSetChanged instead of building a new adapter.
 */
package com.pelderex.app

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MonitoringIzinActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MonitoringIzinAdapter

    // Komponen Filter
    private lateinit var btnFilter: CardView
    private lateinit var tvTanggal: TextView

    /**
     * Shared by reference with MonitoringIzinAdapter. Assigning a new list here would leave the
     * adapter showing the old one, so this list is only cleared and refilled.
     */
    private val dataList = ArrayList<JSONObject>()

    // Variabel Tanggal
    private var selectedDateAPI = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    private val sdfDisplay = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID"))

    // URL API
    private val URL_API = "https://sekolah.example/api/guru/api_izin_keluar.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_monitoring_izin_keluar)

        // Any exception from setting the status bar colour is swallowed, so styling never stops
        // the screen from opening.
        try { window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor("#455A64") } catch (e: Exception) {}

        // Init Views
        swipeRefresh = findViewById(R.id.swipeRefresh)
        recyclerView = findViewById(R.id.rvMonitoring)
        btnFilter = findViewById(R.id.btnFilterTanggal)
        tvTanggal = findViewById(R.id.tvTanggalFilter)

        // Setup Adapter
        adapter = MonitoringIzinAdapter(dataList)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Set Default Text Tanggal (Hari Ini)
        tvTanggal.text = sdfDisplay.format(Date())

        // Event Listeners
        swipeRefresh.setOnRefreshListener { loadData() }

        btnFilter.setOnClickListener { showDatePicker() }

        // Load Data Pertama Kali
        loadData()
    }

    // --- FUNGSI DATE PICKER (KALENDER DIALOG) ---
    private fun showDatePicker() {
        // The dialog always opens on the current day, not on the last picked one. cal is reused
        // inside the callback to turn the picked year, month and day into a Date for both formats.
        val cal = Calendar.getInstance()

        // Buat Dialog Picker
        val datePicker = DatePickerDialog(this, { _, year, month, dayOfMonth ->
            // Saat user pilih tanggal
            cal.set(year, month, dayOfMonth)

            // Format untuk ditampilkan di layar
            val formattedDateDisplay = sdfDisplay.format(cal.time)

            // Format untuk dikirim ke API (yyyy-MM-dd)
            val sdfApi = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDateAPI = sdfApi.format(cal.time)

            // Update Tampilan UI
            tvTanggal.text = formattedDateDisplay

            // Panggil Data dari Server
            loadData()

        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))

        datePicker.show()
    }

    private fun loadData() {
        // The spinner is turned on here and turned off in both listeners, whether the server
        // answers or the request fails.
        swipeRefresh.isRefreshing = true

        val stringRequest = object : StringRequest(Request.Method.POST, URL_API,
            Response.Listener { response ->
                swipeRefresh.isRefreshing = false
                // Cleared before parsing, so a non-success status or a parse error leaves the list
                // empty rather than showing the previous rows. notifyDataSetChanged below runs in
                // every case.
                dataList.clear()
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        val array = json.getJSONArray("data")
                        for (i in 0 until array.length()) {
                            dataList.add(array.getJSONObject(i))
                        }
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error parsing server data", Toast.LENGTH_SHORT).show()
                }
                adapter.notifyDataSetChanged()
            },
            Response.ErrorListener {
                // A network failure leaves dataList and the adapter untouched, so the rows already
                // on screen stay visible.
                swipeRefresh.isRefreshing = false
                Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show()
            }) {
            override fun getParams(): Map<String, String> {
                // Kirim tanggal yang dipilih ke server
                return mapOf("mode" to "get_today_list", "tanggal" to selectedDateAPI)
            }
        }
        AppRequestQueue.addLatest(this, stringRequest)
    }
}
