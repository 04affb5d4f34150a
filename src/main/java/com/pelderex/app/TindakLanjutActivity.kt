/*
 * Lets a teacher record a follow-up action for a student: pick a class or search by name, pick a
 * student, choose one action card within a category, set the date and notes, then submit. Every
 * request goes to one endpoint with a different "mode" parameter. On start, classes and the action
 * catalogue load in parallel. Picking a class then loads students, and picking a category draws
 * the cards. Spinner listeners and card clicks write the selected* fields, which simpanData later
 * reads. Each spinner position indexes straight into its parallel id and name lists.
 */
package com.pelderex.app

import android.app.DatePickerDialog
import android.content.Context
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
import com.android.volley.toolbox.StringRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class TindakLanjutActivity : AppCompatActivity() {

    private lateinit var spinnerKelas: Spinner
    private lateinit var spinnerSiswa: Spinner
    private lateinit var spinnerKategori: Spinner
    private lateinit var layoutDaftarTindakan: LinearLayout
    private lateinit var etKeterangan: EditText
    private lateinit var etTanggal: EditText
    private lateinit var etSearchSiswa: EditText
    private lateinit var btnSimpan: Button
    private lateinit var tvSelectedTindakan: TextView

    private var searchRunnable: Runnable? = null
    /**
     * Parallel lists: index i in both is the same class and equals the spinner position; index 0
     * is "Semua Kelas" with an empty id, which the server request receives as an empty kelas_id.
     */
    private val listKelasId = ArrayList<String>()
    private val listKelasNama = ArrayList<String>()
    /**
     * Holds each student's nisn at the same index as its display name, so the spinner position
     * maps straight to the nisn.
     */
    private val listSiswaId = ArrayList<String>()
    private val listSiswaNama = ArrayList<String>()

    private val listKategori = ArrayList<String>()
    /**
     * Keyed by the category names stored in listKategori; renderListTindakan reads the entry for
     * selectedKategori.
     */
    private val mapTindakan = HashMap<String, ArrayList<TindakanItem>>()
    /**
     * An empty string means nothing is chosen; simpanData refuses to send while selectedNisn or
     * selectedTindakId is empty.
     */
    private var selectedKelasId = ""
    private var selectedNisn = ""
    private var selectedKategori = ""
    private var selectedTindakId = ""

    private val URL_API = "https://school.example/api/guru/api_tindak_lanjut.php"
    /**
     * Bound to the main looper so the debounced search runnable runs on the UI thread and may
     * touch the spinners.
     */
    private val searchHandler = Handler(Looper.getMainLooper())

    /**
     * id is what gets submitted as tindak_id; nama is only displayed on the card and the selection
     * label.
     */
    data class TindakanItem(val id: String, val nama: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_tindak_lanjut)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#8E44AD")

        // initViews must run first because the listeners and response callbacks use the lateinit
        // views; both loads are asynchronous, so their adapters arrive later.
        initViews()
        setupListeners()
        loadKelas()
        loadMasterTindakan()
    }

    /**
     * Same black text for the closed spinner and its rows; dropdown rows also get a white
     * background and 30 px padding.
     */
    private fun getCustomAdapter(list: List<String>): ArrayAdapter<String> {
        return object : ArrayAdapter<String>(
            this@TindakLanjutActivity, 
            android.R.layout.simple_spinner_dropdown_item, 
            list
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                view.setTextColor(Color.BLACK)
                view.textSize = 14f
                return view
            }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent) as TextView
                view.setTextColor(Color.BLACK)
                view.setBackgroundColor(Color.WHITE)
                view.setPadding(30, 30, 30, 30)
                return view
            }
        }
    }

    private fun initViews() {
        spinnerKelas = findViewById(R.id.spinnerKelas)
        spinnerSiswa = findViewById(R.id.spinnerSiswa)
        spinnerKategori = findViewById(R.id.spinnerKategori)
        layoutDaftarTindakan = findViewById(R.id.layoutDaftarTindakan)
        etKeterangan = findViewById(R.id.etKeterangan)
        etTanggal = findViewById(R.id.etTanggal)
        etSearchSiswa = findViewById(R.id.etSearchSiswa)
        btnSimpan = findViewById(R.id.btnSimpan)
        tvSelectedTindakan = findViewById(R.id.tvSelectedTindakan)

        // Defaults to today in yyyy-MM-dd, the same shape the date picker writes, and this text is
        // sent as tanggal.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        etTanggal.setText(sdf.format(Date()))
    }

    private fun setupListeners() {
        etTanggal.setOnClickListener {
            // The picker always opens on today, not on the date already in the field.
            val c = Calendar.getInstance()
            DatePickerDialog(this, { _, year, month, day ->
                val strDate = String.format("%04d-%02d-%02d", year, month + 1, day)
                etTanggal.setText(strDate)
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }

        etSearchSiswa.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Debounce: each keystroke cancels the pending runnable and posts a new one 500 ms
                // later, so only a pause in typing triggers a student request.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                searchRunnable = Runnable {
                    val query = s.toString()
                    if (query.length > 0) {
                        // A non-empty query searches every class: the class spinner is moved to
                        // "Semua Kelas" and an empty kelas_id is sent; the class listener skips
                        // its own load because the search box is not empty.
                        spinnerKelas.setSelection(0) 
                        loadSiswa("", query)
                    } else {
                        // Clearing the search reloads students for the stored class id.
                        loadSiswa(selectedKelasId, "")
                    }
                }
                searchHandler.postDelayed(searchRunnable!!, 500)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        spinnerKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Skips callbacks before the class list arrives and while a search is active, so a
                // class change cannot overwrite search results.
                if (listKelasId.isNotEmpty() && etSearchSiswa.text.toString().isEmpty()) {
                    selectedKelasId = listKelasId[position]
                    loadSiswa(selectedKelasId, "")
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        spinnerSiswa.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // In the "Siswa tidak ditemukan" case the spinner shows one row but listSiswaId is
                // empty, so this guard avoids indexing past the list and selectedNisn stays empty.
                if (listSiswaId.isNotEmpty()) {
                    selectedNisn = listSiswaId[position]
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        spinnerKategori.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Setting a new adapter selects position 0, so the first category's cards appear
                // as soon as the catalogue loads.
                if (listKategori.isNotEmpty()) {
                    selectedKategori = listKategori[position]
                    renderListTindakan()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        btnSimpan.setOnClickListener { simpanData() }
    }

    // Render kartu tindakan di dalam LinearLayout dengan tampilan Card
    private fun renderListTindakan() {
        // Rebuilds every card from scratch, both on category change and after each card click, so
        // each card's colour always matches selectedTindakId.
        layoutDaftarTindakan.removeAllViews()
        // A category missing from the map is treated like one with no items and shows the
        // placeholder text.
        val displayList = mapTindakan[selectedKategori] ?: ArrayList()

        if (displayList.isEmpty()) {
            val tvKosong = TextView(this).apply {
                text = "Tidak ada opsi tindakan untuk kategori ini."
                setTextColor(Color.BLACK)
                setPadding(20, 20, 20, 20)
                gravity = Gravity.CENTER
            }
            layoutDaftarTindakan.addView(tvKosong)
            return
        }

        for (item in displayList) {
            // Bikin CardView Mungil
            val cardItem = CardView(this).apply {
                val cardParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Margins are raw pixels, not dp.
                    setMargins(0, 5, 0, 15) // Jarak mungil antar card ke bawah
                }
                layoutParams = cardParams
                radius = 10f
                cardElevation = 2f

                // Kalau terpilih, warnanya berubah ungu muda
                if (selectedTindakId == item.id) {
                    setCardBackgroundColor(Color.parseColor("#F4ECF7"))
                } else {
                    setCardBackgroundColor(Color.WHITE)
                }
            }

            val container = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(30, 30, 30, 30)
                gravity = Gravity.CENTER_VERTICAL
            }

            // Teks nama tindakan
            val tvNama = TextView(this).apply {
                text = item.nama
                textSize = 14f
                setTextColor(Color.BLACK)
                // Zero width with weight 1 makes the name fill the row's remaining width.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            container.addView(tvNama)
            cardItem.addView(container)

            // Klik card = pilih ID tindakan + ubah background + tampilkan di atas
            cardItem.setOnClickListener {
                // Tapping the chosen card clears the selection, while tapping another card
                // replaces it, so at most one action id is held at a time.
                if (selectedTindakId == item.id) {
                    // Batal pilih (Uncheck)
                    selectedTindakId = ""
                    tvSelectedTindakan.text = "Belum ada tindakan dipilih"
                    tvSelectedTindakan.setTextColor(Color.GRAY)
                    tvSelectedTindakan.setBackgroundColor(Color.LTGRAY)
                } else {
                    // Pilih (Check)
                    selectedTindakId = item.id
                    tvSelectedTindakan.text = "TERPILIH: ${item.nama}"
                    tvSelectedTindakan.setBackgroundColor(Color.parseColor("#F4ECF7"))
                    tvSelectedTindakan.setTextColor(Color.parseColor("#8E44AD"))
                }
                // Render ulang list biar warna card-nya berubah
                renderListTindakan()
            }

            layoutDaftarTindakan.addView(cardItem)
        }
    }

    /**
     * Loads the class list with a leading "Semua Kelas" entry; a non-success status, parse error
     * or network error leaves the spinner unchanged without any message.
     */
    private fun loadKelas() {
        val request = object : StringRequest(Method.POST, URL_API,
            { response ->
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        val arr = json.getJSONArray("data")
                        // Cleared before refilling so a repeated load does not duplicate entries
                        // or shift the id and name indexes apart.
                        listKelasNama.clear(); listKelasId.clear()
                        listKelasNama.add("Semua Kelas"); listKelasId.add("")
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            listKelasNama.add(obj.getString("nama_kelas"))
                            listKelasId.add(obj.getString("kelas_id"))
                        }
                        spinnerKelas.adapter = getCustomAdapter(listKelasNama)
                    }
                } catch (e: Exception) {}
            }, {}) {
            override fun getParams(): Map<String, String> {
                return mapOf("mode" to "get_kelas")
            }
        }
        AppRequestQueue.get(this).add(request)
    }

    /**
     * kelasId may be empty (all classes) and search may be empty (no name filter); both are always
     * sent.
     */
    private fun loadSiswa(kelasId: String, search: String) {
        val request = object : StringRequest(Method.POST, URL_API, { response ->
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    // selectedNisn is reset before the refill; the new adapter's initial selection
                    // sets it again through the student listener when the list is not empty.
                    listSiswaNama.clear(); listSiswaId.clear(); selectedNisn = ""
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        listSiswaNama.add(obj.getString("display_name")) 
                        listSiswaId.add(obj.getString("nisn"))
                    }
                    spinnerSiswa.adapter = getCustomAdapter(listSiswaNama)
                } else {
                    // Non-success shows a single placeholder row backed by no ids, so no student
                    // can be selected from it.
                    listSiswaNama.clear(); listSiswaId.clear(); selectedNisn = ""
                    spinnerSiswa.adapter = getCustomAdapter(listOf("Siswa tidak ditemukan"))
                }
            } catch (e: Exception) {}
        }, {}) {
            override fun getParams(): Map<String, String> {
                return mapOf("mode" to "get_siswa", "kelas_id" to kelasId, "search" to search)
            }
        }
        AppRequestQueue.addLatest(this, request)
    }

    // Ambil daftar master tindakan per kategori dari server
    private fun loadMasterTindakan() {
        // Expects data as an array of objects, each with a kategori name and an items array of
        // id/nama pairs.
        val request = object : StringRequest(Method.POST, URL_API, { response ->
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    // Both structures are cleared together so the category names and map keys stay
                    // in step.
                    listKategori.clear(); mapTindakan.clear()

                    for (i in 0 until arr.length()) {
                        val catObj = arr.getJSONObject(i)
                        val catName = catObj.getString("kategori")
                        listKategori.add(catName)

                        val itemsArr = catObj.getJSONArray("items")
                        val childItems = ArrayList<TindakanItem>()
                        for (j in 0 until itemsArr.length()) {
                            val itemObj = itemsArr.getJSONObject(j)
                            childItems.add(TindakanItem(itemObj.getString("id"), itemObj.getString("nama")))
                        }
                        // If two categories share a name, the later items overwrite the map entry
                        // while listKategori keeps both names.
                        mapTindakan[catName] = childItems
                    }
                    spinnerKategori.adapter = getCustomAdapter(listKategori)
                }
            } catch (e: Exception) {}
        }, {}) {
            override fun getParams(): Map<String, String> {
                return mapOf("mode" to "get_master_tindakan")
            }
        }
        AppRequestQueue.get(this).add(request)
    }

    private fun simpanData() {
        // Both a student and an action are required; the date and notes may be sent empty.
        if (selectedNisn.isEmpty() || selectedTindakId.isEmpty()) {
            Toast.makeText(this, "Pilih siswa & bentuk tindakan!", Toast.LENGTH_SHORT).show()
            return
        }

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // The teacher id comes from the stored session and falls back to an empty string when
        // absent.
        val nipGuru = sharedPref.getString("NIP_USERNAME", "") ?: ""

        // Disabled while the request is in flight to stop duplicate submissions; both the success
        // and error callbacks enable it again.
        btnSimpan.isEnabled = false
        btnSimpan.text = "MENYIMPAN..."

        val request = object : StringRequest(Method.POST, URL_API, { response ->
            btnSimpan.isEnabled = true
            btnSimpan.text = "SIMPAN TINDAK LANJUT"
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    Toast.makeText(this, "Berhasil Disimpan!", Toast.LENGTH_LONG).show()
                    // On success the screen closes.
                    finish()
                } else {
                    // If the failure response has no message field, getString throws and the catch
                    // below shows the format error instead.
                    Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this, "Error Server Format", Toast.LENGTH_SHORT).show()
            }
        }, {
            btnSimpan.isEnabled = true
            btnSimpan.text = "SIMPAN TINDAK LANJUT"
            Toast.makeText(this, "Koneksi Gagal", Toast.LENGTH_SHORT).show()
        }) {
            override fun getParams(): Map<String, String> {
                // The values are read when Volley asks for the request body, so the date and notes
                // are taken at that moment.
                val params = HashMap<String, String>()
                params["mode"] = "submit_tindak_lanjut"
                params["nisn"] = selectedNisn
                params["tindak_id"] = selectedTindakId
                params["tanggal"] = etTanggal.text.toString()
                params["hasil_konseling"] = etKeterangan.text.toString()
                params["nip"] = nipGuru
                return params
            }
        }
        AppRequestQueue.get(this).add(request)
    }
}
