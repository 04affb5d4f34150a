/*
 * Shows one teacher's journal entries for a single week. onCreate reads the NIP, NAMA and TANGGAL
 * extras, shows the name and a Monday-to-Saturday range built from the date, then posts those
 * values to the server. A response whose data array is non-empty fills the RecyclerView through
 * DetailAdapter, and each row colours a status badge by its text. The views are bound in onCreate
 * before loadDetail runs because the response callbacks write to rvDetail and tvEmpty.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.StringRequest

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class DetailJurnalGuruActivity : AppCompatActivity() {
    // Gunakan lateinit var agar tidak perlu "?." di setiap akses
    private lateinit var rvDetail: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var tvNamaGuru: TextView
    private lateinit var tvPeriode: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_detail_jurnal_guru)
        window.statusBarColor = Color.parseColor("#00695C")

        rvDetail = findViewById(R.id.rvDetail)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvNamaGuru = findViewById(R.id.tvNamaGuru)
        tvPeriode = findViewById(R.id.tvPeriode)

        rvDetail.layoutManager = LinearLayoutManager(this)

        // Gunakan '?: ""' untuk memberi nilai default jika data null
        val nip = intent.getStringExtra("NIP") ?: ""
        val nama = intent.getStringExtra("NAMA") ?: ""
        val tanggal = intent.getStringExtra("TANGGAL") ?: ""

        tvNamaGuru.text = nama

        val rangePeriode = getWeekRange(tanggal)
        tvPeriode.text = "Periode: $rangePeriode"

        loadDetail(nip, tanggal)
    }

    /**
     * Returns the Monday and Saturday around dateStr as "dd-MM-yyyy s/d dd-MM-yyyy". Example: a
     * Wednesday has DAY_OF_WEEK 4, so the offset is 2 - 4 = -2 back to Monday, then +5 days
     * reaches Saturday.
     */
    private fun getWeekRange(dateStr: String): String {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val sdfOut = SimpleDateFormat("dd-MM-yyyy", Locale.US)
            // A missing extra arrives as an empty string, which makes parse throw, and the catch
            // below then yields "-".
            val date = sdf.parse(dateStr) ?: return "-"
            val cal = Calendar.getInstance()
            cal.time = date
            val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
            // Calendar.SUNDAY is 1 and MONDAY is 2, so a Sunday needs -6 to fall back to the
            // Monday of the week that just ended.
            val offsetToMonday = if (dayOfWeek == Calendar.SUNDAY) -6 else Calendar.MONDAY - dayOfWeek
            cal.add(Calendar.DAY_OF_MONTH, offsetToMonday)
            val tglSenin = sdfOut.format(cal.time)
            cal.add(Calendar.DAY_OF_MONTH, 5)
            val tglSabtu = sdfOut.format(cal.time)
            "$tglSenin s/d $tglSabtu"
        } catch (e: Exception) { "-" }
    }

    private fun loadDetail(nip: String, tanggal: String) {
        val url = "https://sekolah.example/api/kepsek/api_laporan_jurnal.php"
        // Volley delivers both listeners on the main thread, so they can update the views
        // directly.
        val req = object : StringRequest(Method.POST, url,
            { res ->
                try {
                    val json = JSONObject(res)
                    // A missing "status" or "data" key throws and lands in the catch. An empty
                    // array only reveals tvEmpty, and the adapter is set only when rows exist.
                    if (json.getString("status") == "success") {
                        val arr = json.getJSONArray("data")
                        if (arr.length() > 0) {
                            rvDetail.adapter = DetailAdapter(arr)
                            tvEmpty.visibility = View.GONE
                        } else { tvEmpty.visibility = View.VISIBLE }
                    }
                } catch (e: Exception) { tvEmpty.text = "Error Data" }
            },
            { tvEmpty.text = "Gagal Koneksi" }) {
            // These pairs are sent as the form body of the POST, and the mode value selects the
            // weekly per-teacher detail.
            override fun getParams(): Map<String, String> {
                return mapOf("mode" to "detail_mingguan_guru", "nip" to nip, "tanggal" to tanggal)
            }
        }
        AppRequestQueue.get(this).add(req)
    }

    /**
     * Rows are read straight from the JSONArray by position. Every element must hold the keys read
     * in onBindViewHolder, because getString throws when a key is absent and only the date
     * formatting is guarded.
     */
    inner class DetailAdapter(val data: JSONArray) : RecyclerView.Adapter<DetailAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvHariTanggal: TextView = v.findViewById(R.id.tvHariTanggal)
            val tvJamKelas: TextView = v.findViewById(R.id.tvJamKelas)
            val tvMapel: TextView = v.findViewById(R.id.tvMapel)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
            val tvJamInput: TextView = v.findViewById(R.id.tvJamInput)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_detail_jurnal_guru, parent, false))
        override fun getItemCount() = data.length()

        override fun onBindViewHolder(h: VH, i: Int) {
            val item = data.getJSONObject(i)
            val tglRaw = item.getString("tanggal_konkret")

            // Turns a "yyyy-MM-dd" value into a two-digit day plus an English month abbreviation.
            // If parsing fails, the raw string is shown instead.
            val tglFmt = try {
                SimpleDateFormat("dd MMM", Locale.US).format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(tglRaw)!!)
            } catch(e: Exception) { tglRaw }

            h.tvHariTanggal.text = "${item.getString("hari")}, $tglFmt"
            h.tvJamKelas.text = "${item.getString("jam_pelajaran")} \u2022 ${item.getString("nama_kelas")}"
            h.tvMapel.text = item.getString("nama_mapel")

            val status = item.getString("status_final")
            h.tvStatus.text = status

            // A new drawable is built on each bind, so no two rows share one mutable background.
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.RECTANGLE
            shape.cornerRadius = 12f

            // Lowercasing with Locale.ROOT makes the match ignore case and stay independent of the
            // device language. Any unlisted status gets gray.
            when(status.lowercase(Locale.ROOT)) {
                "hadir" -> shape.setColor(Color.parseColor("#388E3C"))
                "terlambat" -> shape.setColor(Color.parseColor("#388E3C"))
                "izin", "sakit" -> shape.setColor(Color.parseColor("#FBC02D"))
                "alfa" -> shape.setColor(Color.parseColor("#D32F2F"))
                "jadwal belum tiba" -> shape.setColor(Color.parseColor("#D32F2F"))
                else -> shape.setColor(Color.GRAY)
            }
            h.tvStatus.background = shape

            // --- LOGIKA JAM INPUT ---
            val jamInput = item.getString("jam_input")
            // The server marks a missing input time with "-". Both branches set visibility because
            // recycled holders keep whatever visibility was set on them the previous time.
            if (jamInput != "-") {
                h.tvJamInput.text = "Diinput pukul: $jamInput WITA"
                h.tvJamInput.visibility = View.VISIBLE
            } else {
                h.tvJamInput.visibility = View.GONE
            }
        }
    }
}
