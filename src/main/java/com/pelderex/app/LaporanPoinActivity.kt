/*
 * Shows a report of student violation points in two modes: a daily list for one date and a
 * semester recap that can be filtered by class. onCreate binds the views, wires the listeners,
 * requests the class list for the spinner and then starts a daily load for today. Every load posts
 * currentMode, currentDate and selectedKelasId to one endpoint. The response fills the statistics
 * card, the top-violations card and the RecyclerView. The date picker and the spinner only change
 * those fields, so new data appears only after loadData runs again.
 */
package com.pelderex.app

import android.app.DatePickerDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity that holds all report state in its own fields and reads those fields whenever a request
 * is built or a response is shown.
 */
class LaporanPoinActivity : AppCompatActivity() {

    private lateinit var rgMode: RadioGroup
    private lateinit var layoutFilterTanggal: LinearLayout
    private lateinit var layoutFilterKelas: LinearLayout
    private lateinit var btnDate: TextView
    private lateinit var btnCari: Button
    private lateinit var btnCariSemester: Button
    private lateinit var rvData: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var headerTable: LinearLayout
    private lateinit var spinnerKelas: Spinner

    // Statistik View
    private lateinit var cardStatistikBase: CardView
    private lateinit var cardTopPelanggaran: CardView
    private lateinit var tvStatRingan: TextView
    private lateinit var tvStatSedang: TextView
    private lateinit var tvStatBerat: TextView
    private lateinit var tvStatLB: TextView
    private lateinit var tvTopPelanggaran: TextView

    /**
     * Either "harian" or "semester". It is sent as the mode parameter, and it is read again when
     * the response arrives to pick HarianAdapter or SemesterAdapter.
     */
    private var currentMode = "harian"
    /**
     * Date as yyyy-MM-dd, the same pattern in onCreate and in the date picker callback. It is sent
     * as tanggal in every mode.
     */
    private var currentDate = ""
    /**
     * Keeps the last picked date, so the picker reopens on that day instead of on today.
     */
    private val calendar = Calendar.getInstance()

    /**
     * Kept parallel with listKelasId: the name at index i belongs to the id at index i. Index 0 is
     * the "Semua Kelas" entry.
     */
    private val listKelasNama = ArrayList<String>()
    private val listKelasId = ArrayList<String>()
    /**
     * Starts empty, the same value as the "Semua Kelas" entry's id. Until the spinner reports a
     * selection, kelas_id is sent as that empty value.
     */
    private var selectedKelasId = ""

    /**
     * Order matters: views must exist before listeners are set, and currentDate must be filled
     * before loadData, because getParams reads the field when the request body is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_laporan_poin)

        window.statusBarColor = Color.parseColor("#00695C")

        // Every lateinit view field is assigned here. Any access before this call throws.
        initViews()
        setupListeners()

        // Ambil data kelas dari server
        loadDataKelas()

        // Atur tanggal hari ini
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        currentDate = sdf.format(calendar.time)
        btnDate.text = currentDate
        loadData()
    }

    private fun initViews() {
        rgMode = findViewById(R.id.rgMode)
        btnDate = findViewById(R.id.btnDate)
        btnCari = findViewById(R.id.btnCari)
        btnCariSemester = findViewById(R.id.btnCariSemester)
        rvData = findViewById(R.id.rvData)
        tvEmpty = findViewById(R.id.tvEmpty)
        headerTable = findViewById(R.id.headerTable)
        layoutFilterTanggal = findViewById(R.id.layoutFilterTanggal)
        layoutFilterKelas = findViewById(R.id.layoutFilterKelas)
        spinnerKelas = findViewById(R.id.spinnerKelas)

        cardStatistikBase = findViewById(R.id.cardStatistikBase)
        cardTopPelanggaran = findViewById(R.id.cardTopPelanggaran)
        tvStatRingan = findViewById(R.id.tvStatRingan)
        tvStatSedang = findViewById(R.id.tvStatSedang)
        tvStatBerat = findViewById(R.id.tvStatBerat)
        tvStatLB = findViewById(R.id.tvStatLB)
        tvTopPelanggaran = findViewById(R.id.tvTopPelanggaran)

        // Without a layout manager the RecyclerView draws no rows, even after an adapter is set.
        rvData.layoutManager = LinearLayoutManager(this)
    }

    private fun setupListeners() {
        // Any checked id other than rbHarian falls through to semester mode. The adapter is
        // cleared first so rows from the other mode's layout do not stay on screen.
        rgMode.setOnCheckedChangeListener { _, checkedId ->
            rvData.adapter = null // RESET LIST

            if (checkedId == R.id.rbHarian) {
                currentMode = "harian"
                layoutFilterTanggal.visibility = View.VISIBLE
                layoutFilterKelas.visibility = View.GONE
                btnCariSemester.visibility = View.GONE
                // The table header goes with the semester rows only, so it is hidden while daily
                // rows are shown.
                headerTable.visibility = View.GONE

                // Otomatis muat data harian begitu dipilih
                loadData()
            } else {
                currentMode = "semester"
                layoutFilterTanggal.visibility = View.GONE
                layoutFilterKelas.visibility = View.VISIBLE
                btnCariSemester.visibility = View.VISIBLE
                headerTable.visibility = View.VISIBLE

                hideStats()
                // Semester mode fetches nothing until btnCariSemester is pressed, and a daily load
                // still in flight is dropped.
                AppRequestQueue.get(this).cancelAll(this)
                tvEmpty.text = "Pilih kelas dan klik Tampilkan"
                tvEmpty.visibility = View.VISIBLE
            }
        }

        // Picking a date only updates currentDate and the button label. The list does not reload
        // until btnCari is pressed.
        btnDate.setOnClickListener {
            // DatePickerDialog gives a zero-based month, and Calendar.set takes a zero-based month
            // too, so the value is passed on unchanged.
            val dpd = DatePickerDialog(this, { _, year, month, day ->
                calendar.set(year, month, day)
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                currentDate = sdf.format(calendar.time)
                btnDate.text = currentDate
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            dpd.show()
        }

        // Both buttons run the same load. Which filters apply depends only on currentMode at the
        // time of the press.
        btnCari.setOnClickListener { loadData() }
        btnCariSemester.setOnClickListener { loadData() }

        // Pantau perubahan Spinner Kelas
        spinnerKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The bounds check keeps a stray position from indexing past listKelasId. The spinner
            // also reports position 0 ("Semua Kelas") when its adapter is first set.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (position < listKelasId.size) {
                    selectedKelasId = listKelasId[position]
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    /**
     * Called before each load and on entering semester mode, so numbers from a previous query are
     * never shown with new results.
     */
    private fun hideStats() {
        cardStatistikBase.visibility = View.GONE
        cardTopPelanggaran.visibility = View.GONE
    }

    // Ambil daftar kelas
    private fun loadDataKelas() {
        val url = "https://school.example/api/kepsek/api_laporan_poin.php"
        // Network errors go to an empty listener and parse errors are swallowed. In either case
        // the spinner keeps no adapter and selectedKelasId stays empty.
        val req = object : StringRequest(Request.Method.POST, url,
            { response ->
                try {
                    val json = JSONObject(response)
                    // When status is anything other than "success", the spinner and both lists are
                    // left as they were.
                    if (json.getString("status") == "success") {
                        val dataArray = json.getJSONArray("data")
                        // Both lists are cleared together so a repeated load cannot add duplicates
                        // or shift names away from their ids.
                        listKelasNama.clear()
                        listKelasId.clear()

                        // Opsi Default
                        listKelasNama.add("Semua Kelas")
                        listKelasId.add("")

                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            listKelasNama.add(item.getString("nama_kelas"))
                            listKelasId.add(item.getString("kelas_id")) // Menarik ID Asli
                        }

                        // The adapter wraps listKelasNama itself, so the spinner positions line up
                        // with listKelasId.
                        val adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listKelasNama) {
                            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                                val v = super.getView(position, convertView, parent) as TextView
                                v.setTextColor(Color.parseColor("#333333"))
                                v.textSize = 14f
                                return v
                            }
                            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                                val v = super.getDropDownView(position, convertView, parent) as TextView
                                v.setTextColor(Color.parseColor("#333333"))
                                // setPadding takes raw pixels, so the spacing of the dropdown rows
                                // changes with screen density.
                                v.setPadding(30, 30, 30, 30)
                                return v
                            }
                        }
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        spinnerKelas.adapter = adapter
                    }
                } catch (e: Exception) {}
            }, {}) {
            override fun getParams(): Map<String, String> {
                return mapOf("mode" to "get_kelas")
            }
        }
        AppRequestQueue.get(this).add(req)
    }

    /**
     * Resets the screen to a loading state, then requests the current filters. The response fills
     * stats, top list and rows, each only when its key is present.
     */
    private fun loadData() {
        tvEmpty.text = "Memuat data..."
        tvEmpty.visibility = View.VISIBLE
        rvData.visibility = View.GONE
        hideStats()

        // Same endpoint as loadDataKelas. The server tells the two calls apart by the mode
        // parameter.
        val url = "https://school.example/api/kepsek/api_laporan_poin.php"
        val req = object : StringRequest(Request.Method.POST, url,
            Response.Listener { res ->
                try {
                    val json = JSONObject(res)
                    if (json.getString("status") == "success") {

                        // 1. Tampilkan Statistik
                        if (json.has("stats")) {
                            val stats = json.getJSONObject("stats")
                            tvStatRingan.text = stats.getString("ringan")
                            tvStatSedang.text = stats.getString("sedang")
                            tvStatBerat.text = stats.getString("berat")
                            tvStatLB.text = stats.getString("lb")
                            cardStatistikBase.visibility = View.VISIBLE
                        }

                        // 2. Tampilkan Top Pelanggaran
                        if (json.has("top")) {
                            val topArr = json.getJSONArray("top")
                            // An empty "top" array leaves the card hidden, since hideStats already
                            // ran when the load started.
                            if (topArr.length() > 0) {
                                var topText = ""
                                // Builds one bullet line per violation. For two entries with
                                // counts 3 and 1, the text becomes "• A (3x)\n• B (1x)" once trim
                                // removes the last newline.
                                for (i in 0 until topArr.length()) {
                                    val t = topArr.getJSONObject(i)
                                    topText += "• ${t.getString("nama_pelanggaran")} (${t.getString("jumlah")}x)\n"
                                }
                                tvTopPelanggaran.text = topText.trim()
                                cardTopPelanggaran.visibility = View.VISIBLE
                            }
                        }

                        // 3. Tampilkan Daftar Tabel
                        if (json.has("data")) {
                            val arr = json.getJSONArray("data")
                            // An empty array shows the no-violations message instead of an empty
                            // list.
                            if (arr.length() > 0) {
                                tvEmpty.visibility = View.GONE
                                rvData.visibility = View.VISIBLE

                                // The mode is read when the response arrives, not when the request
                                // was sent.
                                if (currentMode == "harian") rvData.adapter = HarianAdapter(arr)
                                else rvData.adapter = SemesterAdapter(arr)
                            } else {
                                tvEmpty.text = "Tidak ada pelanggaran tercatat."
                                tvEmpty.visibility = View.VISIBLE
                                rvData.visibility = View.GONE
                            }
                        }
                    }
                } catch (e: Exception) {
                    // tvEmpty is already visible from the loading state, so changing its text is
                    // enough to show the error.
                    e.printStackTrace()
                    tvEmpty.text = "Error format data"
                }
            }, Response.ErrorListener {
            tvEmpty.text = "Gagal Koneksi ke Server"
        }) {
            override fun getParams(): Map<String, String> {
                // Volley calls this when it builds the POST body, so all three values come from
                // the fields at that moment. tanggal and kelas_id are sent in both modes.
                return mapOf("mode" to currentMode, "tanggal" to currentDate, "kelas_id" to selectedKelasId)
            }
        }
        AppRequestQueue.addLatest(this, req)
    }

    /**
     * Binds rows straight from the response array by index. The item count is the array length, so
     * nothing is copied or filtered.
     */
    inner class HarianAdapter(val data: JSONArray) : RecyclerView.Adapter<HarianAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama = v.findViewById<TextView>(R.id.tvNama)
            val tvKet = v.findViewById<TextView>(R.id.tvKelasJenis)
            val tvPoin = v.findViewById<TextView>(R.id.tvPoin)
        }
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_laporan_poin, p, false))
        override fun getItemCount() = data.length()
        override fun onBindViewHolder(h: VH, i: Int) {
            val item = data.getJSONObject(i)
            h.tvNama.text = item.getString("nama_lengkap")
            // A missing nama_kelas key falls back to "Tanpa Kelas". A missing nama_lengkap, jenis
            // or tingkat throws from getString.
            val kelas = item.optString("nama_kelas", "Tanpa Kelas")
            h.tvKet.text = "$kelas • ${item.getString("jenis")}"
            // The level text is both shown and used to choose the badge colour. The match is exact
            // and case-sensitive, and any other value gets gray.
            val poin = item.getString("tingkat")
            h.tvPoin.text = poin

            // A new drawable is made on every bind, so recycled rows never share one background's
            // colour.
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.RECTANGLE
            shape.cornerRadius = 10f
            when (poin) {
                "Ringan" -> shape.setColor(Color.parseColor("#388E3C"))
                "Sedang" -> shape.setColor(Color.parseColor("#F57C00"))
                "Berat" -> shape.setColor(Color.parseColor("#D32F2F"))
                "Luar Biasa" -> shape.setColor(Color.parseColor("#B71C1C"))
                else -> shape.setColor(Color.GRAY)
            }
            h.tvPoin.background = shape
        }
    }

    /**
     * One row per student with a count for each violation level. Every total is shown as the raw
     * string from the response.
     */
    inner class SemesterAdapter(val data: JSONArray) : RecyclerView.Adapter<SemesterAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama = v.findViewById<TextView>(R.id.tvNama)
            val tvKelas = v.findViewById<TextView>(R.id.tvKelas)
            val tvRingan = v.findViewById<TextView>(R.id.tvRingan)
            val tvSedang = v.findViewById<TextView>(R.id.tvSedang)
            val tvBerat = v.findViewById<TextView>(R.id.tvBerat)
            val tvLB = v.findViewById<TextView>(R.id.tvLB)
        }
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_rekap_poin, p, false))
        override fun getItemCount() = data.length()
        override fun onBindViewHolder(h: VH, i: Int) {
            val item = data.getJSONObject(i)
            h.tvNama.text = item.getString("nama_lengkap")
            // Uses "-" when the class name is absent. The four totals must be present or getString
            // throws.
            h.tvKelas.text = item.optString("nama_kelas", "-")
            h.tvRingan.text = item.getString("total_ringan")
            h.tvSedang.text = item.getString("total_sedang")
            h.tvBerat.text = item.getString("total_berat")
            h.tvLB.text = item.getString("total_lb")
        }
    }
}
