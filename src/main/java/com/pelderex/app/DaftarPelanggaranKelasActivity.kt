/*
 * Fetches a per-student tally of violations at four severity levels for the NIP stored in the
 * session, lists it, and opens a detail screen for a tapped student. onCreate binds the views and
 * calls loadData. loadData shows the spinner, posts a mode and the NIP, parses the JSON reply into
 * listData, and then either fills the list or puts a message in tvEmpty. Every outcome hides the
 * spinner and reveals either the list or the message. PelanggaranAdapter reads the same list
 * object that the activity fills.
 */
package com.pelderex.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject

class DaftarPelanggaranKelasActivity : AppCompatActivity() {

    private val URL_API = "https://school.example/api/guru/api_daftar_pelanggaran_kelas.php"

    /**
     * This list is cleared only when a reply says success, so a failed reload keeps the earlier
     * rows in memory. The adapter is handed this same list object.
     */
    private val listData = ArrayList<PelanggaranSiswaModel>()

    private lateinit var rvData: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * The four counts come straight from integer fields in the reply. The nisn field also serves
     * as the key passed to the detail screen.
     */
    data class PelanggaranSiswaModel(
        val nama    : String,
        val nisn    : String,
        val ringan  : Int,
        val sedang  : Int,
        val berat   : Int,
        val luarBiasa: Int
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_daftar_pelanggaran_kelas)

        /**
         * This flag must be set for the statusBarColor on the next line to take effect.
         */
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#E67E22")

        rvData = findViewById(R.id.rvPelanggaran)
        tvEmpty = findViewById(R.id.tvEmpty)
        progressBar = findViewById(R.id.progressBar)

        rvData.layoutManager = LinearLayoutManager(this)

        loadData()
    }

    /**
     * Starts with the spinner shown and both the list and the message hidden. Each callback below
     * then hides the spinner and reveals one of the other two.
     */
    private fun loadData() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        rvData.visibility = View.GONE

        val prefs = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        // A missing key yields an empty string, and getParams also maps null to an empty string.
        // The request therefore always carries a nip field, which may be empty.
        val nip = prefs.getString("NIP_USERNAME", "")

        val request = object : StringRequest(Method.POST, URL_API,
            { response ->
                progressBar.visibility = View.GONE
                // A missing key or a non-numeric count makes getString or getInt throw
                // JSONException, which lands in the catch below. In that case no adapter is set,
                // even if some rows were already added.
                try {
                    val json = JSONObject(response)
                    // Any other status shows the server's message. If that reply has no message
                    // key, getString throws and the parse-error text is shown instead.
                    if (json.getString("status") == "success") {
                        listData.clear()
                        val arr = json.getJSONArray("data")
                        if (arr.length() > 0) {
                            for (i in 0 until arr.length()) {
                                val item = arr.getJSONObject(i)
                                listData.add(
                                    PelanggaranSiswaModel(
                                        nama = item.getString("nama_lengkap"),
                                        nisn = item.getString("nisn"),
                                        ringan = item.getInt("ringan"),
                                        sedang = item.getInt("sedang"),
                                        berat  = item.getInt("berat"),
                                        luarBiasa = item.getInt("luar_biasa")
                                    )
                                )
                            }
                            rvData.visibility = View.VISIBLE
                            // Each successful load builds a new adapter over listData rather than
                            // notifying the existing one.
                            rvData.adapter = PelanggaranAdapter(listData)
                        } else {
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = "Tidak ada data siswa / kelas untuk di-load."
                        }
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = json.getString("message")
                    }
                } catch (e: Exception) {
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "Error parsing data: ${e.message}"
                }
            },
            {
                // This error listener runs for network or HTTP failures. It shows the same
                // connection message whatever the cause.
                progressBar.visibility = View.GONE
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Gagal memuat data. Periksa koneksi internet."
            }
        ) {
            // These pairs become the form body of the POST. The mode value selects which action
            // the endpoint performs.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "get_rekap_pelanggaran"
                params["nip"] = nip ?: ""
                return params
            }
        }

        // Sent on the app's one request queue.
        AppRequestQueue.get(this).add(request)
    }

    class PelanggaranAdapter(
        private val data: ArrayList<PelanggaranSiswaModel>
    ) : RecyclerView.Adapter<PelanggaranAdapter.Holder>() {

        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama: TextView = v.findViewById(R.id.tvNamaSiswa)
            val tvNisn: TextView = v.findViewById(R.id.tvNisn)
            val tvRingan: TextView = v.findViewById(R.id.tvRingan)
            val tvSedang: TextView = v.findViewById(R.id.tvSedang)
            val tvBerat: TextView = v.findViewById(R.id.tvBerat)
            val tvLuarBiasa: TextView = v.findViewById(R.id.tvLuarBiasa)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_pelanggaran_kelas, parent, false)
            return Holder(v)
        }

        /**
         * Every text and colour is set on each bind, in both branches, because recycled holders
         * keep the previous row's styling. For example, a row with berat 0 bound after a row with
         * berat 3 would otherwise stay red instead of grey.
         */
        override fun onBindViewHolder(h: Holder, i: Int) {
            val d = data[i]
            h.tvNama.text = d.nama
            h.tvNisn.text = "NISN: ${d.nisn}"
            h.tvRingan.text = d.ringan.toString()
            h.tvSedang.text = d.sedang.toString()
            h.tvBerat.text = d.berat.toString()
            h.tvLuarBiasa.text = d.luarBiasa.toString()

            // Differentiate zero values colors
            if (d.ringan == 0) h.tvRingan.setTextColor(Color.parseColor("#BDBDBD")) else h.tvRingan.setTextColor(Color.parseColor("#2E7D32"))
            if (d.sedang == 0) h.tvSedang.setTextColor(Color.parseColor("#BDBDBD")) else h.tvSedang.setTextColor(Color.parseColor("#F57C00"))
            if (d.berat == 0) h.tvBerat.setTextColor(Color.parseColor("#BDBDBD")) else h.tvBerat.setTextColor(Color.parseColor("#D32F2F"))
            if (d.luarBiasa == 0) h.tvLuarBiasa.setTextColor(Color.parseColor("#BDBDBD")) else h.tvLuarBiasa.setTextColor(Color.parseColor("#4A148C"))

            // The listener is replaced on every bind so that it captures this row's d. TAHUN_ID is
            // always sent as the string "0".
            h.itemView.setOnClickListener {
                val intent = Intent(h.itemView.context, DetailPelanggaranSiswaActivity::class.java)
                intent.putExtra("NISN", d.nisn)
                intent.putExtra("TAHUN_ID", "0")
                h.itemView.context.startActivity(intent)
            }
        }

        /**
         * The count follows the list passed in, which is the activity's listData.
         */
        override fun getItemCount() = data.size
    }
}
