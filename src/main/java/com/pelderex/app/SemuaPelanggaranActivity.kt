/*
 * Lists students with their violation counts, reloading when the category spinner changes, when
 * typing pauses, or when the list is pulled to refresh. All three triggers meet in loadData, which
 * reads the keyword and category at call time and posts them. On success it rebuilds listData and
 * attaches a new adapter carrying the server's tahun_id. Typing is debounced through one Handler
 * and Runnable pair, and onDestroy cancels a pending search so it cannot fire after the screen is
 * gone. Every failure ends in tampilkanKosong, which hides the list and shows a message.
 */
package com.pelderex.app

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject

/**
 * Guru BK: every student with violations in the active school year, with counts per severity. Search by name or NISN
 * and filter by category; a row opens DetailPelanggaranSiswaActivity.
 */
class SemuaPelanggaranActivity : AppCompatActivity() {

    private val URL_API = "https://school.example/api/guru/api_semua_pelanggaran.php"

    /**
     * Reused across loads and cleared only when a success reply arrives, so an error keeps the old
     * rows in memory while the list view is hidden.
     */
    private val listData = ArrayList<PelanggaranModel>()

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var rvData: RecyclerView
    private lateinit var etCari: EditText
    private lateinit var spinnerKategori: Spinner
    private lateinit var tvEmpty: TextView
    private lateinit var tvTahunAjaran: TextView

    /**
     * A single Runnable instance lets removeCallbacks cancel the search queued by the previous
     * keystroke.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private val searchRunnable = Runnable { loadData() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_semua_pelanggaran)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#C0392B")

        swipeRefresh = findViewById(R.id.swipeRefreshPelanggaran)
        rvData = findViewById(R.id.rvPelanggaranSiswa)
        etCari = findViewById(R.id.etCariSiswa)
        spinnerKategori = findViewById(R.id.spinnerFilterKategori)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvTahunAjaran = findViewById(R.id.tvTahunAjaran)

        rvData.layoutManager = LinearLayoutManager(this)

        // The selected label itself is posted as kategori, so these strings are what the server
        // receives; "Semua" is index 0 and the default.
        val kategori = arrayOf("Semua", "Ringan", "Sedang", "Berat", "Luar Biasa")
        spinnerKategori.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, kategori)
        // The first selection (on layout) also makes the first load.
        spinnerKategori.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { loadData() }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Cari setelah berhenti mengetik 500 ms
        etCari.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke restarts the wait. Typing a, b and c 200 ms apart gives one load,
                // 500 ms after c.
                searchHandler.removeCallbacks(searchRunnable)
                searchHandler.postDelayed(searchRunnable, 500)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        swipeRefresh.setOnRefreshListener { loadData() }
    }

    override fun onDestroy() {
        searchHandler.removeCallbacks(searchRunnable)
        super.onDestroy()
    }

    private fun loadData() {
        // Set here as well because spinner and search loads start without a pull gesture.
        swipeRefresh.isRefreshing = true
        val keyword = etCari.text.toString().trim()
        // Falls back to "Semua" when the spinner reports no selection.
        val kategori = spinnerKategori.selectedItem?.toString() ?: "Semua"

        val request = object : StringRequest(Method.POST, URL_API,
            { response ->
                swipeRefresh.isRefreshing = false
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        listData.clear()
                        tvTahunAjaran.text = "Tahun Ajaran: ${json.optString("tahun_ajaran", "-")}"
                        val arr = json.getJSONArray("data")
                        for (i in 0 until arr.length()) {
                            // getString and getInt throw on a missing or non-numeric field, which
                            // sends the whole reply to the parse-error message rather than
                            // skipping one row.
                            val item = arr.getJSONObject(i)
                            listData.add(
                                PelanggaranModel(
                                    nisn = item.getString("nisn"),
                                    namaLengkap = item.getString("nama_lengkap"),
                                    ringan = item.getInt("ringan"),
                                    sedang = item.getInt("sedang"),
                                    berat = item.getInt("berat"),
                                    luarBiasa = item.getInt("luar_biasa")
                                )
                            )
                        }
                        // Each load builds a new adapter that carries the current year id;
                        // tahun_id defaults to "0" when absent.
                        rvData.adapter = PelanggaranAdapter(listData, json.optString("tahun_id", "0"))
                        if (listData.isEmpty()) {
                            // The empty message depends on the keyword: a search for "ani" with no
                            // hits shows Siswa "ani" tidak ditemukan.
                            tampilkanKosong(if (keyword.isNotEmpty()) "Siswa \"$keyword\" tidak ditemukan." else "Belum ada data pelanggaran siswa.")
                        } else {
                            rvData.visibility = View.VISIBLE
                            tvEmpty.visibility = View.GONE
                        }
                    } else {
                        tampilkanKosong(json.getString("message"))
                    }
                } catch (e: Exception) {
                    tampilkanKosong("Error parsing data: ${e.message}")
                }
            },
            {
                swipeRefresh.isRefreshing = false
                tampilkanKosong("Gagal memuat data. Periksa koneksi internet.")
            }
        ) {
            // Built from the keyword and kategori captured when loadData ran, so later typing does
            // not change a request that is already queued.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "get_semua_pelanggaran"
                params["keyword"] = keyword
                params["kategori"] = kategori
                return params
            }
        }
        // Only the newest search may fill the list.
        AppRequestQueue.addLatest(this, request)
    }

    /**
     * Every empty, error and failure state goes through here: the list is hidden and the message
     * is shown in its place.
     */
    private fun tampilkanKosong(pesan: String) {
        rvData.visibility = View.GONE
        tvEmpty.visibility = View.VISIBLE
        tvEmpty.text = pesan
    }
}
