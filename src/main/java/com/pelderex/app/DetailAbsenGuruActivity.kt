/*
 * Shows one teacher's attendance, day by day, over a date range. onCreate reads the NIP, name and
 * both dates from the intent and fills the header. It then calls loadDetail, which POSTs the same
 * values and hands the reply's "data" array to DetailAdapter. The adapter turns each array element
 * into one row with a status badge. tvEmpty is the shared fallback view: it is shown for an empty
 * array, a parse failure or a network error, and its text is replaced only in the two failure
 * cases.
 */
package com.pelderex.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import org.json.JSONArray
import org.json.JSONObject

class DetailAbsenGuruActivity : AppCompatActivity() {

    /**
     * All four are assigned in onCreate before loadDetail runs, so the request callbacks can use
     * them without null checks.
     */
    private lateinit var tvNama: TextView
    private lateinit var tvPeriode: TextView
    private lateinit var rvDetail: RecyclerView
    private lateinit var tvEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. CONFIG UI
        supportActionBar?.hide()
        setContentView(R.layout.activity_detail_absen_guru)
        window.statusBarColor = Color.parseColor("#00695C") // Warna TealDark

        tvNama = findViewById(R.id.tvNamaGuruHeader)
        tvPeriode = findViewById(R.id.tvPeriode)
        rvDetail = findViewById(R.id.rvDetail)
        tvEmpty = findViewById(R.id.tvEmpty)

        rvDetail.layoutManager = LinearLayoutManager(this)

        // 2. TERIMA DATA INTENT
        val nip = intent.getStringExtra("NIP") ?: ""
        val nama = intent.getStringExtra("NAMA") ?: ""
        val tglAwal = intent.getStringExtra("TGL_AWAL") ?: ""
        val tglAkhir = intent.getStringExtra("TGL_AKHIR") ?: ""

        // 3. TAMPILKAN HEADER
        tvNama.text = nama
        tvPeriode.text = "Periode: $tglAwal s.d $tglAkhir"

        // 4. REQUEST DATA DETAIL
        loadDetail(nip, tglAwal, tglAkhir)
    }

    /**
     * The three values reach the server as form fields through getParams, and the listeners only
     * switch between the list and tvEmpty.
     */
    private fun loadDetail(nip: String, tglAwal: String, tglAkhir: String) {
        val url = "https://sekolah.example/api/kepsek/api_detail_absen_guru.php"

        val request = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    val data = json.getJSONArray("data")
                    // When the array is empty, no adapter is attached and tvEmpty keeps its layout
                    // text, because only the failure branches overwrite it.
                    if (data.length() > 0) {
                        rvDetail.adapter = DetailAdapter(data)
                        tvEmpty.visibility = View.GONE
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    tvEmpty.text = "Error Data"
                    tvEmpty.visibility = View.VISIBLE
                }
            },
            Response.ErrorListener {
                tvEmpty.text = "Gagal Koneksi Server"
                tvEmpty.visibility = View.VISIBLE
            }) {
            override fun getParams(): Map<String, String> {
                return mapOf("nip" to nip, "tgl_awal" to tglAwal, "tgl_akhir" to tglAkhir)
            }
        }
        AppRequestQueue.get(this).add(request)
    }

    /**
     * Reads rows straight from the JSONArray on every bind, so the item count is always
     * data.length() and position maps one-to-one to an array index.
     */
    inner class DetailAdapter(private val data: JSONArray) : RecyclerView.Adapter<DetailAdapter.Holder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_detail_absen_row, parent, false))
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = data.getJSONObject(position)

            // getString throws if "hari" or "tanggal_fmt" is missing, and this bind code runs
            // outside loadDetail's try block.
            holder.tvHari.text = item.getString("hari")
            holder.tvTgl.text = item.getString("tanggal_fmt")
            // The fallback "Alfa" applies only when the key is absent; a JSON null comes back as
            // the text "null", which is why the clock times are checked for "null" below.
            val status = item.optString("status", "Alfa")
            holder.tvStatus.text = status

            val jm = item.optString("jam_masuk", "-")
            val jk = item.optString("jam_keluar", "-")

            // Absence statuses never show times. Any other status shows both times, with "-" for
            // each missing one. For example, "Masuk" with jam_masuk "07:05" and a null jam_keluar
            // gives "07:05 - -".
            when (status) {
                "-", "Cuti", "Izin", "Sakit", "Alfa" -> {
                    holder.tvJam.text = "-"
                }
                else -> {
                    val masuk = if(jm != "null" && jm.isNotEmpty()) jm else "-"
                    val keluar = if(jk != "null" && jk.isNotEmpty()) jk else "-"
                    holder.tvJam.text = "$masuk - $keluar"
                }
            }

            // A new drawable is built on every bind, so recycled rows never share one mutable
            // background. The radius is in pixels.
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.RECTANGLE
            shape.cornerRadius = 10f

            // The else branch covers "Alfa", including the default for a missing status, and any
            // status not listed here.
            when (status) {
                "Selesai" -> {
                    shape.setColor("#E8F5E9".toColorInt())
                    holder.tvStatus.setTextColor("#1B5E20".toColorInt())
                }
                "Masuk" -> {
                    shape.setColor("#E3F2FD".toColorInt())
                    holder.tvStatus.setTextColor("#0D47A1".toColorInt())
                }
                "Cuti", "Izin", "Sakit" -> {
                    shape.setColor("#FFF3E0".toColorInt())
                    holder.tvStatus.setTextColor("#E65100".toColorInt())
                }
                "-" -> {
                    shape.setColor("#EEEEEE".toColorInt())
                    holder.tvStatus.setTextColor("#757575".toColorInt())
                }
                else -> {
                    shape.setColor("#FFEBEE".toColorInt())
                    holder.tvStatus.setTextColor("#D32F2F".toColorInt())
                }
            }
            holder.tvStatus.background = shape
        }

        override fun getItemCount() = data.length()

        /**
         * Looks up the four row views once for each inflated row, so binds do no view lookups.
         */
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvHari: TextView = v.findViewById(R.id.tvHari)
            val tvTgl: TextView = v.findViewById(R.id.tvTanggal)
            val tvJam: TextView = v.findViewById(R.id.tvJam)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
        }
    }
}
