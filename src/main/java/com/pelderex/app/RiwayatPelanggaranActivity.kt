/*
 * Shows the logged-in student's violation history as a list fetched from the server, with
 * pull-to-refresh. onCreate lays the screen out behind a transparent status bar, then binds the
 * views, attaches the adapter and starts the first load, in that order, because each step uses
 * fields the one before sets. loadData sends a POST through Volley, parses the reply into
 * RiwayatModel rows inside listData and notifies the adapter. The adapter holds the same list
 * object, so refilling listData and notifying is how the list updates. Each row is coloured by its
 * log type and its category text.
 */
package com.pelderex.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject
import java.util.Locale

class RiwayatPelanggaranActivity : AppCompatActivity() {

    // View
    private lateinit var rvRiwayat: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvPeriode: TextView
    private var adapter: RiwayatAdapter? = null

    /**
     * The same list instance is handed to RiwayatAdapter, so it must be changed in place and never
     * reassigned, or the adapter would keep showing the old list.
     */
    private val listData = ArrayList<RiwayatModel>()

    // --- DATA MODEL ---
    data class RiwayatModel(
        val tglDisplay: String,
        val judul: String, // Judul Pelanggaran / Nama Tindakan
        val desc: String,
        val kategori: String,
        val pencatat: String,
        val tipeLog: String // 'tindakan' atau jenis log lain
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // --- EDGE TO EDGE SETUP ---
        window.apply {
            // Clearing the translucent flag and setting the layout flags lets the content draw
            // under a transparent status bar, which is why the header is padded from the insets
            // below.
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            statusBarColor = Color.TRANSPARENT
        }
        supportActionBar?.hide()

        setContentView(R.layout.activity_riwayat_pelanggaran)

        // --- INSET HANDLING ---
        val rootLayout = findViewById<View>(R.id.mainRoot)
        val headerContainer = findViewById<View>(R.id.headerContainer)
        // This is read once, before the listener exists, so a repeated inset dispatch adds the
        // inset to the layout's own padding instead of stacking on the previous result.
        val originalHeaderPaddingTop = headerContainer.paddingTop

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // For example, a 24 px status bar over a 16 px layout padding gives 40 px, and a later
            // dispatch still gives 40.
            headerContainer.setPadding(headerContainer.paddingLeft, systemBars.top + originalHeaderPaddingTop, headerContainer.paddingRight, headerContainer.paddingBottom)
            insets
        }

        initViews()
        setupRecyclerView()
        loadData()
    }

    private fun initViews() {
        rvRiwayat = findViewById(R.id.rvRiwayat)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvPeriode = findViewById(R.id.tvPeriode)

        // A pull re-runs the same load, which replaces the rows only if the reply succeeds.
        swipeRefresh.setOnRefreshListener { loadData() }
    }

    private fun setupRecyclerView() {
        adapter = RiwayatAdapter(listData)
        rvRiwayat.layoutManager = LinearLayoutManager(this)
        rvRiwayat.adapter = adapter
    }

    private fun loadData() {
        swipeRefresh.isRefreshing = true
        // The centre spinner is only for a list that has nothing on it yet; once rows are shown,
        // the swipe indicator alone marks a reload.
        if (listData.isEmpty()) progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        val pref = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        // A missing key yields an empty string, which is sent as is.
        val nisn = pref.getString("NIP_USERNAME", "")

        val url = "https://school.example/api/siswa/api_riwayat_pelanggaran_siswa.php"

        // An anonymous subclass is needed so that getParams can supply the form fields of the POST
        // body.
        val request = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    // A reply with no "status" key throws and ends in the generic error toast.
                    if (json.getString("status") == "success") {
                        tvPeriode.text = "Periode: ${json.getString("periode")}"
                        val rawData = json.getJSONArray("data")

                        // Cleared only after a success response. On a network error, a non-success
                        // status or a reply that fails before its rows, the rows already shown stay
                        // on screen; a row that fails to parse leaves the rows read before it.
                        listData.clear()

                        if (rawData.length() > 0) {
                            // Every field is read with getString, so a row missing any of the six
                            // keys throws and stops the loop.
                            for (i in 0 until rawData.length()) {
                                val obj = rawData.getJSONObject(i)
                                listData.add(RiwayatModel(
                                    obj.getString("tgl_display"),
                                    obj.getString("judul"), // Nama Pelanggaran / Tindakan
                                    obj.getString("desc"),
                                    obj.getString("kategori"),
                                    obj.getString("pencatat"),
                                    obj.getString("tipe_log")
                                ))
                            }
                            adapter?.notifyDataSetChanged()
                        } else {
                            // After the clear above, this empties the visible list before the
                            // empty-state text is shown.
                            adapter?.notifyDataSetChanged()
                            tvEmpty.visibility = View.VISIBLE
                        }
                    } else {
                        // If a failed reply has no "message" key, getString throws and the catch
                        // shows the generic toast instead.
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) { adapter?.notifyDataSetChanged(); Toast.makeText(this, "Gagal memproses data", Toast.LENGTH_SHORT).show() }
            },
            Response.ErrorListener {
                // A network failure hides both indicators but leaves listData and the adapter
                // untouched.
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
            }) {
            override fun getParams(): MutableMap<String, String> {
                // The session value is sent under the form key "nisn", with null mapped to an
                // empty string.
                return mutableMapOf("mode" to "get_riwayat", "nisn" to (nisn ?: ""))
            }
        }
        // Volley delivers the listeners above on the main thread, so they can touch views
        // directly.
        AppRequestQueue.get(this).add(request)
    }

    // --- ADAPTER ---
    class RiwayatAdapter(private val list: List<RiwayatModel>) : RecyclerView.Adapter<RiwayatAdapter.Holder>() {
        /**
         * The child views are looked up once, when the holder is created, and reused on every
         * bind.
         */
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val ivIcon: ImageView = v.findViewById(R.id.ivTipeIcon)
            val tvJudul: TextView = v.findViewById(R.id.tvJudul)
            val tvTgl: TextView = v.findViewById(R.id.tvTanggal)
            val tvDesc: TextView = v.findViewById(R.id.tvDeskripsi)
            val tvLabel: TextView = v.findViewById(R.id.tvLabelKategori)
            val tvPencatat: TextView = v.findViewById(R.id.tvPencatat)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_riwayat_pelanggaran, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = list[position]
            holder.tvJudul.text = item.judul
            holder.tvTgl.text = item.tglDisplay
            holder.tvDesc.text = item.desc
            holder.tvLabel.text = item.kategori
            // Holders are reused, so every view below is set in both branches to overwrite the
            // previous row's values.
            holder.tvPencatat.text = "Oleh: ${item.pencatat}"

            // Logic Icon & Warna berdasarkan 'tipeLog'
            if (item.tipeLog == "tindakan") {
                // HIJAU (Tindakan)
                holder.ivIcon.setImageResource(R.drawable.ic_siswa_rules)
                // The match is exact and case-sensitive: only "tindakan" gets the green icon, and
                // any other value, an empty one included, gets the red book.
                holder.ivIcon.setColorFilter(Color.parseColor("#4CAF50")) // Hijau
                holder.tvJudul.setTextColor(Color.parseColor("#4CAF50"))
            } else {
                // MERAH (Standar: Poin Pelanggaran)
                holder.ivIcon.setImageResource(R.drawable.ic_siswa_book) // Buku
                holder.ivIcon.setColorFilter(Color.parseColor("#FF5252")) // Merah
                holder.tvJudul.setTextColor(Color.parseColor("#FF5252"))
            }

            // Label Kategori Warna (Ringan=Hijau, Sedang=Kuning, dll)
            val shape = GradientDrawable()
            // A new drawable is made on each bind, so a recycled label never keeps the colour of
            // an earlier row.
            shape.shape = GradientDrawable.RECTANGLE
            // This value is in pixels, not dp.
            shape.cornerRadius = 10f

            when {
                // The checks run in order on the lowercased text and the first match wins. For
                // example, "Pelanggaran Berat" lowercases to "pelanggaran berat", fails the first
                // two checks and matches "berat", giving the dark red.
                item.kategori.lowercase(Locale.getDefault()).contains("ringan") -> shape.setColor(Color.parseColor("#2E7D32"))
                item.kategori.lowercase(Locale.getDefault()).contains("sedang") -> shape.setColor(Color.parseColor("#FBC02D"))
                item.kategori.lowercase(Locale.getDefault()).contains("berat") -> shape.setColor(Color.parseColor("#D32F2F"))
                item.kategori.lowercase(Locale.getDefault()).contains("luar biasa") -> shape.setColor(Color.parseColor("#4A148C")) // Ungu Gelap
                else -> shape.setColor(Color.parseColor("#90A4AE"))
            }
            holder.tvLabel.background = shape
        }

        /**
         * This reads the shared list's current size, which is why notifyDataSetChanged after a
         * refill is enough.
         */
        override fun getItemCount(): Int = list.size
    }
}
