/*
 * Shows a teacher's teaching schedule filtered by day, fetched from a remote API and listed in a
 * RecyclerView. The spinner selection and onResume both call loadJadwal with the current filter.
 * loadJadwal posts the stored NIP and the filter, then parses the JSON reply into the shared
 * listJadwal. JadwalAdapter binds each JadwalModel to a row. The row's state field decides how the
 * action button looks and whether it is enabled, and the button opens InputJurnalActivity for that
 * schedule entry.
 */
package com.pelderex.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.text.Charsets

import org.json.JSONObject

/**
 * Owns the views, the filter state and the list that the adapter displays, so everything here must
 * run on the main thread, where Volley delivers its callbacks.
 */
class JadwalMengajarActivity : AppCompatActivity() {

    private lateinit var rvJadwal: RecyclerView
    private lateinit var tvEmptyState: TextView
    private lateinit var tvHariTanggal: TextView
    private lateinit var spinnerHari: Spinner

    /**
     * One list instance is kept for the activity's lifetime; each successful load clears and
     * refills it, and every JadwalAdapter created wraps this same reference.
     */
    private val listJadwal = ArrayList<JadwalModel>()
    private val URL_API = "https://school.example/api/guru/api_jadwal_mengajar.php"

    /**
     * Starts equal to filters[0], so the first load and the spinner's default position agree;
     * onResume reuses whatever was last picked.
     */
    private var selectedHari = "Hari Ini"

    /**
     * Each field is filled from the JSON key of the same meaning in loadJadwal. statusJurnal
     * drives the status line and state drives the button styling.
     */
    data class JadwalModel(
        val jadwalId: Int,
        val hari: String,
        val mapel: String,
        val kelas: String,
        val jam: String,
        val statusJurnal: String,
        val materi: String,
        val state: String,
        val btnText: String
    )

    /**
     * The views must be looked up before the spinner listener is attached, because that listener
     * triggers loadJadwal, which writes to them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_jadwal_mengajar)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        tvHariTanggal = findViewById(R.id.tvHariTanggal)
        tvEmptyState = findViewById(R.id.tvEmptyState)
        rvJadwal = findViewById(R.id.rvJadwal)
        spinnerHari = findViewById(R.id.spinnerHari)

        /**
         * The Indonesian locale gives Indonesian day and month names; the pattern yields full day
         * name, two-digit day, full month name and four-digit year.
         */
        val sdf = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID"))
        tvHariTanggal.text = sdf.format(Date())
        rvJadwal.layoutManager = LinearLayoutManager(this)

        // --- SETUP SPINNER ---
        val filters = arrayOf("Hari Ini", "Semua", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")

        // Adapter Custom agar Teks Hitam & Background Putih (Terbaca jelas)
        val adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, filters) {
            // Styles the collapsed spinner's own label; textSize is in sp and the padding in
            // pixels.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getView(position, convertView, parent) as TextView
                v.setTextColor(Color.BLACK)
                v.textSize = 14f
                v.setPadding(10, 10, 10, 10)
                return v
            }
            // Styles each row of the open dropdown list separately from the collapsed view above.
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getDropDownView(position, convertView, parent) as TextView
                v.setTextColor(Color.BLACK)
                v.setBackgroundColor(Color.WHITE)
                v.setPadding(20, 20, 20, 20)
                return v
            }
        }
        spinnerHari.adapter = adapter
        spinnerHari.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // position indexes the same filters array the adapter was built from, so the
                // chosen label is exactly what is sent as the hari parameter.
                selectedHari = filters[position]
                loadJadwal(selectedHari)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    /**
     * Runs again when returning from InputJurnalActivity, so the list is re-fetched and shows
     * updated journal states with the same filter.
     */
    override fun onResume() {
        super.onResume()
        loadJadwal(selectedHari)
    }

    /**
     * Each call queues a new POST request; the UI is only changed inside the callbacks, never
     * before the reply arrives.
     */
    private fun loadJadwal(hariFilter: String) {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // A missing NIP falls back to an empty string and is still sent; the server decides what
        // that returns.
        val nip = sharedPref.getString("NIP_USERNAME", "")

        val request = object : StringRequest(Request.Method.POST, URL_API,
            Response.Listener { response ->
                try {
                    // Malformed JSON or any missing key throws here or below and ends in the catch
                    // block's toast.
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        // The date header is recomputed on every successful reply, so it stays
                        // current if the screen stays open past midnight.
                        val sdf = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID"))
                        tvHariTanggal.text = sdf.format(Date())

                        // Clearing first makes each reply replace the previous result instead of
                        // appending to it.
                        listJadwal.clear()
                        val jsonArray = json.getJSONArray("data")
                        if (jsonArray.length() > 0) {
                            for (i in 0 until jsonArray.length()) {
                                val item = jsonArray.getJSONObject(i)
                                listJadwal.add(JadwalModel(
                                    item.getInt("jadwal_id"),
                                    item.getString("hari"),
                                    item.getString("mapel"),
                                    item.getString("kelas"),
                                    item.getString("jam"),
                                    item.getString("status_jurnal"),
                                    item.getString("materi"),
                                    item.getString("state"),
                                    item.getString("btn_text")
                                ))
                            }
                            tvEmptyState.visibility = View.GONE
                            rvJadwal.visibility = View.VISIBLE
                            // A fresh adapter is attached each time rather than notifying the old
                            // one; both wrap listJadwal.
                            rvJadwal.adapter = JadwalAdapter(this, listJadwal)
                        } else {
                            tvEmptyState.visibility = View.VISIBLE
                            rvJadwal.visibility = View.GONE
                            // In the empty case the server's message is optional; without it the
                            // fixed fallback text is shown.
                            val msg = if(json.has("message")) json.getString("message") else "Tidak ada jadwal untuk filter ini."
                            tvEmptyState.text = msg
                        }
                    } else {
                        // Here "message" is required; if it is absent, getString throws and the
                        // catch block shows the exception text instead.
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error: " + e.message, Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error ->
                if (error.networkResponse != null) {
                    val statusCode = error.networkResponse.statusCode
                    val data = error.networkResponse.data
                    // The body is decoded as UTF-8 only for the console log; the user sees just
                    // the status code.
                    val errorResponse = String(data, Charsets.UTF_8)
                    Toast.makeText(this, "Error $statusCode: Server menolak.", Toast.LENGTH_LONG).show()
                    println("DEBUG_VOLLEY_ERROR: HTTP $statusCode - $errorResponse")
                } else {
                    Toast.makeText(this, "Koneksi terputus/Timeout. Cek sinyal atau SSL.", Toast.LENGTH_LONG).show()
                }
            }
        ) {
            // Volley sends this map as the form-encoded body of the POST; hariFilter is the
            // spinner label as is, such as "Hari Ini" or "Senin".
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["nip"] = nip ?: ""
                params["hari"] = hariFilter
                return params
            }
        }
        // The request only runs once it is added to the queue returned by AppRequestQueue.get.
        AppRequestQueue.get(this).add(request)
    }

    inner class JadwalAdapter(
        private val context: Context,
        private val dataList: ArrayList<JadwalModel>
    ) : RecyclerView.Adapter<JadwalAdapter.Holder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(context).inflate(R.layout.item_jadwal_mengajar, parent, false))
        }

        /**
         * Rows are recycled, so each branch below sets both visibility and colours explicitly to
         * overwrite whatever the view showed for a previous item.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = dataList[position]

            holder.tvJam.text = item.jam
            holder.tvHari.text = item.hari.uppercase()
            holder.tvMapel.text = item.mapel
            holder.tvKelas.text = item.kelas
            holder.btnAksi.text = item.btnText

            // --- 1. LOGIKA STATUS ---
            if (item.statusJurnal == "Belum Absen") { // Status mapping dari API
                holder.imgStatus.setImageResource(android.R.drawable.presence_busy)
                holder.tvStatusText.text = "Belum Diisi"
                holder.tvStatusText.setTextColor(Color.parseColor("#C62828"))
                holder.tvKeterangan.visibility = View.GONE
            } else {
                holder.imgStatus.setImageResource(android.R.drawable.presence_online)
                holder.tvStatusText.text = "Status: " + item.statusJurnal
                holder.tvStatusText.setTextColor(Color.parseColor("#10B981"))
                holder.tvKeterangan.visibility = View.VISIBLE
                holder.tvKeterangan.text = "Materi: " + item.materi
            }

            // --- 2. LOGIKA TOMBOL BERDASARKAN STATE API ---
            when(item.state) {
                // Kasus: Sudah Ada Jurnal, Masih Bisa Edit
                "DONE_EDITABLE" -> {
                    // Edit case: enabled with a white background, so it stands apart from the
                    // green OPEN button.
                    holder.btnAksi.visibility = View.VISIBLE
                    holder.btnAksi.isEnabled = true
                    // Latar Putih, Teks Biru untuk Edit
                    holder.btnAksi.setBackgroundColor(Color.WHITE)
                    holder.btnAksi.setTextColor(Color.parseColor("#1a73e8"))
                }

                // Kasus: Belum Bisa Absen / Terkunci
                "LOCKED", "OTHER_DAY", "DONE_LOCKED" -> {
                    holder.btnAksi.visibility = View.VISIBLE
                    // Disabled buttons do not fire their click listener, so these states cannot
                    // open the journal screen.
                    holder.btnAksi.isEnabled = false
                    // Warna Abu-abu untuk Nonaktif
                    holder.btnAksi.setBackgroundColor(Color.parseColor("#E0E0E0"))
                    holder.btnAksi.setTextColor(Color.parseColor("#9E9E9E"))
                }

                // Kasus: Terlewat (Alpha)
                "MISSED" -> {
                    holder.btnAksi.visibility = View.VISIBLE
                    // Also disabled, but styled red so a missed session is distinguishable from a
                    // merely locked one.
                    holder.btnAksi.isEnabled = false
                    // Warna Merah Muda untuk Alpha
                    holder.btnAksi.setBackgroundColor(Color.parseColor("#FFCDD2"))
                    holder.btnAksi.setTextColor(Color.parseColor("#C62828"))
                }

                // Kasus: Terbuka
                "OPEN" -> {
                    holder.btnAksi.visibility = View.VISIBLE
                    // The only state besides DONE_EDITABLE in which the button stays clickable.
                    holder.btnAksi.isEnabled = true
                    // Warna Hijau Utama
                    holder.btnAksi.setBackgroundColor(Color.parseColor("#10B981"))
                    holder.btnAksi.setTextColor(Color.WHITE)
                }
            }

            // Aksi Klik -> Buka InputJurnalActivity
            holder.btnAksi.setOnClickListener {
                // The listener is set for every row; whether it can fire depends on the isEnabled
                // value set by the state branch above.
                val intent = Intent(context, InputJurnalActivity::class.java)
                // The id, subject and class are passed as extras so the journal screen knows which
                // schedule entry it belongs to.
                intent.putExtra("JADWAL_ID", item.jadwalId)
                intent.putExtra("MAPEL", item.mapel)
                intent.putExtra("KELAS", item.kelas)
                context.startActivity(intent)
            }
        }

        /**
         * The child views are looked up once per inflated row and reused on every bind.
         */
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val tvJam: TextView = view.findViewById(R.id.tvJam)
            val tvHari: TextView = view.findViewById(R.id.tvHariItem)
            val tvMapel: TextView = view.findViewById(R.id.tvMapel)
            val tvKelas: TextView = view.findViewById(R.id.tvKelas)
            val tvKeterangan: TextView = view.findViewById(R.id.tvKeterangan)
            val imgStatus: ImageView = view.findViewById(R.id.imgStatusJurnal)
            val tvStatusText: TextView = view.findViewById(R.id.tvStatusText)
            val btnAksi: Button = view.findViewById(R.id.btnAksi)
        }

        /**
         * Reads the shared list's current size, so the count follows each clear and refill.
         */
        override fun getItemCount(): Int = dataList.size
    }
}
