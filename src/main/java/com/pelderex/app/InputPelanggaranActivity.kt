/*
 * Runs a form for recording one entry against a student, fed by three POST calls to one endpoint
 * that differ only in their "mode" field. Class, student and category spinners are filled from
 * server responses, and their selection listeners chain further loads: a class choice reloads
 * students, and a category choice redraws the card list. The chosen student, item and class live
 * in plain string fields, where empty means nothing is chosen. simpanData reads those fields
 * together with the date, the note and a value kept in shared preferences, and posts them.
 */
package com.pelderex.app

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

class InputPelanggaranActivity : AppCompatActivity() {

    private lateinit var spinnerKelas: Spinner
    private lateinit var spinnerSiswa: Spinner
    private lateinit var spinnerKategori: Spinner
    private lateinit var layoutDaftarPoin: LinearLayout

    private lateinit var etKeterangan: EditText
    private lateinit var etTanggal: EditText
    private lateinit var etSearchPoin: EditText
    private lateinit var etSearchSiswa: EditText
    private lateinit var btnSimpan: Button
    private lateinit var tvSelectedPoin: TextView

    /**
     * Parallel lists: index i in listKelasId is the id for the name at index i in listKelasNama,
     * and both match spinner position i. After loadKelas, index 0 is "Semua Kelas" with an empty
     * id.
     */
    private val listKelasId = ArrayList<String>()
    private val listKelasNama = ArrayList<String>()

    /**
     * Parallel lists whose indexes match spinnerSiswa positions. They are empty while the spinner
     * shows its single not-found row, so no nisn can be taken from that row.
     */
    private val listSiswaId = ArrayList<String>()
    private val listSiswaNama = ArrayList<String>()

    private val listKategori = ArrayList<String>()
    /**
     * Keyed by the category names held in listKategori. If the response repeats a category name,
     * the spinner shows it twice but the map keeps only the last item list.
     */
    private var mapPelanggaran = HashMap<String, ArrayList<PelanggaranItem>>()

    /**
     * Selection state read by loadSiswa, renderListPelanggaran and simpanData. An empty
     * selectedKelasId means no class filter.
     */
    private var selectedKelasId = ""
    private var selectedNisn = ""
    private var selectedKategori = ""
    /**
     * selectedJenisId survives category switches and searches, so a chosen item stays chosen even
     * when its card is not on screen.
     */
    private var selectedJenisId = ""
    private var selectedJenisNama = ""

    private val URL_API = "https://school.example/api/guru/api_pelanggaran_siswa.php"

    /**
     * The handler is bound to the main looper so the delayed search can touch views.
     * searchRunnable holds the pending search so the next keystroke can cancel it.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null

    /**
     * The id is sent as jenis_id on submit, and nama is what is shown and matched by the search.
     */
    data class PelanggaranItem(val id: String, val nama: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // SEMBUNYIKAN ACTION BAR & SET STATUS BAR MERAH
        supportActionBar?.hide()
        setContentView(R.layout.activity_input_pelanggaran)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#D32F2F")

        /**
         * Views must be bound before listeners reference them. The loads start last, so listeners
         * are already attached when responses set adapters.
         */
        initViews()
        setupListeners()

        /**
         * The two requests are independent, and their responses may arrive in either order.
         */
        loadKelas()
        loadMasterPelanggaran()
    }

    // FUNGSI UNTUK MEMAKSA WARNA SPINNER HITAM & LATAR PUTIH (Anti-Putih/Hilang)
    private fun getCustomAdapter(list: List<String>): ArrayAdapter<String> {
        return object : ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_dropdown_item, list
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // The cast holds because simple_spinner_dropdown_item has a TextView as its root.
                val view = super.getView(position, convertView, parent) as TextView
                view.setTextColor(Color.BLACK)
                view.textSize = 14f
                return view
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent) as TextView
                view.setTextColor(Color.BLACK)
                view.setBackgroundColor(Color.WHITE) // Background Putih
                view.setPadding(30, 30, 30, 30) // Perlebar area sentuh
                return view
            }
        }
    }

    private fun initViews() {
        spinnerKelas = findViewById(R.id.spinnerKelas)
        spinnerSiswa = findViewById(R.id.spinnerSiswa)
        spinnerKategori = findViewById(R.id.spinnerKategori)
        layoutDaftarPoin = findViewById(R.id.layoutDaftarPoin)
        etKeterangan = findViewById(R.id.etKeterangan)
        etTanggal = findViewById(R.id.etTanggal)
        etSearchPoin = findViewById(R.id.etSearchPoin)
        etSearchSiswa = findViewById(R.id.etSearchSiswa)
        btnSimpan = findViewById(R.id.btnSimpan)
        tvSelectedPoin = findViewById(R.id.tvSelectedPoin)

        // Uses the same yyyy-MM-dd shape that the date picker writes, so the server always
        // receives one format.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        etTanggal.setText(sdf.format(Date()))
    }

    private fun setupListeners() {
        etTanggal.setOnClickListener {
            // The picker always opens on today's date, not on the date already in the field.
            val c = Calendar.getInstance()
            val dpd = DatePickerDialog(
                this,
                { _, year, month, day ->
                    val strDate = String.format("%04d-%02d-%02d", year, month + 1, day)
                    etTanggal.setText(strDate)
                },
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
            )
            dpd.show()
        }

        etSearchSiswa.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Debounce: each keystroke cancels the pending search and schedules a new one 500
                // ms later. Only text that is left unchanged for that long triggers loadSiswa.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                searchRunnable = Runnable {
                    val query = s.toString()
                    if (query.isNotEmpty()) {
                        // A non-empty query searches every class. Resetting to position 0 selects
                        // "Semua Kelas", and the class listener skips its own reload because the
                        // search text is not empty.
                        spinnerKelas.setSelection(0)
                        loadSiswa("", query)
                    } else {
                        // Clearing the search returns to the students of the class that was last
                        // chosen.
                        loadSiswa(selectedKelasId, "")
                    }
                }
                searchHandler.postDelayed(searchRunnable!!, 500)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        etSearchPoin.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filtering is local to mapPelanggaran, so it runs on every keystroke with no
                // delay.
                renderListPelanggaran(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Validasi jika array kosong untuk menghindari IndexOutOfBounds
        spinnerKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // While a student search is active, class changes neither update selectedKelasId
                // nor reload students. The isNotEmpty check stops indexing before loadKelas has
                // filled the list.
                if (listKelasId.isNotEmpty() && etSearchSiswa.text.toString().isEmpty()) {
                    selectedKelasId = listKelasId[position]
                    loadSiswa(selectedKelasId, "")
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        spinnerSiswa.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner position maps straight into listSiswaId. When the placeholder row is
                // shown, the list is empty and selectedNisn stays empty.
                if (listSiswaId.isNotEmpty()) selectedNisn = listSiswaId[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        spinnerKategori.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (listKategori.isNotEmpty()) {
                    selectedKategori = listKategori[position]
                    // With an item search active, results already cover all categories, so a
                    // category change does not redraw the list.
                    if (etSearchPoin.text.toString().isEmpty()) renderListPelanggaran("")
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        btnSimpan.setOnClickListener { simpanData() }
    }

    private fun renderListPelanggaran(query: String) {
        // The list is rebuilt from scratch on every call, including after each card click.
        layoutDaftarPoin.removeAllViews()

        val lowerQuery = query.lowercase(Locale.getDefault())
        val displayList = ArrayList<PelanggaranItem>()

        // An empty query shows only the current category. Otherwise every category is scanned for
        // names containing the query, so "Ter" becomes "ter" and matches any nama that contains it
        // in any case.
        if (lowerQuery.isEmpty()) {
            mapPelanggaran[selectedKategori]?.let { displayList.addAll(it) }
        } else {
            for (items in mapPelanggaran.values) {
                for (item in items) {
                    if (item.nama.lowercase().contains(lowerQuery)) displayList.add(item)
                }
            }
        }

        // Also shown before the master data arrives, when selectedKategori is still empty and has
        // no map entry.
        if (displayList.isEmpty()) {
            val tvKosong = TextView(this).apply {
                text = "Tidak ada pelanggaran ditemukan."
                setTextColor(Color.BLACK)
                setPadding(20, 20, 20, 20)
                gravity = Gravity.CENTER
            }
            layoutDaftarPoin.addView(tvKosong)
            return
        }

        for (item in displayList) {
            val cardItem = CardView(this).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 5, 0, 15) }
                radius = 10f
                cardElevation = 2f

                // Highlights the card that matches the current selection, so the highlight follows
                // the selection across redraws.
                if (selectedJenisId == item.id) {
                    setCardBackgroundColor(Color.parseColor("#FFEBEE"))
                } else {
                    setCardBackgroundColor(Color.WHITE)
                }
            }

            val container = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(30, 30, 30, 30)
                gravity = Gravity.CENTER_VERTICAL
            }

            val tvNama = TextView(this).apply {
                text = item.nama
                textSize = 14f
                setTextColor(Color.BLACK)
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }

            container.addView(tvNama)
            cardItem.addView(container)

            // A click toggles: clicking the chosen card clears the selection, and clicking any
            // other card replaces it. Only one item can be chosen at a time.
            cardItem.setOnClickListener {
                if (selectedJenisId == item.id) {
                    selectedJenisId = ""
                    selectedJenisNama = ""
                    tvSelectedPoin.text = "Belum ada pelanggaran dipilih"
                    tvSelectedPoin.setTextColor(Color.GRAY)
                    tvSelectedPoin.setBackgroundColor(Color.LTGRAY)
                } else {
                    selectedJenisId = item.id
                    selectedJenisNama = item.nama
                    tvSelectedPoin.text = "TERPILIH: ${item.nama}"
                    tvSelectedPoin.setBackgroundColor(Color.parseColor("#FFEBEE"))
                    tvSelectedPoin.setTextColor(Color.parseColor("#D32F2F"))
                }
                // Redraws with the same query the list was built from, so the filter stays as it
                // was while the highlight moves.
                renderListPelanggaran(query)
            }
            layoutDaftarPoin.addView(cardItem)
        }
    }

    private fun loadKelas() {
        val request = object : StringRequest(Request.Method.POST, URL_API, { response ->
            try {
                val json = JSONObject(response)
                // Lists are replaced only on a "success" status. On any other status, or if
                // parsing throws, the spinner keeps its previous contents.
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    listKelasNama.clear(); listKelasId.clear()
                    // The empty id at position 0 reaches loadSiswa as kelas_id "", which is the
                    // same value the all-classes search sends.
                    listKelasNama.add("Semua Kelas"); listKelasId.add("")

                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        listKelasNama.add(obj.getString("nama_kelas"))
                        listKelasId.add(obj.getString("kelas_id"))
                    }
                    // The first entry then becomes selected, and through the class listener this
                    // loads students with no class filter.
                    spinnerKelas.adapter = getCustomAdapter(listKelasNama)
                }
            } catch (e: Exception) { }
        }, {}) {
            override fun getParams() = mapOf("mode" to "get_kelas")
        }
        AppRequestQueue.get(this).add(request)
    }

    private fun loadSiswa(kelasId: String, search: String) {
        // kelasId and search are captured per call, for example ("", "ani") when searching or (id,
        // "") when browsing a class.
        val request = object : StringRequest(Request.Method.POST, URL_API, { response ->
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    // The old nisn may not be in the new list, so it is cleared. The new adapter's
                    // first selection then sets it again through the student listener.
                    listSiswaNama.clear(); listSiswaId.clear(); selectedNisn = ""
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        listSiswaNama.add(obj.getString("display_name"))
                        listSiswaId.add(obj.getString("nisn"))
                    }
                    spinnerSiswa.adapter = getCustomAdapter(listSiswaNama)
                } else {
                    // The placeholder row has no matching entry in listSiswaId, so simpanData
                    // refuses to submit until a real student is loaded and selected.
                    listSiswaNama.clear(); listSiswaId.clear(); selectedNisn = ""
                    spinnerSiswa.adapter = getCustomAdapter(listOf("Siswa tidak ditemukan"))
                }
            } catch (e: Exception) { }
        }, {}) {
            override fun getParams() = mapOf("mode" to "get_siswa", "kelas_id" to kelasId, "search" to search)
        }
        // Typing and class changes can fire loadSiswa many times in a row. These calls go through
        // AppRequestQueue.addLatest, unlike the single add used by the other loads.
        AppRequestQueue.addLatest(this, request)
    }

    private fun loadMasterPelanggaran() {
        val request = object : StringRequest(Request.Method.POST, URL_API, { response ->
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    // Categories keep the order of the response, and their item lists are looked
                    // up by name.
                    listKategori.clear(); mapPelanggaran.clear()

                    for (i in 0 until arr.length()) {
                        val catObj = arr.getJSONObject(i)
                        val catName = catObj.getString("kategori")
                        listKategori.add(catName)

                        val itemsArr = catObj.getJSONArray("items")
                        val childItems = ArrayList<PelanggaranItem>()
                        for (j in 0 until itemsArr.length()) {
                            val itemObj = itemsArr.getJSONObject(j)
                            childItems.add(PelanggaranItem(
                                itemObj.getString("id"),
                                itemObj.getString("nama")
                            ))
                        }
                        mapPelanggaran[catName] = childItems
                    }
                    // Selecting the first category through its listener renders that category's
                    // items.
                    spinnerKategori.adapter = getCustomAdapter(listKategori)
                }
            } catch (e: Exception) { }
        }, {}) {
            override fun getParams() = mapOf("mode" to "get_master_pelanggaran")
        }
        AppRequestQueue.get(this).add(request)
    }

    private fun simpanData() {
        // Both values use empty strings to mean "not chosen", as the resets in loadSiswa and the
        // card toggle set them.
        if (selectedNisn.isEmpty() || selectedJenisId.isEmpty()) {
            Toast.makeText(this, "Pilih siswa & jenis pelanggaran!", Toast.LENGTH_SHORT).show()
            return
        }
        val sharedPref = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        // Falls back to an empty string when no value is stored, and that value is sent as it is.
        val nipGuru = sharedPref.getString("NIP_USERNAME", "") ?: ""

        // The button stays disabled until either the response or the error listener runs, which
        // blocks repeat submits.
        btnSimpan.isEnabled = false
        btnSimpan.text = "MENYIMPAN..."

        val request = object : StringRequest(Request.Method.POST, URL_API, { response ->
            btnSimpan.isEnabled = true
            btnSimpan.text = "SIMPAN PELANGGARAN"
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    Toast.makeText(this, "Berhasil Disimpan!", Toast.LENGTH_LONG).show()
                    // Closing the screen on success leaves the form behind, so the same entry
                    // cannot be sent twice from it.
                    finish()
                } else {
                    // If the server's reply has no "message", getString throws and the catch below
                    // shows the format error instead.
                    Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this, "Error Server Format", Toast.LENGTH_SHORT).show()
            }
        }, {
            btnSimpan.isEnabled = true
            btnSimpan.text = "SIMPAN PELANGGARAN"
            Toast.makeText(this, "Koneksi Gagal", Toast.LENGTH_SHORT).show()
        }) {
            // Volley asks for these values when it builds the request body, so they reflect the
            // fields at that moment.
            override fun getParams() = mapOf(
                "mode" to "submit_pelanggaran",
                "nisn" to selectedNisn,
                "jenis_id" to selectedJenisId,
                "tanggal" to etTanggal.text.toString(),
                "keterangan" to etKeterangan.text.toString(),
                "nip" to nipGuru
            )
        }
        AppRequestQueue.get(this).add(request)
    }
}
