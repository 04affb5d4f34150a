/*
 * Shows violation statistics fetched from a server for a chosen time filter: four category totals
 * and a ranked list. Picking a spinner entry or swiping to refresh calls loadStatistik, which
 * reads the filter on the main thread and runs an HTTP POST on a single background worker. The
 * response text is posted back to the main thread for parseJson, which fills the totals and
 * installs a fresh TopAdapter. Failures go through tampilkanError. The refresh indicator is
 * switched on before each request and off by parseJson or tampilkanError.
 */
package com.pelderex.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

class StatistikPelanggaranActivity : AppCompatActivity() {

    // API UTAMA
    private val apiUrl = "https://school.example/api/guru/api_statistik_pelanggaran.php"

    /**
     * These views are assigned in onCreate, and both loadStatistik and parseJson read them, so
     * neither may run before onCreate finishes.
     */
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var spinnerFilter: Spinner
    private lateinit var tvStatRingan: TextView
    private lateinit var tvStatSedang: TextView
    private lateinit var tvStatBerat: TextView
    private lateinit var tvStatLuarBiasa: TextView
    private lateinit var rvTopPelanggaran: RecyclerView
    private lateinit var tvEmpty: TextView

    // One worker for the screen: loads run in the order they were asked for, so the newest
    // filter's answer lands last.
    private val executor = Executors.newSingleThreadExecutor()

    // Model Data Class
    data class TopPelanggaranModel(
        val rank: Int,
        val nama: String,
        val kategori: String,
        val totalKasus: Int
    )

    /**
     * No load is started here directly; loads come only from the spinner listener and the swipe
     * gesture wired below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_statistik_pelanggaran)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The status bar colour only takes effect because the flag set above makes the window draw
        // the system bar background.
        window.statusBarColor = Color.parseColor("#1E40AF")

        swipeRefresh = findViewById(R.id.swipeRefresh)
        spinnerFilter = findViewById(R.id.spinnerFilterWaktu)
        tvStatRingan = findViewById(R.id.tvStatRingan)
        tvStatSedang = findViewById(R.id.tvStatSedang)
        tvStatBerat = findViewById(R.id.tvStatBerat)
        tvStatLuarBiasa = findViewById(R.id.tvStatLuarBiasa)
        rvTopPelanggaran = findViewById(R.id.rvTopPelanggaran)
        tvEmpty = findViewById(R.id.tvEmpty)

        rvTopPelanggaran.layoutManager = LinearLayoutManager(this)

        // Opsi Filter
        val filterArray = arrayOf("Semua", "Hari Ini", "Minggu Ini", "Bulan Ini")
        // The displayed labels are sent unchanged as the request's filter value, so renaming one
        // changes what the server receives.
        val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, filterArray)
        spinnerFilter.adapter = spinnerAdapter

        spinnerFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                loadStatistik()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        swipeRefresh.setOnRefreshListener { loadStatistik() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shutdown refuses new loads but lets an already queued request run to completion.
        executor.shutdown()
    }

    private fun loadStatistik() {
        // Set here as well as by the swipe gesture, so spinner-triggered loads also show the
        // indicator.
        swipeRefresh.isRefreshing = true
        // Read on the main thread and captured as a string, so the worker thread never touches the
        // Spinner.
        val filterDipilih = spinnerFilter.selectedItem.toString()

        executor.execute {
            try {
                val url = URL(apiUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true

                // Kirim sinyal 'get_statistik' dan 'filter'
                val params = "mode=get_statistik&filter=${filterDipilih}"
                // Writing the body opens the connection and sends it, for example
                // "mode=get_statistik&filter=Semua"; reading responseCode then waits for the
                // reply.
                conn.outputStream.write(params.toByteArray())

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    // parseJson changes views, so it is posted to the main looper rather than
                    // called from the worker.
                    Handler(Looper.getMainLooper()).post { parseJson(responseText) }
                } else {
                    // Any status other than 200 is reported with its code, for example "Server
                    // Error: 500".
                    tampilkanError("Server Error: ${conn.responseCode}")
                }
                conn.disconnect()
            } catch (e: Exception) {
                // Unreachable hosts, timeouts and stream errors all end up as this one message.
                tampilkanError("Koneksi gagal / Server mati")
            }
        }
    }

    private fun parseJson(jsonStr: String) {
        // Cleared before parsing, so the indicator also stops on a non-success status or a
        // malformed body.
        swipeRefresh.isRefreshing = false
        try {
            val json = JSONObject(jsonStr)
            if (json.getString("status") == "success") {
                val data = json.getJSONObject("data")

                // 1. Update Angka Ringkasan
                val summary = data.getJSONObject("summary")
                // getString also accepts numeric JSON values and turns them into text, so a
                // summary value of 3 shows as "3".
                tvStatRingan.text = summary.getString("ringan")
                tvStatSedang.text = summary.getString("sedang")
                tvStatBerat.text = summary.getString("berat")
                tvStatLuarBiasa.text = summary.getString("luar_biasa")

                // 2. Update List Top Pelanggaran
                val topArr = data.getJSONArray("top_pelanggaran")
                val listTop = ArrayList<TopPelanggaranModel>()

                // The rank comes from the array position and not from the server, so three items
                // get ranks 1, 2 and 3 in the order they arrive.
                for (i in 0 until topArr.length()) {
                    val item = topArr.getJSONObject(i)
                    listTop.add(
                        TopPelanggaranModel(
                            rank = i + 1, // Urutan otomatis 1, 2, 3...
                            nama = item.getString("nama_pelanggaran"),
                            kategori = item.getString("kategori"),
                            totalKasus = item.getInt("total_kasus")
                        )
                    )
                }

                // A new adapter is installed on each load, so the previous list is replaced
                // entirely rather than merged.
                rvTopPelanggaran.adapter = TopAdapter(listTop)

                if (listTop.isEmpty()) {
                    rvTopPelanggaran.visibility = View.GONE
                    tvEmpty.visibility = View.VISIBLE
                } else {
                    rvTopPelanggaran.visibility = View.VISIBLE
                    tvEmpty.visibility = View.GONE
                }

            } else {
                // On a non-success status only the server's message is shown, and the totals and
                // list keep their previous values.
                Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // A missing key or wrong type throws here. The summary fields may already have been
            // updated when the list part fails.
            tampilkanError("Gagal membaca data.")
        }
    }

    /**
     * The post lets the worker thread call this safely. When called from parseJson, which is
     * already on the main thread, it only defers the work.
     */
    private fun tampilkanError(msg: String) {
        Handler(Looper.getMainLooper()).post {
            swipeRefresh.isRefreshing = false
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    // ADAPTER LIST TOP PELANGGARAN
    class TopAdapter(private val list: List<TopPelanggaranModel>) : RecyclerView.Adapter<TopAdapter.Holder>() {
        /**
         * Lookups are done once per holder, not on every bind.
         */
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvRank: TextView = v.findViewById(R.id.tvRanking)
            val tvNama: TextView = v.findViewById(R.id.tvNamaPelanggaran)
            val tvTotal: TextView = v.findViewById(R.id.tvTotalKasus)
            val tvKat: TextView = v.findViewById(R.id.tvKategoriBadge)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_top_pelanggaran, parent, false)
            return Holder(view)
        }

        /**
         * A new drawable is built on every bind, so recycled holders never share or keep another
         * row's badge colour.
         */
        override fun onBindViewHolder(h: Holder, i: Int) {
            val d = list[i]
            h.tvRank.text = d.rank.toString()
            h.tvNama.text = d.nama
            h.tvTotal.text = "Terjadi ${d.totalKasus} kali"
            h.tvKat.text = d.kategori

            // Atur badge warna berdasarkan kategori
            val bgShape = GradientDrawable()
            bgShape.shape = GradientDrawable.RECTANGLE
            bgShape.cornerRadius = 10f

            // The match is exact and case-sensitive: "ringan" or any unknown category falls
            // through to gray.
            when (d.kategori) {
                "Ringan" -> bgShape.setColor(Color.parseColor("#F39C12")) // Kuning
                "Sedang" -> bgShape.setColor(Color.parseColor("#E67E22")) // Oranye
                "Berat" -> bgShape.setColor(Color.parseColor("#E74C3C")) // Merah
                "Luar Biasa" -> bgShape.setColor(Color.parseColor("#8B0000")) // Merah Pekat
                else -> bgShape.setColor(Color.GRAY)
            }
            h.tvKat.background = bgShape
        }
        override fun getItemCount() = list.size
    }
}
