/*
 * Shows one student's name, class and photo from the Intent extras, then fetches that student's
 * per-subject entries from the server by nisn and lists them. onCreate binds the views, fills the
 * header and nisnSiswa, and attaches NilaiAdapter to the shared listMapel. Only then does it call
 * loadNilaiSiswa, and only when nisnSiswa is non-empty. The Volley response callback parses the
 * JSON into listMapel, then either notifies the adapter or puts a message in tvEmptyState.
 * NilaiAdapter holds the same list instance, so it sees whatever the callback adds once notified.
 */
package com.pelderex.app

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import org.json.JSONObject

class NilaiSiswaOrtuActivity : AppCompatActivity() {

    private lateinit var rvNilaiSiswa: RecyclerView
    private lateinit var imgProfilSiswa: ImageView
    private lateinit var tvNamaSiswa: TextView
    private lateinit var tvKelasSiswa: TextView
    private lateinit var tvSemesterInfo: TextView
    private lateinit var tvEmptyState: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * Shared by reference with NilaiAdapter; loadNilaiSiswa clears and refills it, and the adapter
     * must be notified after a change for the RecyclerView to match.
     */
    private val listMapel = ArrayList<MapelNilai>()
    private var nilaiAdapter: NilaiAdapter? = null
    /**
     * Stays empty until setupDataSiswa reads the NISN_SISWA extra; an empty value means no request
     * is ever made.
     */
    private var nisnSiswa: String = ""

    // Model Data
    data class MapelNilai(val namaMapel: String, val kkm: String, val listNilai: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * Requests the light-status-bar style, which gives dark icons; the bar color itself is set
         * on the next line.
         */
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.parseColor("#F8F9FA")

        supportActionBar?.hide()
        setContentView(R.layout.activity_nilai_siswa_ortu)

        /**
         * initViews must run before setupDataSiswa, which writes into the header views and would
         * otherwise hit uninitialized lateinit fields.
         */
        initViews()
        setupDataSiswa()

        /**
         * The adapter wraps listMapel itself rather than a copy, so entries added later in the
         * response callback appear after notifyDataSetChanged.
         */
        nilaiAdapter = NilaiAdapter(listMapel)
        rvNilaiSiswa.layoutManager = LinearLayoutManager(this)
        rvNilaiSiswa.adapter = nilaiAdapter
        rvNilaiSiswa.setHasFixedSize(true)

        /**
         * nisnSiswa was filled by setupDataSiswa above; with no NISN the list stays empty and no
         * empty-state text is set.
         */
        if (nisnSiswa.isNotEmpty()) {
            loadNilaiSiswa(nisnSiswa)
        }
    }

    private fun initViews() {
        rvNilaiSiswa = findViewById(R.id.rvNilaiSiswa)
        imgProfilSiswa = findViewById(R.id.imgProfilSiswa)
        tvNamaSiswa = findViewById(R.id.tvNamaSiswa)
        tvKelasSiswa = findViewById(R.id.tvKelasSiswa)
        tvSemesterInfo = findViewById(R.id.tvSemesterInfo)
        tvEmptyState = findViewById(R.id.tvEmptyState)
        progressBar = findViewById(R.id.progressBar)
    }

    private fun setupDataSiswa() {
        // Mengambil data dari Intent
        val nama = intent.getStringExtra("NAMA_SISWA") ?: "Siswa"
        val kelas = intent.getStringExtra("KELAS_SISWA") ?: "-"
        nisnSiswa = intent.getStringExtra("NISN_SISWA") ?: ""
        val fotoSiswa = intent.getStringExtra("FOTO_SISWA") ?: "" // Mengambil URL Foto

        tvNamaSiswa.text = nama
        tvKelasSiswa.text = kelas

        // --- LOGIKA GAMBAR ---
        if (fotoSiswa.isNotEmpty()) {
            // Memory and disk caching are both off, so the photo is loaded from the URL each time
            // the screen opens, with the launcher icon as placeholder. With an empty URL Glide is
            // not called and the layout's own image stays.
            Glide.with(this)
                .load(fotoSiswa)
                .placeholder(R.mipmap.ic_launcher_round)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imgProfilSiswa)
        }
    }

    private fun loadNilaiSiswa(nisn: String) {
        progressBar.visibility = View.VISIBLE
        tvEmptyState.visibility = View.GONE
        // Cleared first so a reload starts from an empty list instead of appending to the previous
        // results.
        listMapel.clear()

        // Uri.encode escapes the nisn, so characters such as spaces or & cannot break the query
        // string.
        val url = "https://sekolah.example/api/ortu/api_nilai_siswa.php?nisn=${Uri.encode(nisn)}"

        // Volley delivers both listeners on the main thread, which lets them update the views
        // directly.
        val request = StringRequest(Request.Method.GET, url,
            { response ->
                progressBar.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    // getString throws if status is missing, which ends in the catch below as a
                    // format error; any status other than success shows the server's message
                    // instead.
                    if (json.getString("status") == "success") {

                        tvSemesterInfo.text = json.optString("semester_info", "Semester Aktif")

                        // data and each item's nama_mapel, kkm and detail_nilai keys are required;
                        // a missing one throws and the catch shows the format message.
                        val dataArray = json.getJSONArray("data")
                        for (i in 0 until dataArray.length()) {
                            val obj = dataArray.getJSONObject(i)

                            val mapel = obj.getString("nama_mapel")
                            val kkm = obj.getString("kkm")

                            val detail = obj.getJSONArray("detail_nilai")
                            val sbNilai = StringBuilder()
                            for (j in 0 until detail.length()) {
                                val dObj = detail.getJSONObject(j)
                                val jenis = dObj.getString("jenis")
                                // Removes every ".00" substring, so "85.00" becomes "85" while
                                // "85.50" is kept as is.
                                val angkaPlain = dObj.getString("nilai").replace(".00", "")

                                // The separator goes before every entry except the first; for
                                // example, entries UH 80 and UTS 75.00 give "UH: 80,  UTS: 75",
                                // with two spaces after the comma.
                                if (j > 0) sbNilai.append(",  ")
                                sbNilai.append("$jenis: $angkaPlain")
                            }

                            listMapel.add(MapelNilai(mapel, kkm, sbNilai.toString()))
                        }

                        // An empty data array still counts as success, so the result is reported
                        // by text rather than left as a blank list.
                        if (listMapel.isEmpty()) {
                            tvEmptyState.visibility = View.VISIBLE
                            tvEmptyState.text = "Belum ada data nilai semester ini."
                        } else {
                            nilaiAdapter?.notifyDataSetChanged()
                        }
                    } else {
                        tvEmptyState.visibility = View.VISIBLE
                        // getString throws here if message is absent, which also falls through to
                        // the catch.
                        tvEmptyState.text = json.getString("message")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    tvEmptyState.visibility = View.VISIBLE
                    tvEmptyState.text = "Format Data Salah"
                }
            },
            {
                // Called for network failures and for HTTP error responses; a badly formed body is
                // handled by the catch in the success listener instead.
                progressBar.visibility = View.GONE
                tvEmptyState.visibility = View.VISIBLE
                tvEmptyState.text = "Gagal terhubung ke server"
            })
        AppRequestQueue.get(this).add(request)
    }

    // --- ADAPTER NILAI ---
    class NilaiAdapter(private val listData: List<MapelNilai>) : RecyclerView.Adapter<NilaiAdapter.ViewHolder>() {
        /**
         * Looks up the three row views once per inflated row, so rebinding a recycled row reuses
         * them.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvMapel: TextView = view.findViewById(R.id.tvMapel)
            val tvNilai: TextView = view.findViewById(R.id.tvNilaiAngka)
            val tvKkm: TextView = view.findViewById(R.id.tvKkm)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_nilai_siswa_ortu, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = listData[position]
            holder.tvMapel.text = item.namaMapel
            holder.tvNilai.text = item.listNilai
            // kkm gets a label prefix, while listNilai is shown exactly as it was joined during
            // parsing.
            holder.tvKkm.text = "KKM: ${item.kkm}"
        }

        override fun getItemCount() = listData.size
    }
}
