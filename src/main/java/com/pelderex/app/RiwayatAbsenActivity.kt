/*
 * Shows the logged-in user's attendance history in a list that can be pulled to refresh. onCreate
 * lays the screen out under a transparent status bar, binds the views, attaches an adapter to the
 * shared listData and starts the first load. loadData posts the stored NIP_USERNAME value through
 * a Volley StringRequest, parses the JSON reply into RiwayatAbsenModel rows and tells the adapter
 * to redraw. The adapter reads the same ArrayList the activity fills, so the rows change only when
 * listData is rewritten and notifyDataSetChanged is called. Each row shows either the OTOMATIS
 * layout, with check-in and check-out times in colours sent by the server, or the manual layout,
 * with a status and a note.
 */
package com.pelderex.app

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.toolbox.StringRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class RiwayatAbsenActivity : AppCompatActivity() {

    private lateinit var rvAbsen: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvPeriode: TextView

    /**
     * Null until setupRecyclerView runs; the safe calls in the response handler skip the redraw
     * while it is still unset.
     */
    private var adapter: RiwayatAbsenAdapter? = null
    /**
     * This same ArrayList instance is passed to the adapter, which keeps the reference, so
     * clearing or adding here changes what the list shows after the next notify call.
     */
    private val listData = ArrayList<RiwayatAbsenModel>()

    // Data Model
    data class RiwayatAbsenModel(
        val tgl_display: String,
        val tipe_absensi: String, // OTOMATIS / MANUAL
        // Data Manual
        val status_manual: String,
        val ket_manual: String,
        // Data Otomatis
        val jam_masuk: String,
        val status_masuk: String,
        val color_masuk: String,
        val jam_pulang: String,
        val status_pulang: String,
        val color_pulang: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_riwayat_absen)

        // Setup Status Bar Transparan
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // These layout flags let the content extend behind the status bar, which the next line
        // makes transparent; the insets listener below then pushes the header down so it does not
        // sit under the bar.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        window.statusBarColor = Color.TRANSPARENT

        val headerContainer = findViewById<View>(R.id.headerContainer)
        // Read once, before the listener, so each insets pass adds the bar height to the layout's
        // own padding rather than to a value that is already padded; e.g. 16 px original and a 24
        // px bar give 40 px on every pass, not 40 and then 64.
        val originalTopPadding = headerContainer.paddingTop

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainRoot)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            headerContainer.setPadding(headerContainer.paddingLeft, systemBars.top + originalTopPadding, headerContainer.paddingRight, headerContainer.paddingBottom)
            insets
        }

        // Order matters: loadData touches swipeRefresh, progressBar and tvEmpty, which are
        // lateinit and only set in initViews, and its handler notifies the adapter created in
        // setupRecyclerView.
        initViews()
        setupRecyclerView()
        loadData()
    }

    private fun initViews() {
        rvAbsen = findViewById(R.id.rvAbsen)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvPeriode = findViewById(R.id.tvPeriode)

        // A pull re-runs the full load, and the previous rows stay visible until a successful
        // reply replaces them.
        swipeRefresh.setOnRefreshListener { loadData() }
    }

    private fun setupRecyclerView() {
        adapter = RiwayatAbsenAdapter(listData)
        rvAbsen.layoutManager = LinearLayoutManager(this)
        rvAbsen.adapter = adapter
    }

    private fun loadData() {
        swipeRefresh.isRefreshing = true
        // The centre spinner appears only when nothing is shown yet; on a pull with existing rows,
        // the swipe indicator alone signals loading.
        if(listData.isEmpty()) progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // A missing key yields an empty string, which is still sent as the nisn parameter.
        val nisn = sharedPref.getString("NIP_USERNAME", "")
        val url = "https://school.example/api/siswa/api_riwayat_absen_siswa.php"

        val request = object : StringRequest(Method.POST, url,
            { response ->
                swipeRefresh.isRefreshing = false
                // Both spinners are cleared before parsing, so they stop even if the reply cannot
                // be parsed.
                progressBar.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    // getString throws when a key is missing, which lands in the catch below and
                    // shows the generic processing toast.
                    if (json.getString("status") == "success") {
                        val periode = json.getString("periode")
                        tvPeriode.text = "Periode: $periode"

                        val dataArray = json.getJSONArray("data")
                        // The list is cleared only on a success status, so a failed or unreadable
                        // reply leaves the earlier rows in place.
                        listData.clear()

                        if(dataArray.length() > 0) {
                            for (i in 0 until dataArray.length()) {
                                val obj = dataArray.getJSONObject(i)
                                // tgl_display and tipe_absensi are required through getString; the
                                // other fields fall back to defaults such as "-" or the grey
                                // colour, so a manual row without time fields or an automatic row
                                // without manual fields still builds.
                                listData.add(RiwayatAbsenModel(
                                    obj.getString("tgl_display"),
                                    obj.getString("tipe_absensi"),
                                    // Field Manual (pakai optString biar aman kalau null)
                                    obj.optString("status_manual", ""),
                                    obj.optString("ket_manual", ""),
                                    // Field Otomatis
                                    obj.optString("jam_masuk", "-"),
                                    obj.optString("status_masuk", "-"),
                                    obj.optString("color_masuk", "#999999"),
                                    obj.optString("jam_pulang", "-"),
                                    obj.optString("status_pulang", "-"),
                                    obj.optString("color_pulang", "#999999")
                                ))
                            }
                            adapter?.notifyDataSetChanged()
                        } else {
                            // The adapter is still notified so that rows from the just-cleared
                            // list disappear before the empty message shows.
                            adapter?.notifyDataSetChanged()
                            tvEmpty.visibility = View.VISIBLE
                        }
                    } else {
                        // Any status other than "success" shows the server's message and leaves
                        // the list unchanged.
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Gagal memproses data", Toast.LENGTH_SHORT).show()
                }
            },
            { error ->
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                // Network or HTTP errors only show a toast; listData is untouched and the empty
                // message stays hidden.
                Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
            }) {
            // Volley sends this map as the form-encoded body of the POST; a null stored value is
            // replaced by an empty string.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "get_absen"
                params["nisn"] = nisn ?: ""
                return params
            }
        }

        val queue = AppRequestQueue.get(this)
        // Volley delivers both callbacks on the main thread, which is why they update views
        // directly.
        queue.add(request)
    }

    // --- ADAPTER ---
    class RiwayatAbsenAdapter(private val list: List<RiwayatAbsenModel>) : RecyclerView.Adapter<RiwayatAbsenAdapter.Holder>() {

        // FUNGSI UTAMA FORMAT
        // Mendukung format ISO (yyyy-MM-dd) dan format Display (dd MMM yyyy) dalam Bahasa Inggris atau Indonesia
        private fun formatHariTanggal(tanggalStr: String): String {
            // The replacements ignore case, so "aug" or "AUG" are rewritten too, and English input
            // such as "17 Aug 2024" becomes "17 Agu 2024" before any pattern is tried; the outer
            // catch returns the raw string, so a bad date never stops a row from binding.
            return try {
                // 1. NORMALISASI BULAN
                // Samakan singkatan bulan ke singkatan Indonesia (Agu, Mei, Okt, Des)
                // agar bisa dibaca parser dengan Locale Indonesia
                val cleanStr = tanggalStr
                    .replace("Ags", "Agu", true)
                    .replace("Aug", "Agu", true)
                    .replace("May", "Mei", true)
                    .replace("Oct", "Okt", true)
                    .replace("Dec", "Des", true)

                // 2. DAFTAR FORMAT YANG DICOBA (URUTAN PENTING)
                val formats = arrayOf(
                    SimpleDateFormat("yyyy-MM-dd", Locale("id", "ID")), // Prioritas: Format Mesin
                    SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")), // Format Manusia Indo
                    SimpleDateFormat("d MMM yyyy", Locale("id", "ID")),  // Tanggal 1 digit Indo
                    SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH),     // Format Manusia Inggris
                    SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID")) // Bulan Panjang Indo
                )

                // Stays null when every pattern fails, which selects the raw-string branch below.
                var dateObj: Date? = null

                // 3. LOOPING PARSING (TRY-CATCH PER FORMAT)
                for (format in formats) {
                    try {
                        // parse throws ParseException on a mismatch instead of returning null, so
                        // the catch is what moves on to the next pattern; the first pattern that
                        // succeeds wins, e.g. "2024-08-17" stops at the ISO one.
                        dateObj = format.parse(cleanStr)
                        if (dateObj != null) break // Kalau sukses, langsung berhenti di sini
                    } catch (e: Exception) { continue } // Kalau gagal, lanjut coba format berikutnya
                }

                // 4. OUTPUT FORMAT UI
                if (dateObj != null) {
                    // Hasil akhir: nama hari lengkap, lalu "dd MMM yyyy"
                    val dayFormat = SimpleDateFormat("EEEE, dd MMM yyyy", Locale("id", "ID"))
                    // The output always uses the Indonesian month and weekday names, whichever
                    // locale parsed the input.
                    dayFormat.format(dateObj)
                } else {
                    // Kalau format benar-benar aneh/tidak dikenali, tampilkan aslinya
                    tanggalStr
                }
            } catch (e: Exception) {
                tanggalStr
            }
        }

        /**
         * Looks up every child view once per inflated row, so binding only sets text and colours.
         */
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvTgl: TextView = v.findViewById(R.id.tvTanggal)
            val tvTipe: TextView = v.findViewById(R.id.tvTipeAbsen)

            val layoutOto: View = v.findViewById(R.id.layoutOtomatis)
            val layoutMan: View = v.findViewById(R.id.layoutManual)

            val tvJamM: TextView = v.findViewById(R.id.tvJamMasuk)
            val tvStatM: TextView = v.findViewById(R.id.tvStatusMasuk)
            val tvJamP: TextView = v.findViewById(R.id.tvJamPulang)
            val tvStatP: TextView = v.findViewById(R.id.tvStatusPulang)

            val tvStatManual: TextView = v.findViewById(R.id.tvStatusManual)
            val tvKetManual: TextView = v.findViewById(R.id.tvKetManual)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // attachToRoot is false because RecyclerView attaches the row itself.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_riwayat_absen, parent, false)
            return Holder(v)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Rows are recycled, so each branch below sets the visibility of both layouts and all
            // of its own texts; leaving one out would show values from an earlier row.
            val d = list[position]

            // GUNAKAN FUNGSI FORMAT DISINI
            holder.tvTgl.text = formatHariTanggal(d.tgl_display)
            holder.tvTipe.text = d.tipe_absensi

            // This is an exact, case-sensitive match; any other tipe_absensi value, including
            // lowercase "otomatis", takes the manual branch.
            if (d.tipe_absensi == "OTOMATIS") {
                holder.layoutOto.visibility = View.VISIBLE
                holder.layoutMan.visibility = View.GONE

                holder.tvJamM.text = d.jam_masuk
                holder.tvStatM.text = d.status_masuk
                holder.tvJamP.text = d.jam_pulang
                holder.tvStatP.text = d.status_pulang

                try {
                    // parseColor throws on a string it cannot read; in that case both labels get
                    // the fallback colours, even if the first colour was valid.
                    holder.tvStatM.setTextColor(Color.parseColor(d.color_masuk))
                    holder.tvStatP.setTextColor(Color.parseColor(d.color_pulang))
                } catch (e: Exception) {
                    holder.tvStatM.setTextColor(Color.parseColor("#4CAF50"))
                    holder.tvStatP.setTextColor(Color.parseColor("#9E9E9E"))
                }

            } else {
                // MANUAL (Sakit/Izin)
                holder.layoutOto.visibility = View.GONE
                holder.layoutMan.visibility = View.VISIBLE

                holder.tvStatManual.text = d.status_manual.uppercase()
                holder.tvKetManual.text = "Keterangan: ${d.ket_manual}"

                // The status is compared ignoring case: "sakit" and "izin" get their own colours,
                // and any other status, including an empty one, is shown in red.
                if (d.status_manual.equals("sakit", true)) {
                    holder.tvStatManual.setTextColor(Color.parseColor("#1ABC9C")) // Hijau Toska
                } else if (d.status_manual.equals("izin", true)) {
                    holder.tvStatManual.setTextColor(Color.parseColor("#3498DB")) // Biru
                } else {
                    holder.tvStatManual.setTextColor(Color.parseColor("#E74C3C")) // Merah
                }
            }
        }

        /**
         * This is the size of the shared listData, so changes made by the activity appear only
         * after it notifies the adapter.
         */
        override fun getItemCount(): Int = list.size
    }
}
