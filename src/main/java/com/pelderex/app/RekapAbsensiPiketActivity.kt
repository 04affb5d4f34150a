/*
 * Shows a daily attendance recap for duty staff, backed by one POST endpoint that is called in two
 * modes: first to list classes, then to fetch per-student records and summary counts for a chosen
 * date and class. onCreate wires the views, sets selectedDate to today and calls loadKelas; a
 * successful class list installs the spinner listener, and spinner selection, date picking and
 * swipe-refresh all call loadRekap. loadRekap refills masterList and the eight count boxes, then
 * applyFilter copies the matching records into displayList, which is the same list instance the
 * RekapAdapter renders. Search keystrokes and box taps only re-run applyFilter on masterList and
 * send no request.
 */
package com.pelderex.app

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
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

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

/**
 * Keeps all screen state in fields, so a reload, a filter change and a search all read the same
 * selectedDate, selectedKelasID, currentFilterMode and currentSearchText.
 */
class RekapAbsensiPiketActivity : AppCompatActivity() {

    // UI Components
    private lateinit var btnPilihTanggal: LinearLayout
    private lateinit var tvTanggal: TextView
    private lateinit var spFilterKelas: Spinner
    private lateinit var rvRekap: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var etSearch: EditText
    private lateinit var tvFilterStatus: TextView

    // Boxes
    private lateinit var boxHadir: View
    private lateinit var boxBelumMasuk: View
    private lateinit var boxBelumPulang: View
    private lateinit var boxTerlambat: View
    private lateinit var boxPulangCepat: View
    private lateinit var boxSakit: View
    private lateinit var boxIzin: View
    private lateinit var boxAlpa: View

    // Data Logic
    private val masterList = ArrayList<RekapSiswaModel>()
    /**
     * Handed once to RekapAdapter, so it must be changed in place with clear and add; assigning a
     * new list would leave the adapter showing the old one.
     */
    private val displayList = ArrayList<RekapSiswaModel>()

    /**
     * Parallel to listKelasNama: spinner position i selects listKelasID[i], and index 0 holds an
     * empty ID for the "Semua Kelas" entry.
     */
    private val listKelasID = ArrayList<String>()
    private val listKelasNama = ArrayList<String>()

    /**
     * Server-format date (yyyy-MM-dd), set in setupDateAndListeners before any request can read
     * it.
     */
    private var selectedDate = ""
    private var selectedKelasID = ""
    /**
     * Either "ALL" or one of the eight codes set in setBoxData; it starts at "ALL", so every
     * loaded record shows until a box is tapped.
     */
    private var currentFilterMode = "ALL"
    /**
     * Stored lowercased so that applyFilter, which lowercases names too, matches regardless of
     * case.
     */
    private var currentSearchText = ""

    // API URL
    private val URL_API = "https://school.example/api/guru/api_piket_rekap.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_rekap_absensi_piket)

        // Status bar
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The colour only takes effect because the system-bar background flag is added on the line
        // above.
        window.statusBarColor = Color.parseColor("#D81B60")

        // initViews must run first because the later calls write to the lateinit TextViews and
        // Spinner it assigns.
        initViews()
        setupDateAndListeners()
        loadKelas()
    }

    private fun initViews() {
        tvTanggal = findViewById(R.id.tvTanggalFilter)
        btnPilihTanggal = findViewById(R.id.btnPilihTanggal)
        spFilterKelas = findViewById(R.id.spFilterKelas)
        etSearch = findViewById(R.id.etSearchNama)
        rvRekap = findViewById(R.id.rvRekap)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        tvFilterStatus = findViewById(R.id.tvFilterStatus)

        rvRekap.layoutManager = LinearLayoutManager(this)

        boxHadir = findViewById(R.id.boxHadir)
        boxBelumMasuk = findViewById(R.id.boxBelumMasuk)
        boxTerlambat = findViewById(R.id.boxTerlambat)
        boxIzin = findViewById(R.id.boxIzin)
        boxSakit = findViewById(R.id.boxSakit)
        boxPulangCepat = findViewById(R.id.boxPulangCepat)
        boxAlpa = findViewById(R.id.boxAlpa)
        boxBelumPulang = findViewById(R.id.boxBelumPulang)

        // The label is both the caption and the key that the click handler in setBoxData maps to a
        // filter code, so renaming a caption here also needs the same change in that mapping.
        setBoxData(boxHadir, "Hadir", "0", "#2E7D32")
        setBoxData(boxBelumMasuk, "Belum Masuk", "0", "#757575")
        setBoxData(boxTerlambat, "Terlambat", "0", "#F57C00")
        setBoxData(boxIzin, "Izin", "0", "#1976D2")
        setBoxData(boxSakit, "Sakit", "0", "#00897B")
        setBoxData(boxPulangCepat, "Pulang Cepat", "0", "#7B1FA2")
        setBoxData(boxAlpa, "Alpa", "0", "#C62828")
        setBoxData(boxBelumPulang, "Belum Pulang", "0", "#0288D1")

        // Refreshing reloads using the current selectedDate and selectedKelasID.
        swipeRefresh.setOnRefreshListener { loadRekap() }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke re-filters masterList locally; no request is sent.
                currentSearchText = s.toString().lowercase()
                applyFilter()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Sets the caption and the coloured count, then attaches a click handler that highlights this
     * card and switches the list filter; the cast requires every box view to be a CardView.
     */
    private fun setBoxData(view: View, label: String, count: String, colorHex: String) {
        val tvCount = view.findViewById<TextView>(R.id.tvCountBox)
        val tvLabel = view.findViewById<TextView>(R.id.tvLabelBox)
        val card = view as CardView

        tvCount.text = count
        tvCount.setTextColor(Color.parseColor(colorHex))
        tvLabel.text = label

        view.setOnClickListener {
            // All eight cards are reset to white first, so only the tapped card stays grey.
            resetBoxColors()
            card.setCardBackgroundColor(Color.parseColor("#E0E0E0"))

            // For example, tapping the "Pulang Cepat" box sets PULANG_CEPAT, and applyFilter then
            // keeps only records whose status is exactly "Pulang Cepat".
            currentFilterMode = when (label) {
                "Belum Masuk" -> "BELUM_MASUK"
                "Terlambat" -> "TERLAMBAT"
                "Izin" -> "IZIN"
                "Sakit" -> "SAKIT"
                "Belum Pulang" -> "BELUM_PULANG"
                "Pulang Cepat" -> "PULANG_CEPAT"
                "Alpa" -> "ALPA"
                "Hadir" -> "HADIR"
                else -> "ALL"
            }
            applyFilter()
        }
    }

    private fun resetBoxColors() {
        val boxes = listOf(boxHadir, boxBelumMasuk, boxBelumPulang, boxTerlambat, boxPulangCepat, boxSakit, boxIzin, boxAlpa)
        boxes.forEach { (it as CardView).setCardBackgroundColor(Color.WHITE) }
    }

    private fun setupDateAndListeners() {
        val calendar = Calendar.getInstance()
        // Month names for display use the Indonesian locale; the server string uses a separate
        // numeric pattern.
        val sdfDisplay = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))
        val sdfServer = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        tvTanggal.text = sdfDisplay.format(calendar.time)
        selectedDate = sdfServer.format(calendar.time)

        // The dialog always opens on the date captured in calendar at setup, because calendar is
        // never updated after a pick.
        btnPilihTanggal.setOnClickListener {
            val datePicker = DatePickerDialog(this, { _, year, month, day ->
                val newCal = Calendar.getInstance()
                // DatePickerDialog gives a zero-based month like Calendar, so the values pass
                // straight into set.
                newCal.set(year, month, day)
                tvTanggal.text = sdfDisplay.format(newCal.time)
                selectedDate = sdfServer.format(newCal.time)
                loadRekap()
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            datePicker.show()
        }
    }

    // --- HELPER SPINNER TEXT HITAM ---
    private fun getCustomAdapter(list: List<String>): ArrayAdapter<String> {
        // Forces black text in both the closed spinner view and the dropdown rows; the dropdown
        // padding is 30 pixels on every side.
        return object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getView(position, convertView, parent) as TextView
                v.setTextColor(Color.BLACK)
                v.textSize = 14f
                return v
            }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getDropDownView(position, convertView, parent) as TextView
                v.setTextColor(Color.BLACK)
                v.setBackgroundColor(Color.WHITE)
                v.setPadding(30, 30, 30, 30)
                return v
            }
        }
    }

    /**
     * Only the success path fills the lists and installs the selection listener; the error
     * listener is empty and parse errors are only printed, so after a failure the spinner stays
     * empty.
     */
    private fun loadKelas() {
        val request = object : StringRequest(Request.Method.POST, URL_API, Response.Listener { response ->
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    // The lists are never cleared, so a second call would append a duplicate
                    // "Semua Kelas" entry and duplicate classes.
                    listKelasID.add("")
                    listKelasNama.add("Semua Kelas")
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        listKelasID.add(obj.getString("kelas_id"))
                        listKelasNama.add(obj.getString("nama_kelas"))
                    }

                    // Setting the adapter leads the spinner to report its initial selection, which
                    // is what triggers the first loadRekap with the "Semua Kelas" ID.
                    spFilterKelas.adapter = getCustomAdapter(listKelasNama)

                    spFilterKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            // Valid because both lists were filled in the same order, with index 0
                            // as the all-classes entry.
                            selectedKelasID = listKelasID[position]
                            loadRekap()
                        }
                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }, Response.ErrorListener {}) {
            override fun getParams(): Map<String, String> {
                // Sent as form parameters in the POST body.
                return mapOf("mode" to "get_kelas")
            }
        }
        AppRequestQueue.get(this).add(request)
    }

    private fun loadRekap() {
        // Cleared again in both the success and the error listener.
        swipeRefresh.isRefreshing = true

        val request = object : StringRequest(Request.Method.POST, URL_API, Response.Listener { response ->
            swipeRefresh.isRefreshing = false
            try {
                // Logs the full raw response body on every load.
                Log.d("REKAP_DEBUG", "Response: $response")
                // A body starting with "<" is treated as a server error page; returning here
                // leaves masterList, the boxes and the list as they were.
                if (response.trim().startsWith("<")) {
                    Toast.makeText(this, "Error Server", Toast.LENGTH_SHORT).show()
                    return@Listener
                }

                val json = JSONObject(response)
                // Cleared before the data is read, so a response with no data empties the list.
                masterList.clear()

                val summary = json.optJSONObject("summary")
                // Without a summary object, every count is reset to "0" and stale numbers are not
                // kept.
                if (summary != null) updateSummaryBoxes(summary) else setBoxZero()

                val dataArr = json.optJSONArray("data")

                // The optString fallbacks matter to applyFilter: a missing jam_masuk becomes "-",
                // and a missing status becomes "Belum Absen", which counts as absent.
                if (dataArr != null && dataArr.length() > 0) {
                    for (i in 0 until dataArr.length()) {
                        val obj = dataArr.getJSONObject(i)
                        masterList.add(
                            RekapSiswaModel(
                                obj.optString("nama_lengkap", "Siswa"),
                                obj.optString("nama_kelas", "-"),
                                obj.optString("status", "Belum Absen"),
                                obj.optString("jam_masuk", "-"),
                                obj.optString("jam_pulang", "-"),
                                obj.optString("keterangan", "")
                            )
                        )
                    }
                } else {
                    // applyFilter still runs after this, so the empty result also clears the
                    // displayed list.
                    Toast.makeText(this, "Tidak ada data", Toast.LENGTH_SHORT).show()
                }
                applyFilter()

            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "Gagal data: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener {
            swipeRefresh.isRefreshing = false
            Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show()
        }) {
            override fun getParams(): Map<String, String> {
                // getParams is read when the request is sent, so it uses the date and class
                // selected at that moment.
                return mapOf(
                    "mode" to "get_rekap_harian",
                    "tanggal" to selectedDate,
                    "kelas_id" to selectedKelasID
                )
            }
        }
        AppRequestQueue.addLatest(this, request)
    }

    /**
     * Changes only the counts; labels, colours and click handlers set in initViews stay.
     */
    private fun setBoxZero() {
        val boxes = listOf(boxHadir, boxBelumMasuk, boxBelumPulang, boxTerlambat, boxPulangCepat, boxSakit, boxIzin, boxAlpa)
        boxes.forEach { it.findViewById<TextView>(R.id.tvCountBox).text = "0" }
    }

    /**
     * Counts are shown exactly as the server strings and are not derived from masterList, so they
     * ignore the active box filter and the name search.
     */
    private fun updateSummaryBoxes(sum: JSONObject) {
        boxHadir.findViewById<TextView>(R.id.tvCountBox).text = sum.optString("hadir", "0")
        boxBelumMasuk.findViewById<TextView>(R.id.tvCountBox).text = sum.optString("belum_scan_masuk", "0")
        boxBelumPulang.findViewById<TextView>(R.id.tvCountBox).text = sum.optString("belum_scan_pulang", "0")
        boxTerlambat.findViewById<TextView>(R.id.tvCountBox).text = sum.optString("terlambat", "0")
        boxPulangCepat.findViewById<TextView>(R.id.tvCountBox).text = sum.optString("pulang_cepat", "0")
        boxSakit.findViewById<TextView>(R.id.tvCountBox).text = sum.optString("sakit", "0")
        boxIzin.findViewById<TextView>(R.id.tvCountBox).text = sum.optString("izin", "0")
        boxAlpa.findViewById<TextView>(R.id.tvCountBox).text = sum.optString("alpa", "0")
    }

    // --- FILTER LOGIC ---
    private fun applyFilter() {
        // Cleared in place because the adapter holds this same list.
        displayList.clear()
        // For example, BELUM_PULANG is shown as "Status: BELUM PULANG".
        tvFilterStatus.text = "Status: ${currentFilterMode.replace("_", " ")}"

        // A record is shown only when it matches both the selected status filter and the name
        // search.
        for (item in masterList) {
            var isStatusMatch = false

            // The filters overlap. For example, status "Hadir" with jamMasuk "07:05" and jamPulang
            // "-" shows under both HADIR and BELUM_PULANG, a "Terlambat" record shows under
            // TERLAMBAT and HADIR, and ALPA uses the same statuses as BELUM_MASUK without checking
            // jamMasuk.
            when (currentFilterMode) {
                "ALL" -> isStatusMatch = true

                "BELUM_MASUK" ->
                    isStatusMatch = (item.jamMasuk == "-" && (item.status == "Belum Absen" || item.status == "Alpa"))

                "TERLAMBAT" ->
                    isStatusMatch = (item.status == "Terlambat")

                "IZIN" -> // Hanya yang statusnya Izin
                    isStatusMatch = (item.status == "Izin")

                "SAKIT" -> // Hanya yang statusnya Sakit
                    isStatusMatch = (item.status == "Sakit")

                "BELUM_PULANG" ->
                    isStatusMatch = (item.jamMasuk != "-" && item.jamPulang == "-" && item.status != "Sakit" && item.status != "Izin")

                "PULANG_CEPAT" ->
                    isStatusMatch = (item.status == "Pulang Cepat")

                "ALPA" -> // Tanpa Keterangan
                    isStatusMatch = (item.status == "Belum Absen" || item.status == "Alpa")

                "HADIR" ->
                    isStatusMatch = (item.status == "Hadir" || item.status == "Terlambat")
            }

            // An empty search matches every name.
            var isNameMatch = true
            if (currentSearchText.isNotEmpty()) {
                isNameMatch = item.nama.lowercase().contains(currentSearchText)
            }

            if (isStatusMatch && isNameMatch) {
                displayList.add(item)
            }
        }

        // The adapter is created on the first call; later calls only notify it, because it shares
        // displayList.
        if (rvRekap.adapter == null) rvRekap.adapter = RekapAdapter(displayList)
        else rvRekap.adapter?.notifyDataSetChanged()
    }

    /**
     * Every field is a string taken from the server; a time of "-" means that scan is missing, and
     * applyFilter relies on that value.
     */
    data class RekapSiswaModel(
        val nama: String,
        val kelas: String,
        val status: String,
        val jamMasuk: String,
        val jamPulang: String,
        val ket: String // Keterangan tambahan dari server
    )

    /**
     * Declared inner so that the row click can use the activity as the Toast context.
     */
    inner class RekapAdapter(private val list: ArrayList<RekapSiswaModel>) : RecyclerView.Adapter<RekapAdapter.Holder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_rekap_absen_piket, parent, false)
            return Holder(v)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = list[position]
            holder.tvNama.text = item.nama
            holder.tvKelas.text = item.kelas

            // Checked first because substring(0, 1) throws on an empty name.
            if (item.nama.isNotEmpty()) holder.tvInitial.text = item.nama.substring(0, 1)

            holder.tvJamMasuk.text = "M: ${item.jamMasuk}"
            holder.tvJamPulang.text = "P: ${item.jamPulang}"
            // Every branch below sets both the text colour and the background, so a recycled row
            // never keeps the previous row's colours.
            holder.tvStatus.text = item.status.uppercase()

            // --- LOGIKA WARNA ---
            when (item.status) {
                "Hadir" -> {
                    // Statuses not listed in these branches fall to the grey default.
                    holder.tvStatus.setTextColor(Color.parseColor("#2E7D32")) // Hijau
                    holder.tvStatus.setBackgroundColor(Color.parseColor("#E8F5E9"))
                }
                "Terlambat" -> {
                    holder.tvStatus.setTextColor(Color.parseColor("#E65100"))
                    holder.tvStatus.setBackgroundColor(Color.parseColor("#FFF3E0"))
                }
                "Pulang Cepat" -> {
                    holder.tvStatus.setTextColor(Color.parseColor("#4A148C")) // Ungu Tua
                    holder.tvStatus.setBackgroundColor(Color.parseColor("#F3E5F5"))
                }
                "Alpa", "Belum Absen" -> {
                    // Merah
                    holder.tvStatus.setTextColor(Color.parseColor("#C62828"))
                    holder.tvStatus.setBackgroundColor(Color.parseColor("#FFEBEE"))
                }
                "Izin" -> {
                    holder.tvStatus.setTextColor(Color.parseColor("#F9A825")) // Kuning
                    holder.tvStatus.setBackgroundColor(Color.parseColor("#FFFDE7"))
                }
                "Sakit" -> {
                    holder.tvStatus.setTextColor(Color.parseColor("#F9A825")) // Kuning
                    holder.tvStatus.setBackgroundColor(Color.parseColor("#FFFDE7"))
                }
                else -> {
                    holder.tvStatus.setTextColor(Color.GRAY)
                    holder.tvStatus.setBackgroundColor(Color.parseColor("#F5F5F5"))
                }
            }

            // Set again on each bind, so the click always reports the item currently bound to this
            // recycled row.
            holder.itemView.setOnClickListener {
                Toast.makeText(this@RekapAbsensiPiketActivity, "Siswa: ${item.nama}", Toast.LENGTH_SHORT).show()
            }
        }
        override fun getItemCount(): Int = list.size
        /**
         * Looks up the row's views once when the row is inflated, so binding does not repeat
         * findViewById.
         */
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvInitial: TextView = v.findViewById(R.id.tvInitial)
            val tvNama: TextView = v.findViewById(R.id.tvNama)
            val tvKelas: TextView = v.findViewById(R.id.tvKelas)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
            val tvJamMasuk: TextView = v.findViewById(R.id.tvJamMasuk)
            val tvJamPulang: TextView = v.findViewById(R.id.tvJamPulang)
        }
    }
}
