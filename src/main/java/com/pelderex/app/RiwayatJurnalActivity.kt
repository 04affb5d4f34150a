/*
 * Shows a teacher's journal entries for one of the last five Monday-to-Sunday weeks and opens a
 * printable version in the browser. onCreate builds the week list first, so that the spinner
 * labels and the spinner positions come from the same weekFilters entries. Each spinner selection
 * posts that week's dates with the stored NIP and fills the RecyclerView from the JSON reply. The
 * download button reads the currently selected week and opens the print endpoint with the same
 * three values as query parameters.
 */
package com.pelderex.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

class RiwayatJurnalActivity : AppCompatActivity() {

    /**
     * Receives nip, start_date and end_date as POST form fields from getParams.
     */
    private val URL_API = "https://school.example/api/guru/api_riwayat_jurnal_guru.php"
    /**
     * Receives nip, start and end in the query string rather than as form fields.
     */
    private val URL_PDF = "https://school.example/api/guru/api_cetak_jurnal_guru.php"

    private lateinit var spMinggu: Spinner
    private lateinit var btnDownload: ImageView
    private lateinit var rvRiwayat: RecyclerView
    /**
     * Shared by reference with every RiwayatAdapter, so clearing or refilling it changes what the
     * attached adapter shows.
     */
    private val dataList = ArrayList<JurnalModel>()
    /**
     * Index i here matches spinner position i, because the labels are mapped from this list in the
     * same order.
     */
    private val weekFilters = ArrayList<WeekFilter>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_riwayat_jurnal)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        spMinggu = findViewById(R.id.spMinggu)
        btnDownload = findViewById(R.id.btnDownload)
        rvRiwayat = findViewById(R.id.rvRiwayat)
        rvRiwayat.layoutManager = LinearLayoutManager(this)

        // 1. Setup Filter Minggu (Generate Otomatis)
        generateWeekFilters()
        
        // Must run after generateWeekFilters; an empty list would leave the spinner with nothing
        // to select and make weekFilters[position] fail.
        val labels = weekFilters.map { it.label }
        val adapterSpin = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        spMinggu.adapter = adapterSpin

        // Listener saat Spinner berubah
        spMinggu.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Android also calls this for the initial selection, so position 0 (this week) loads
            // without a tap.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                (view as? TextView)?.setTextColor(Color.BLACK)
                val filter = weekFilters[position]
                loadData(filter.start, filter.end)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // 2. Tombol Download PDF
        btnDownload.setOnClickListener {
            // Reads the spinner's current position rather than the last loaded week, which works
            // because both come from the same index into weekFilters.
            val selectedIdx = spMinggu.selectedItemPosition
            val pref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
            val nip = pref.getString("NIP_USERNAME", "")
            val selectedFilter = weekFilters[selectedIdx]
            
            // Buka Browser untuk Download
            val url = "$URL_PDF?nip=$nip&start=${selectedFilter.start}&end=${selectedFilter.end}"
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(browserIntent)
        }
    }

    /**
     * Appends to weekFilters without clearing it, so calling it a second time would double the
     * entries.
     */
    private fun generateWeekFilters() {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Generate 5 Minggu Terakhir
        for (i in 0 until 5) {
            // A fresh Calendar on each pass keeps week i at i weeks before today, with no drift
            // from the previous pass's day shifts.
            val cal = Calendar.getInstance()
            // With Monday as the first day, setting DAY_OF_WEEK to Monday on a Sunday moves back
            // six days instead of forward one, so Sunday stays in its own week.
            cal.firstDayOfWeek = Calendar.MONDAY // Senin Mulai
            cal.add(Calendar.WEEK_OF_YEAR, -i) // Mundur sesuai minggu ke-i
            
            // Cari hari Senin
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            // If today is a Wednesday and i is 0, start is two days back and end is four days
            // ahead.
            val start = sdf.format(cal.time)
            
            // Maju 6 hari untuk dapat hari Minggu
            cal.add(Calendar.DAY_OF_YEAR, 6)
            val end = sdf.format(cal.time)
            
            // For example, i = 3 gives "3 Minggu Lalu".
            val label = when(i) {
                0 -> "Minggu Ini"
                1 -> "Minggu Lalu"
                else -> "$i Minggu Lalu"
            }
            
            // Format Label Cantik: "Minggu Ini (08 Jan - 14 Jan)"
            val dateLabel = "$label (${formatDate(start)} - ${formatDate(end)})"
            weekFilters.add(WeekFilter(dateLabel, start, end))
        }
    }

    /**
     * Turns the yyyy-MM-dd text built in generateWeekFilters into a day number and an abbreviated
     * Indonesian month name.
     */
    private fun formatDate(dateStr: String): String {
        val input = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val output = SimpleDateFormat("dd MMM", Locale("id", "ID"))
        val date = input.parse(dateStr)
        return output.format(date!!)
    }

    /**
     * The same NIP session key is read here and by the download button, so both requests identify
     * the same teacher.
     */
    private fun loadData(start: String, end: String) {
        val pref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = pref.getString("NIP_USERNAME", "")

        val request = object : StringRequest(Request.Method.POST, URL_API,
            { response ->
                try {
                    val json = JSONObject(response)
                    // The list is cleared before the status is checked, so a reply whose status is
                    // not success leaves the list empty.
                    dataList.clear()
                    rvRiwayat.adapter?.notifyDataSetChanged()
                    if (json.getString("status") == "success") {
                        val arr = json.getJSONArray("data")
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            dataList.add(JurnalModel(
                                obj.getString("tanggal"),
                                obj.getString("jam"),
                                obj.getString("mapel"),
                                obj.getString("kelas"),
                                obj.getString("materi"),
                                obj.getString("status"),
                                obj.getString("color")
                            ))
                        }
                        // A new adapter is created on each successful load and wraps the same
                        // dataList.
                        rvRiwayat.adapter = RiwayatAdapter(dataList)
                    }
                } catch (e: Exception) {
                    // Tells the attached adapter, if there is one, to redraw whatever rows
                    // dataList holds when the exception happened.
                    rvRiwayat.adapter?.notifyDataSetChanged()
                    Toast.makeText(this, "Error parsing data", Toast.LENGTH_SHORT).show()
                }
            },
            { Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show() }
        ) {
            override fun getParams(): Map<String, String> {
                // A null NIP is sent as an empty string, so the map always has three non-null
                // values.
                return mapOf("nip" to (nip ?: ""), "start_date" to start, "end_date" to end)
            }
        }
        AppRequestQueue.addLatest(this, request)
    }

    // --- ADAPTER ---
    inner class RiwayatAdapter(private val list: ArrayList<JurnalModel>) :
        RecyclerView.Adapter<RiwayatAdapter.RiwayatViewHolder>() {

        /**
         * The views are looked up once per holder, and onBindViewHolder reuses them each time it
         * binds a new row.
         */
        inner class RiwayatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvTanggal: TextView = itemView.findViewById(R.id.tvTanggalItem)
            val tvMapel: TextView = itemView.findViewById(R.id.tvMapelItem)
            val tvMateri: TextView = itemView.findViewById(R.id.tvMateriItem)
            val tvStatus: TextView = itemView.findViewById(R.id.tvStatusItem)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RiwayatViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_riwayat_jurnal, parent, false)
            return RiwayatViewHolder(view)
        }

        override fun onBindViewHolder(holder: RiwayatViewHolder, position: Int) {
            val item = list[position]
            // Joins the date, the lesson period and the class into one bold header line.
            holder.tvTanggal.text = "${item.tgl} | ${item.jam} | ${item.kls}"
            holder.tvTanggal.setTypeface(null, Typeface.BOLD)
            
            holder.tvMapel.text = item.mapel
            holder.tvMateri.text = "Materi: ${item.materi}"
            holder.tvStatus.text = "Status: ${item.status}"
            
            // Warna Status
            val color = item.color
            // Only the exact strings GREEN and RED get their own colours; any other value,
            // including an empty one, falls back to grey.
            when (color) {
                "GREEN" -> holder.tvStatus.setTextColor(Color.parseColor("#10B981"))
                "RED" -> holder.tvStatus.setTextColor(Color.parseColor("#D32F2F"))
                else -> holder.tvStatus.setTextColor(Color.parseColor("#757575"))
            }
        }

        override fun getItemCount() = list.size
    }

    // Model Data
    data class JurnalModel(val tgl: String, val jam: String, val mapel: String, val kls: String, val materi: String, val status: String, val color: String)
    /**
     * start and end stay in yyyy-MM-dd form because both the API and the PDF URL use them as they
     * are, while label is only for display.
     */
    data class WeekFilter(val label: String, val start: String, val end: String)
}
