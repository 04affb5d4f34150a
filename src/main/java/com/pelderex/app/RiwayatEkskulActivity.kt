/*
 * Shows past sessions of one extracurricular group, fetched from a server, and lets the user
 * narrow them by month. onCreate reads the intent extras, binds the views and calls loadRiwayat.
 * loadRiwayat posts the group id, group name and current month filter, then parses the JSON reply
 * into listData and shows it through KegiatanEkskulAdapter. The month buttons are built from the
 * first successful reply. Each button keeps its month value in its tag, and a click restyles the
 * bar, updates selectedFilter and reloads. Tapping a row opens DetailRiwayatActivity with that
 * session's fields.
 */
package com.pelderex.app

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.StringRequest
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

class RiwayatEkskulActivity : AppCompatActivity() {

    private lateinit var rvRiwayat: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvHeader: TextView
    private lateinit var layoutFilter: LinearLayout

    private val URL_RIWAYAT = "https://school.example/api/guru/api_get_riwayat_ekskul.php"
    /**
     * The adapter keeps a reference to this same list, so clearing or refilling it changes what
     * any existing adapter shows once it is notified.
     */
    private val listData = ArrayList<KegiatanEkskulModel>()

    private var ekskulId = ""
    private var namaEkskul = ""
    private var namaKelompok = ""
    /**
     * An empty value stands for the "Semua" button. A month button stores its raw "yyyy-MM" string
     * here. The value is sent as filter_bulan on every request.
     */
    private var selectedFilter = ""
    /**
     * The button bar is built only on the first successful reply. Later reloads triggered by a
     * filter click keep the existing buttons and the styling the click applied.
     */
    private var isFilterGenerated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // HIDE ACTION BAR & WARNA STATUS BAR
        supportActionBar?.hide()
        setContentView(R.layout.activity_riwayat_ekskul)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); window.statusBarColor = Color.parseColor("#0D47A1")


        // Missing extras become empty strings and are posted to the server as they are.
        ekskulId = intent.getStringExtra("EKSKUL_ID") ?: ""
        namaEkskul = intent.getStringExtra("NAMA_EKSKUL") ?: ""
        namaKelompok = intent.getStringExtra("KELOMPOK") ?: ""

        rvRiwayat = findViewById(R.id.rvRiwayat)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvHeader = findViewById(R.id.tvHeaderRiwayat)
        layoutFilter = findViewById(R.id.layoutFilterContainer)

        tvHeader.text = "Riwayat: $namaEkskul"
        rvRiwayat.layoutManager = LinearLayoutManager(this)

        loadRiwayat()
    }

    private fun loadRiwayat() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        // The list is emptied before the request. Notifying the current adapter hides old rows
        // while loading; on the first load there is no adapter, so the call does nothing.
        listData.clear()
        rvRiwayat.adapter?.notifyDataSetChanged()

        val request = object : StringRequest(Method.POST, URL_RIWAYAT, { response ->
            progressBar.visibility = View.GONE
            try {
                val json = JSONObject(response)
                // A missing status key throws here and ends in the catch below, which shows "Error
                // format data".
                if (json.getString("status") == "success") {

                    // SETUP FILTER SEKALI SAJA
                    if (!isFilterGenerated) {
                        val monthsArray = json.optJSONArray("available_months")
                        setupDynamicFilter(monthsArray)
                        isFilterGenerated = true
                    }

                    val dataArray = json.getJSONArray("data")
                    // With no rows the list stays empty. Any adapter from an earlier load was
                    // already notified of the clear, so the list shows nothing.
                    if (dataArray.length() == 0) {
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = "Tidak ada data."
                    } else {
                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            // Each getString and getInt throws on a missing key, which aborts the
                            // loop into the catch. Only nama_kelompok falls back to an empty
                            // string, and the ninth argument is always the fixed text "Guru
                            // Pembina".
                            listData.add(KegiatanEkskulModel(
                                item.getString("kegiatan_id"), item.getString("tanggal"), item.getString("tanggal_fmt"),
                                item.getString("jam_mulai"), item.getString("jam_selesai"), item.getString("materi"),
                                item.getString("lokasi"), item.optString("nama_kelompok", ""), "Guru Pembina",
                                item.getInt("jum_hadir"), item.getInt("jum_sakit"), item.getInt("jum_izin"), item.getInt("jum_alpa")
                            ))
                        }
                        // A new adapter is attached on each non-empty reply, wrapping the same
                        // listData.
                        rvRiwayat.adapter = KegiatanEkskulAdapter(listData) { item ->
                            Toast.makeText(this, "Membuka detail sesi ${item.tanggalFmt}...", Toast.LENGTH_SHORT).show()
                            // The four count fields are passed as Int extras, next to the ids and
                            // texts the detail screen reads.
                            startActivity(android.content.Intent(this, DetailRiwayatActivity::class.java).putExtra("EKSKUL_ID", ekskulId)
                                .putExtra("KEGIATAN_ID", item.kegiatanId).putExtra("KELOMPOK", item.namaKelompok).putExtra("TANGGAL", item.tanggalFmt)
                                .putExtra("MATERI", item.materi).putExtra("H", item.jumHadir).putExtra("S", item.jumSakit)
                                .putExtra("I", item.jumIzin).putExtra("A", item.jumAlpa))
                        }
                    }
                } else {
                    // Any status other than "success" shows the server's message text instead of
                    // the list.
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = json.getString("message")
                }
            } catch (e: Exception) {
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Error format data"
            }
        }, { error ->
            progressBar.visibility = View.GONE
            // This runs for network failures and timeouts after the retry policy below is
            // exhausted.
            tvEmpty.text = "Gagal memuat data."
            tvEmpty.visibility = View.VISIBLE
        }) {
            // Volley reads these values when it builds the form-encoded POST body, so they reflect
            // the fields at send time.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "ekskul_id" to ekskulId,
                    "nama_kelompok" to namaKelompok,
                    "filter_bulan" to selectedFilter // KIRIM FILTER TERPILIH
                )
            }
        }
        // 10 s timeout and one retry. A backoff multiplier of 1 doubles the retry's timeout to 20 s,
        // so a failure reaches the error callback after about 30 s.
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        AppRequestQueue.addLatest(this, request)
    }

    // MEMBUAT TOMBOL FILTER SECARA OTOMATIS
    private fun setupDynamicFilter(monthsArray: JSONArray?) {
        // Clears the container so the bar is never appended twice.
        layoutFilter.removeAllViews()

        // Tombol "Semua"
        createFilterButton("Semua", "", selectedFilter == "")

        // Tombol Bulan berdasarkan Data Database
        if (monthsArray != null) {
            // Parsing uses Locale.US so the numeric "yyyy-MM" input is read the same on every
            // device. Output uses an Indonesian locale, so a value like "2023-11" is labelled with
            // the Indonesian month name and the year.
            val sdfInput = SimpleDateFormat("yyyy-MM", Locale.US)
            val sdfOutput = SimpleDateFormat("MMMM yyyy", Locale("id", "ID")) // Format Indo

            for (i in 0 until monthsArray.length()) {
                val monthStr = monthsArray.getString(i) // Format "yyyy-MM"
                var labelBtn = monthStr
                // If parsing fails, the button shows the raw string. Its tag still holds that raw
                // value, so filtering by it still works.
                try {
                    val date = sdfInput.parse(monthStr)
                    if (date != null) labelBtn = sdfOutput.format(date)
                } catch (e: Exception) {
                    // label tetap nilai mentah
                }
                createFilterButton(labelBtn, monthStr, selectedFilter == monthStr)
            }
        }
    }

    private fun createFilterButton(labelBtn: String, filterVal: String, isActive: Boolean) {
        val btn = TextView(this).apply {
            text = labelBtn
            textSize = 12f
            // Padding and margin are raw pixels, so the button size varies with screen density.
            setPadding(30, 15, 30, 15)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(0, 0, 15, 0)
            layoutParams = params
            tag = filterVal
            // On the first build selectedFilter is still empty, so only "Semua" starts active.
            updateButtonStyle(this, isActive)

            setOnClickListener {
                // Every child was created by createFilterButton, so the TextView cast holds. Only
                // the clicked button is styled active.
                for (i in 0 until layoutFilter.childCount) {
                    updateButtonStyle(layoutFilter.getChildAt(i) as TextView, layoutFilter.getChildAt(i) == this)
                }
                // selectedFilter must be set before loadRiwayat, because getParams reads it when
                // the request is sent.
                selectedFilter = tag as String
                loadRiwayat()
            }
        }
        layoutFilter.addView(btn)
    }

    private fun updateButtonStyle(tv: TextView, isActive: Boolean) {
        if (isActive) {
            tv.setBackgroundColor(Color.WHITE)
            tv.setTextColor(Color.parseColor("#0D47A1"))
            tv.setTypeface(null, Typeface.BOLD)
        } else {
            tv.setBackgroundColor(Color.parseColor("#1976D2"))
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.NORMAL)
        }
    }

    /**
     * The adapter does not copy the list. It shows whatever listData holds and relies on
     * notifications from the activity.
     */
    class KegiatanEkskulAdapter(private val list: ArrayList<KegiatanEkskulModel>, private val onClick: (KegiatanEkskulModel) -> Unit) :
        RecyclerView.Adapter<KegiatanEkskulAdapter.Holder>() {
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvTgl: TextView = v.findViewById(R.id.tvTanggal); val tvJam: TextView = v.findViewById(R.id.tvJam)
            val tvMat: TextView = v.findViewById(R.id.tvMateri); val tvKelompok: TextView = v.findViewById(R.id.tvKelompok)
            val tvPengajar: TextView = v.findViewById(R.id.tvPengajar); val h: TextView = v.findViewById(R.id.tvHadir)
            val s: TextView = v.findViewById(R.id.tvSakit); val i: TextView = v.findViewById(R.id.tvIzin)
            val a: TextView = v.findViewById(R.id.tvAlpa)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_kegiatan_ekskul, parent, false))
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = list[position]
            holder.tvTgl.text = item.tanggalFmt
            // Times are cut to their first five characters, so "07:30:00" becomes "07:30". Shorter
            // strings are shown unchanged.
            val jM = if (item.jamMulai.length >= 5) item.jamMulai.substring(0, 5) else item.jamMulai
            val jS = if (item.jamSelesai.length >= 5) item.jamSelesai.substring(0, 5) else item.jamSelesai
            holder.tvJam.text = "$jM - $jS"
            holder.tvMat.text = item.materi
            // "-", the literal text "null" and an empty name all show as Global. Any other value
            // is prefixed with "Kelompok: ".
            holder.tvKelompok.text = if (item.namaKelompok != "-" && item.namaKelompok != "null" && item.namaKelompok.isNotEmpty()) "Kelompok: ${item.namaKelompok}" else "Kelompok: Global"
            holder.tvPengajar.text = "Pembina / Pelatih"
            holder.h.text = "H: ${item.jumHadir}"; holder.s.text = "S: ${item.jumSakit}"; holder.i.text = "I: ${item.jumIzin}"; holder.a.text = "A: ${item.jumAlpa}"
            // The listener is rebound on every bind, so a recycled row always reports the item it
            // currently shows.
            holder.itemView.setOnClickListener { onClick(item) }
        }
        override fun getItemCount() = list.size
    }
}
