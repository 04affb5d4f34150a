/*
 * Shows a student's per-subject attendance for one chosen date, fetched by a form POST and listed
 * in a RecyclerView. onCreate sets up an edge-to-edge window, pads the header by the status-bar
 * inset, sets today as the date, wires the swipe-refresh and date-picker listeners, then loads.
 * Every load posts the mode, the session's student id and selectedDateApi through
 * AppRequestQueue.addLatest. The response callbacks refill listData, which the adapter reads
 * directly, and then call notifyDataSetChanged. The date picker and setDefaultDate are the only
 * writers of selectedDateApi, and getParams reads it.
 */
package com.pelderex.app

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AbsensiMapelSiswaActivity : AppCompatActivity() {

    private lateinit var rvAbsenMapel: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var btnPilihTanggal: LinearLayout
    private lateinit var tvTanggalFilter: TextView

    /**
     * Holds the date in yyyy-MM-dd form and is sent as "tanggal". It stays empty until
     * setDefaultDate runs, and showDatePicker only parses it when it is non-empty.
     */
    private var selectedDateApi: String = ""
    /**
     * The adapter is given this same list object, so it must be cleared and refilled in place,
     * never reassigned, for notifyDataSetChanged to show new rows.
     */
    private val listData = ArrayList<AbsenMapelModel>()
    private var adapter: AbsenMapelAdapter? = null

    data class AbsenMapelModel(val jam: String, val mapel: String, val guru: String, val status: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        window.statusBarColor = Color.TRANSPARENT
        supportActionBar?.hide()
        setContentView(R.layout.activity_absensi_mapel)

        val headerContainer = findViewById<View>(R.id.headerContainer)
        /**
         * The base padding is captured once so that each inset dispatch adds the bar height to the
         * original value. For example, 16 plus a 24 inset stays 40 instead of growing to 64 on a
         * second dispatch.
         */
        val originalTopPadding = headerContainer.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainRoot)) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            headerContainer.setPadding(headerContainer.paddingLeft, originalTopPadding + systemBars.top, headerContainer.paddingRight, headerContainer.paddingBottom)
            insets
        }

        /**
         * initViews must come first because setDefaultDate writes tvTanggalFilter. The adapter is
         * attached before loadData so its callbacks have an adapter to notify.
         */
        initViews()
        setDefaultDate()
        setupListeners()
        setupRecyclerView()
        loadData()
    }

    private fun initViews() {
        rvAbsenMapel = findViewById(R.id.rvAbsenMapel)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        btnPilihTanggal = findViewById(R.id.btnPilihTanggal)
        tvTanggalFilter = findViewById(R.id.tvTanggalFilter)
    }

    private fun setDefaultDate() {
        val c = Calendar.getInstance()
        val sdfApi = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        selectedDateApi = sdfApi.format(c.time)
        
        // The API string uses the device locale, but the label always uses Indonesian names,
        // giving a full weekday, a two-digit day, a short month and a four-digit year.
        val sdfDisplay = SimpleDateFormat("EEEE, dd MMM yyyy", Locale("id", "ID"))
        tvTanggalFilter.text = sdfDisplay.format(c.time)
    }

    private fun setupListeners() {
        swipeRefresh.setOnRefreshListener { loadData() }
        btnPilihTanggal.setOnClickListener { showDatePicker() }
    }

    private fun showDatePicker() {
        val c = Calendar.getInstance()
        // Opens the picker on the currently selected date. If parsing fails, the empty catch
        // leaves the calendar on today.
        if (selectedDateApi.isNotEmpty()) {
            try {
                val sdfApi = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                sdfApi.parse(selectedDateApi)?.let { c.time = it }
            } catch (e: Exception) {}
        }

        val year = c.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, which matches what DatePickerDialog expects, so it is
        // passed unchanged.
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val dpd = DatePickerDialog(this, { _, year, monthOfYear, dayOfMonth ->
            val selectedCal = Calendar.getInstance()
            // monthOfYear is zero-based like Calendar.set. The current time of day is kept, but
            // only the date parts are formatted.
            selectedCal.set(year, monthOfYear, dayOfMonth)
            
            val sdfApi = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDateApi = sdfApi.format(selectedCal.time)
            
            val sdfDisplay = SimpleDateFormat("EEEE, dd MMM yyyy", Locale("id", "ID"))
            tvTanggalFilter.text = sdfDisplay.format(selectedCal.time)
            
            loadData()
        }, year, month, day)
        
        dpd.show()
    }

    private fun setupRecyclerView() {
        adapter = AbsenMapelAdapter(listData)
        rvAbsenMapel.layoutManager = LinearLayoutManager(this)
        rvAbsenMapel.adapter = adapter
    }

    private fun loadData() {
        // Both the pull indicator and the progress bar are switched on here, and each response
        // path switches both off again.
        swipeRefresh.isRefreshing = true
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // The id is read under the key "NIP_USERNAME" and falls back to an empty string, which is
        // still sent as "nisn".
        val nisn = sharedPref.getString("NIP_USERNAME", "") ?: ""
        
        val url = "https://school.example/api/siswa/api_absensi_siswa_mapel.php"

        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                // Rows are cleared before parsing, so a failed or non-success response leaves an
                // empty list. The notify below runs on every path through this listener.
                listData.clear()

                try {
                    val json = JSONObject(response)
                    // A status other than "success" shows the server's "message", or a default
                    // text if there is none.
                    if (json.optString("status") == "success") {
                        val dataJson = json.getJSONArray("data")
                        // An empty array shows the no-schedule text. In each object a missing
                        // field becomes "-", and the adapter displays a "-" status as "Belum
                        // Diabsen".
                        if (dataJson.length() > 0) {
                            for (i in 0 until dataJson.length()) {
                                val obj = dataJson.getJSONObject(i)
                                listData.add(AbsenMapelModel(
                                    obj.optString("jam", "-"),
                                    obj.optString("mapel", "-"),
                                    obj.optString("guru", "-"),
                                    obj.optString("status", "-")
                                ))
                            }
                        } else {
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = "Tidak ada jadwal pelajaran pada tanggal ini."
                        }
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = json.optString("message", "Data tidak ditemukan")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "Gagal memproses data server"
                }
                adapter?.notifyDataSetChanged()
            },
            Response.ErrorListener {
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Gagal terhubung ke server"
                // On a network error, rows from the previous date are dropped so they are not
                // shown under the new date label.
                listData.clear()
                adapter?.notifyDataSetChanged()
            }) {
            // The body is form fields, with a fixed mode plus the student id and date captured
            // when this request object is built.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "get_absen_mapel"
                params["nisn"] = nisn
                params["tanggal"] = selectedDateApi
                return params
            }
        }

        AppRequestQueue.addLatest(this, stringRequest)
    }

    /**
     * Reads the given list by reference without copying it, so item count and contents follow
     * listData.
     */
    class AbsenMapelAdapter(private val list: List<AbsenMapelModel>) : RecyclerView.Adapter<AbsenMapelAdapter.Holder>() {
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvJam: TextView = v.findViewById(R.id.tvJam)
            val tvMapel: TextView = v.findViewById(R.id.tvMapel)
            val tvGuru: TextView = v.findViewById(R.id.tvGuru)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
        }

        override fun onCreateViewHolder(p: ViewGroup, t: Int) = Holder(LayoutInflater.from(p.context).inflate(R.layout.item_absensi_mapel, p, false))
        
        override fun onBindViewHolder(h: Holder, i: Int) {
            val d = list[i]
            h.tvJam.text = d.jam
            h.tvMapel.text = d.mapel
            h.tvGuru.text = d.guru
            h.tvStatus.text = d.status

            // Each bind creates its own drawable, so recycled rows never share a background and
            // recolouring one row cannot change another.
            val bgShape = GradientDrawable()
            bgShape.shape = GradientDrawable.RECTANGLE
            bgShape.cornerRadius = 15f

            // The comparison is on the lowercased status, so "Hadir" and "HADIR" both match.
            // Unknown statuses get the same grey as "-" but keep their own text.
            when (d.status.lowercase(Locale.getDefault())) {
                "hadir" -> bgShape.setColor(Color.parseColor("#4CAF50"))
                "alpa" -> bgShape.setColor(Color.parseColor("#E53935"))
                "izin" -> bgShape.setColor(Color.parseColor("#3498DB"))
                "sakit" -> bgShape.setColor(Color.parseColor("#1ABC9C"))
                "belum diabsen", "-" -> {
                    bgShape.setColor(Color.parseColor("#9E9E9E"))
                    h.tvStatus.text = "Belum Diabsen"
                }
                else -> bgShape.setColor(Color.parseColor("#9E9E9E"))
            }
            h.tvStatus.background = bgShape
        }
        
        override fun getItemCount() = list.size
    }
}
