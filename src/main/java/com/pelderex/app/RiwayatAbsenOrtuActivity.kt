/*
 * Shows a student's attendance history for a parent. onCreate fills the header from intent extras,
 * binds a RecyclerView to the shared listRiwayat, and sends a GET request only when a NISN
 * arrived. The success callback parses the JSON into RiwayatAbsenModel rows in that same list and
 * notifies the adapter, while parse and network failures put a message in tvEmptyState. For each
 * row, the adapter shows either the automatic check-in/check-out layout or the manual status
 * layout, depending on tipe_absensi.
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
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import org.json.JSONObject
import java.util.ArrayList

class RiwayatAbsenOrtuActivity : AppCompatActivity() {

    private lateinit var rvRiwayatAbsen: RecyclerView
    private lateinit var imgProfilSiswa: ImageView
    private lateinit var tvNamaSiswa: TextView
    private lateinit var tvKelasSiswa: TextView
    private lateinit var tvNisnSiswa: TextView
    private lateinit var tvEmptyState: TextView
    private lateinit var progressBar: ProgressBar

    private var riwayatAdapter: RiwayatAbsenAdapter? = null
    /**
     * The adapter keeps a reference to this exact list, so rows appear only by mutating it and
     * notifying. Assigning a new list object here would leave the adapter showing the old one.
     */
    private val listRiwayat = ArrayList<RiwayatAbsenModel>()
    /**
     * Stays empty when the intent has no NISN_SISWA extra. In that case no request is sent, and
     * the screen shows an empty list without any empty-state text.
     */
    private var nisnSiswa: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // --- STATUS BAR: Light, dark text ---
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.parseColor("#F8F9FA")
        supportActionBar?.hide()

        setContentView(R.layout.activity_riwayat_absen_ortu)

        rvRiwayatAbsen = findViewById(R.id.rvRiwayatAbsen)
        imgProfilSiswa = findViewById(R.id.imgProfilSiswa)
        tvNamaSiswa = findViewById(R.id.tvNamaSiswa)
        tvKelasSiswa = findViewById(R.id.tvKelasSiswa)
        tvNisnSiswa = findViewById(R.id.tvNisnSiswa)
        tvEmptyState = findViewById(R.id.tvEmptyState)
        progressBar = findViewById(R.id.progressBar)

        // setupDataSiswa must run first because it sets nisnSiswa, which the check below reads.
        // The adapter is created before loading so riwayatAdapter is non-null by the time a
        // response arrives.
        setupDataSiswa()
        setupRecyclerView()

        // Fetch Data Asli
        if (nisnSiswa.isNotEmpty()) {
            loadDataAbsensiReal(nisnSiswa)
        }
    }

    private fun setupDataSiswa() {
        val nama = intent.getStringExtra("NAMA_SISWA") ?: "Siswa"
        val kelas = intent.getStringExtra("KELAS_SISWA") ?: "-"
        val nisn = intent.getStringExtra("NISN_SISWA") ?: ""
        val fotoUrl = intent.getStringExtra("FOTO_SISWA") ?: ""

        nisnSiswa = nisn

        tvNamaSiswa.text = nama
        tvKelasSiswa.text = kelas
        tvNisnSiswa.text = nisn

        // With an empty URL the image keeps its layout default. Glide's disk and memory caches are
        // both disabled, so the photo is fetched again every time the screen opens.
        if (fotoUrl.isNotEmpty()) {
            Glide.with(this)
                .load(fotoUrl)
                .placeholder(R.mipmap.ic_launcher_round)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imgProfilSiswa)
        }
    }

    private fun setupRecyclerView() {
        riwayatAdapter = RiwayatAbsenAdapter(listRiwayat)
        rvRiwayatAbsen.layoutManager = LinearLayoutManager(this)
        rvRiwayatAbsen.adapter = riwayatAdapter
    }

    private fun loadDataAbsensiReal(nisn: String) {
        progressBar.visibility = View.VISIBLE
        tvEmptyState.visibility = View.GONE
        // Clearing first keeps a repeated load from appending the same days twice.
        listRiwayat.clear()

        // Uri.encode escapes the NISN so characters such as spaces or & cannot split or alter the
        // query string.
        val url = "https://sekolah.example/api/ortu/api_riwayat_absen_ortu.php?nisn=${Uri.encode(nisn)}"

        val request = StringRequest(
            Request.Method.GET, url,
            { response ->
                progressBar.visibility = View.GONE
                try {
                    val jsonObject = JSONObject(response)
                    // getString throws when "status" is absent, and the catch below then shows the
                    // format error. Each item must carry tgl_display and tipe_absensi. Missing
                    // optional keys fall back to "", "-" or "#999999".
                    if (jsonObject.getString("status") == "success") {
                        val dataArray = jsonObject.getJSONArray("data")

                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            listRiwayat.add(
                                RiwayatAbsenModel(
                                    tgl_display = item.getString("tgl_display"),
                                    tipe_absensi = item.getString("tipe_absensi"),
                                    status_manual = item.optString("status_manual", ""),
                                    ket_manual = item.optString("ket_manual", ""),
                                    jam_masuk = item.optString("jam_masuk", "-"),
                                    status_masuk = item.optString("status_masuk", "-"),
                                    color_masuk = item.optString("color_masuk", "#999999"),
                                    jam_pulang = item.optString("jam_pulang", "-"),
                                    status_pulang = item.optString("status_pulang", "-"),
                                    color_pulang = item.optString("color_pulang", "#999999")
                                )
                            )
                        }

                        // A success response with an empty data array counts as "no history"
                        // rather than an error.
                        if (listRiwayat.isEmpty()) {
                            tvEmptyState.visibility = View.VISIBLE
                            tvEmptyState.text = "Belum ada riwayat absensi"
                        } else {
                            riwayatAdapter?.notifyDataSetChanged()
                        }
                    } else {
                        tvEmptyState.visibility = View.VISIBLE
                        // For any non-success status the server's own message is shown. If
                        // "message" is also missing, getString throws and the format-error text is
                        // shown instead.
                        tvEmptyState.text = jsonObject.getString("message")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    tvEmptyState.visibility = View.VISIBLE
                    tvEmptyState.text = "Gagal memuat data (Format Error)"
                }
            },
            { volleyError ->
                progressBar.visibility = View.GONE
                // Reached for Volley failures such as no connection, timeouts or HTTP error codes.
                // It shows both the persistent empty-state text and a short toast.
                tvEmptyState.visibility = View.VISIBLE
                tvEmptyState.text = "Gagal terhubung ke server"
                Toast.makeText(this, "Koneksi Error", Toast.LENGTH_SHORT).show()
            }
        )
        // Sent on the app's one request queue.
        AppRequestQueue.get(this).add(request)
    }

    /**
     * Property names match the JSON keys one to one. The color fields stay strings and are only
     * parsed as colors when a row is bound.
     */
    data class RiwayatAbsenModel(
        val tgl_display: String, val tipe_absensi: String,
        val status_manual: String, val ket_manual: String,
        val jam_masuk: String, val status_masuk: String, val color_masuk: String,
        val jam_pulang: String, val status_pulang: String, val color_pulang: String
    )

    // --- ADAPTER ---
    class RiwayatAbsenAdapter(private val list: List<RiwayatAbsenModel>) :
        RecyclerView.Adapter<RiwayatAbsenAdapter.Holder>() {
        /**
         * Every row inflates both the automatic and the manual view groups. Binding hides one of
         * them, so the holder looks up all views once.
         */
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvTgl: TextView = v.findViewById(R.id.tvTanggal)
            val tvTipe: TextView = v.findViewById(R.id.tvTipeAbsen)

            // --- Views Otomatis ---
            val layoutOto: View = v.findViewById(R.id.layoutOtomatis)
            val tvJamM: TextView = v.findViewById(R.id.tvJamMasuk)
            val tvStatM: TextView = v.findViewById(R.id.tvStatusMasuk)
            val tvJamP: TextView = v.findViewById(R.id.tvJamPulang)
            val tvStatP: TextView = v.findViewById(R.id.tvStatusPulang)

            // --- Views Manual ---
            val layoutMan: View = v.findViewById(R.id.layoutManual)
            val tvStatManual: TextView = v.findViewById(R.id.tvStatusManual)
            val tvKetManual: TextView = v.findViewById(R.id.tvKetManual)
        }

        override fun onCreateViewHolder(p: ViewGroup, vt: Int): Holder =
            Holder(LayoutInflater.from(p.context).inflate(R.layout.item_riwayat_absen_ortu, p, false))

        /**
         * Holders are recycled between automatic and manual rows, so each branch sets both
         * visibilities and its own text colors. Otherwise a reused row could show stale views or
         * colors.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val m = list[position]
            holder.tvTgl.text = m.tgl_display
            holder.tvTipe.text = m.tipe_absensi

            // This is an exact, case-sensitive match. Any other value, including "otomatis" or an
            // empty string, goes to the manual branch.
            if (m.tipe_absensi == "OTOMATIS") {
                // Tampilkan Otomatis
                holder.layoutOto.visibility = View.VISIBLE
                holder.layoutMan.visibility = View.GONE

                // Populate Otomatis
                holder.tvJamM.text = m.jam_masuk
                holder.tvStatM.text = m.status_masuk
                holder.tvJamP.text = m.jam_pulang
                holder.tvStatP.text = m.status_pulang

                // Color.parseColor throws on strings it cannot read, for example "hijau". The
                // status then falls back to green for check-in and grey for check-out.
                try { holder.tvStatM.setTextColor(Color.parseColor(m.color_masuk)) } catch (e: Exception) { holder.tvStatM.setTextColor(Color.parseColor("#2E7D32")) }
                try { holder.tvStatP.setTextColor(Color.parseColor(m.color_pulang)) } catch (e: Exception) { holder.tvStatP.setTextColor(Color.parseColor("#999999")) }

            } else {
                // Tampilkan Manual
                holder.layoutOto.visibility = View.GONE
                holder.layoutMan.visibility = View.VISIBLE

                // Populate Manual
                holder.tvStatManual.text = m.status_manual.uppercase()
                // An empty ket_manual still shows the prefix, giving "Keterangan: ".
                holder.tvKetManual.text = "Keterangan: ${m.ket_manual}"

                // Warna Status Manual
                if (m.status_manual.equals("sakit", ignoreCase = true)) {
                    holder.tvStatManual.setTextColor(Color.parseColor("#1ABC9C")) // Sakit
                } else if (m.status_manual.equals("izin", ignoreCase = true)) {
                    holder.tvStatManual.setTextColor(Color.parseColor("#3498DB")) // Izin
                } else {
                    holder.tvStatManual.setTextColor(Color.parseColor("#E74C3C")) // Alpha/Default
                }
            }
        }
        /**
         * Reflects the shared list's current size. It is only correct after notifyDataSetChanged
         * has been called for the latest changes.
         */
        override fun getItemCount() = list.size
    }
}
