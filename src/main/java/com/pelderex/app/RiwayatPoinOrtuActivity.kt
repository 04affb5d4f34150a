/*
 * Shows a student's point history to a parent. onCreate reads the student's name, NISN and photo
 * URL from the launching intent, fills the header, and attaches a RecyclerView adapter to
 * listPoin. loadRiwayatPoin then fetches the records with Volley, fills that same list in place
 * and asks the adapter to redraw. The total, semester text and empty or error messages all come
 * from the same JSON response. When no NISN is passed, no request is made and the list stays
 * empty.
 */
package com.pelderex.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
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

class RiwayatPoinOrtuActivity : AppCompatActivity() {

    private lateinit var imgProfilSiswa: ImageView
    private lateinit var tvNamaSiswa: TextView
    private lateinit var tvTotalPoin: TextView
    private lateinit var tvSemesterInfo: TextView
    private lateinit var tvEmptyState: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var rvRiwayatPoin: RecyclerView

    /**
     * Stays empty when the intent has no NISN_SISWA extra, and an empty value skips the network
     * load entirely.
     */
    private var nisnSiswa: String = ""
    /**
     * This exact instance is handed to PoinAdapter, so clearing or adding here changes what the
     * adapter shows. It is only touched on the main thread.
     */
    private val listPoin = ArrayList<PoinModel>()
    private var poinAdapter: PoinAdapter? = null

    /**
     * One record from the response's "data" array, with every field kept as the raw string. tipe
     * picks the pencatat label and tingkat picks the badge color.
     */
    data class PoinModel(
        val tanggal: String,
        val jam: String,
        val judul: String,
        val tingkat: String,
        val deskripsi: String,
        val pencatat: String,
        val tipe: String
    )

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ==========================================
        // KODE PEMBERSIH STATUSBAR DI SINI
        // ==========================================
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.parseColor("#F8F9FA")
        supportActionBar?.hide()
        // ==========================================

        setContentView(R.layout.activity_riwayat_poin_ortu)

        /**
         * A missing name falls back to "Siswa", and a missing NISN or photo becomes an empty
         * string.
         */
        val namaSiswa = intent.getStringExtra("NAMA_SISWA") ?: "Siswa"
        nisnSiswa = intent.getStringExtra("NISN_SISWA") ?: ""
        val fotoSiswa = intent.getStringExtra("FOTO_SISWA") ?: ""

        /**
         * Must run before any lateinit view field is read, or that access throws
         * UninitializedPropertyAccessException.
         */
        initViews()
        tvNamaSiswa.text = namaSiswa

        if (fotoSiswa.isNotEmpty()) {
            // Both caches are disabled, so the photo is downloaded again each time the screen
            // opens, and the placeholder shows until it arrives.
            Glide.with(this)
                .load(fotoSiswa)
                .placeholder(R.mipmap.ic_launcher_round)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imgProfilSiswa)
        }

        /**
         * The adapter is attached before loading so a later notifyDataSetChanged is enough to show
         * the filled list.
         */
        poinAdapter = PoinAdapter(listPoin)
        rvRiwayatPoin.layoutManager = LinearLayoutManager(this)
        rvRiwayatPoin.adapter = poinAdapter

        if (nisnSiswa.isNotEmpty()) {
            loadRiwayatPoin(nisnSiswa)
        }
    }

    private fun initViews() {
        rvRiwayatPoin = findViewById(R.id.rvRiwayatPoin)
        imgProfilSiswa = findViewById(R.id.imgProfilSiswa)
        tvNamaSiswa = findViewById(R.id.tvNamaSiswa)
        tvTotalPoin = findViewById(R.id.tvTotalPoin)
        tvSemesterInfo = findViewById(R.id.tvSemesterInfo)
        tvEmptyState = findViewById(R.id.tvEmptyState)
        progressBar = findViewById(R.id.progressBar)
    }

    private fun loadRiwayatPoin(nisn: String) {
        progressBar.visibility = View.VISIBLE
        tvEmptyState.visibility = View.GONE
        // Cleared first so that calling this again does not add records on top of the old ones.
        listPoin.clear()

        // Uri.encode percent-encodes the NISN, so characters such as "&" or spaces cannot change
        // the query string.
        val url = "https://school.example/api/ortu/api_poin_siswa_ortu.php?nisn=${Uri.encode(nisn)}"

        val request = StringRequest(
            Request.Method.GET, url,
            { response ->
                progressBar.visibility = View.GONE
                try {
                    val jsonObject = JSONObject(response)

                    // getString throws if "status" is absent, which sends control to the catch
                    // block below.
                    if (jsonObject.getString("status") == "success") {
                        tvSemesterInfo.text = jsonObject.optString("semester_info", "Semester Aktif")
                        tvTotalPoin.text = jsonObject.optString("total_poin", "0")

                        // A record missing any one of the seven keys throws, which stops the loop
                        // and shows "Format Data Error".
                        val jsonArray = jsonObject.getJSONArray("data")
                        for (i in 0 until jsonArray.length()) {
                            val obj = jsonArray.getJSONObject(i)
                            listPoin.add(
                                PoinModel(
                                    tanggal = obj.getString("tanggal"),
                                    jam = obj.getString("jam"),
                                    judul = obj.getString("judul"),
                                    tingkat = obj.getString("tingkat"),
                                    deskripsi = obj.getString("deskripsi"),
                                    pencatat = obj.getString("pencatat"),
                                    tipe = obj.getString("tipe")
                                )
                            )
                        }

                        // A success reply with an empty array shows the empty-state view with
                        // whatever text it already holds.
                        if (listPoin.isEmpty()) {
                            tvEmptyState.visibility = View.VISIBLE
                        } else {
                            poinAdapter?.notifyDataSetChanged()
                        }
                    } else {
                        tvEmptyState.visibility = View.VISIBLE
                        // If "message" is absent this throws, and the catch replaces the text with
                        // "Format Data Error".
                        tvEmptyState.text = jsonObject.getString("message")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    tvEmptyState.visibility = View.VISIBLE
                    tvEmptyState.text = "Format Data Error"
                }
            },
            {
                // Runs for Volley errors such as no connection, a timeout or an error HTTP status.
                // The body is not read here.
                progressBar.visibility = View.GONE
                tvEmptyState.visibility = View.VISIBLE
                tvEmptyState.text = "Gagal terhubung ke server"
            }
        )
        // Sent on the app's one request queue. Volley delivers both callbacks on the
        // main thread, so views can be updated directly.
        AppRequestQueue.get(this).add(request)
    }

    /**
     * Keeps a reference to the list it is given, so it sees changes made by the activity.
     */
    class PoinAdapter(private val listData: List<PoinModel>) :
        RecyclerView.Adapter<PoinAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTanggal: TextView = itemView.findViewById(R.id.tvItemTanggal)
            val tvTingkat: TextView = itemView.findViewById(R.id.tvItemTingkat)
            val tvJudul: TextView = itemView.findViewById(R.id.tvItemJudul)
            val tvDeskripsi: TextView = itemView.findViewById(R.id.tvItemDeskripsi)
            val tvPencatat: TextView = itemView.findViewById(R.id.tvItemPencatat)
            val tvJam: TextView = itemView.findViewById(R.id.tvItemJam)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_riwayat_poin_ortu, parent, false)
            return ViewHolder(view)
        }

        /**
         * Only an exact "pelanggaran" tipe gets the "Dilaporkan oleh" label; any other value,
         * including a different case, gets "Ditangani oleh".
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = listData[position]

            holder.tvTanggal.text = item.tanggal
            holder.tvJudul.text = item.judul
            holder.tvDeskripsi.text = item.deskripsi

            // Nama Pencatat dengan konteks (Laporan vs Penanganan)
            holder.tvPencatat.text = if (item.tipe == "pelanggaran") {
                "Dilaporkan oleh: ${item.pencatat}"
            } else {
                "Ditangani oleh: ${item.pencatat}"
            }

            // Jam saja
            holder.tvJam.text = item.jam

            // Tingkat huruf capital
            holder.tvTingkat.text = item.tingkat.uppercase()

            // Matches the original tingkat exactly and with case, not the uppercased display text.
            // For example, "ringan" falls through to gray.
            val colorHex = when (item.tingkat) {
                "Tindak Lanjut" -> "#0288D1" // Biru Info
                "Ringan" -> "#4CAF50" // Hijau Aman
                "Sedang" -> "#FFB300" // Oranye Peringatan
                "Berat" -> "#D32F2F" // Merah Bahaya
                "Luar Biasa" -> "#4A148C" // Ungu Tua
                else -> "#757575" // Abu-abu
            }

            // A new drawable is built on every bind so each badge has its own color. cornerRadius
            // is in pixels, not dp.
            val bg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 16f
                setColor(Color.parseColor(colorHex))
            }
            holder.tvTingkat.background = bg
        }

        override fun getItemCount() = listData.size
    }
}
