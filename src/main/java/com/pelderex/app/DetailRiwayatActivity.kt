/*
 * Shows the students' attendance for one session, chosen by the group, session and ekskul IDs
 * passed in the Intent. The header (date, topic, H/S/I/A recap) is filled straight from Intent
 * extras. The student list is fetched with a form POST through Volley. On success, the JSON array
 * is parsed into SiswaRiwayatModel rows that DetailRiwayatAdapter shows. Any other outcome hides
 * the progress bar and puts a message in tvEmpty instead.
 */
package com.pelderex.app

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
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject

class DetailRiwayatActivity : AppCompatActivity() {

    private lateinit var rvSiswa: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvTanggal: TextView
    private lateinit var tvMateri: TextView
    private lateinit var tvRekap: TextView

    private val URL_GET_LIST = "https://school.example/api/guru/api_get_list_siswa_absensi.php"

    /**
     * The adapter is given this same list object, so clearing or filling it here changes what the
     * adapter reads.
     */
    private val listSiswa = ArrayList<SiswaRiwayatModel>()

    // Data dari Intent
    private var ekskulId = ""
    private var kegiatanId = ""
    private var namaKelompok = ""
    private var tanggalFmt = ""
    private var materi = ""
    /**
     * These counts come only from the Intent extras, with 0 when an extra is absent; the server
     * response never changes them.
     */
    private var hadirCount = 0; private var sakitCount = 0; private var izinCount = 0; private var alphaCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_detail_riwayat)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        // Ambil Data Intent
        ekskulId = intent.getStringExtra("EKSKUL_ID") ?: ""
        kegiatanId = intent.getStringExtra("KEGIATAN_ID") ?: ""
        namaKelompok = intent.getStringExtra("KELOMPOK") ?: ""
        tanggalFmt = intent.getStringExtra("TANGGAL") ?: "" // Muncul di UI
        materi = intent.getStringExtra("MATERI") ?: ""

        // Ambil Rekap Statistik
        hadirCount = intent.getIntExtra("H", 0)
        sakitCount = intent.getIntExtra("S", 0)
        izinCount = intent.getIntExtra("I", 0)
        alphaCount = intent.getIntExtra("A", 0)

        rvSiswa = findViewById(R.id.rvSiswaRiwayat)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvTanggal = findViewById(R.id.tvTanggalDetail)
        tvMateri = findViewById(R.id.tvMateriDetail)
        tvRekap = findViewById(R.id.tvRekapDetail)

        tvTanggal.text = tanggalFmt
        tvMateri.text = "Materi: $materi"

        // Tampilkan Rekap Text
        val total = hadirCount + sakitCount + izinCount + alphaCount
        // The total is the plain sum of the four counts, e.g. H=20, S=1, I=2, A=0 gives "Total: 23
        // Siswa".
        tvRekap.text = "Total: $total Siswa  |  H:$hadirCount  S:$sakitCount  I:$izinCount  A:$alphaCount"

        rvSiswa.layoutManager = LinearLayoutManager(this)
        // The layout manager must be set before loadData can attach an adapter.
        loadData()
    }

    /**
     * Resets the screen to its loading state, then sends the request. The listeners below run on
     * the main thread when Volley delivers the response or the error.
     */
    private fun loadData() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        // Without this, each reload would add the new rows after the old ones.
        listSiswa.clear()

        val request = object : StringRequest(Method.POST, URL_GET_LIST,
            Response.Listener { response ->
                progressBar.visibility = View.GONE
                try {
                    val jsonResponse = JSONObject(response)
                    // getString throws if "status" is missing, which sends control to the catch
                    // block below.
                    if (jsonResponse.getString("status") == "success") {
                        val dataArray = jsonResponse.getJSONArray("data")

                        // An empty array shows tvEmpty with whatever text it already has, not a
                        // server message.
                        if (dataArray.length() == 0) {
                            tvEmpty.visibility = View.VISIBLE
                        } else {
                            for (x in 0 until dataArray.length()) {
                                val item = dataArray.getJSONObject(x)
                                listSiswa.add(SiswaRiwayatModel(
                                    item.getString("nisn"),
                                    item.getString("nama_lengkap"),
                                    item.getString("nama_kelas"),
                                    item.optString("nama_kelompok", ""), // Tampilkan Kelompok jika ada
                                    item.getString("status_kehadiran")
                                ))
                            }
                            // A new adapter is attached on each successful load, over the
                            // now-filled shared list.
                            rvSiswa.adapter = DetailRiwayatAdapter(listSiswa)
                        }
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                        // Uses the server's "message" if present, else the local fallback text.
                        tvEmpty.text = jsonResponse.optString("message", "Gagal mengambil data")
                    }
                } catch (e: Exception) {
                    // Catches malformed JSON, any missing required key and non-object array
                    // entries. Rows added before the failure stay in listSiswa but get no adapter.
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "Error format data"
                }
            },
            Response.ErrorListener {
                // Runs for network failures, timeouts and non-2xx responses once the retry policy
                // gives up.
                progressBar.visibility = View.GONE
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Gagal memuat data dari server"
            }) {
            // Volley form-encodes this map as the POST body. Empty strings are sent when an extra
            // was missing.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "ekskul_id" to ekskulId,
                    "kegiatan_id" to kegiatanId,
                    "nama_kelompok" to namaKelompok
                )
            }
        }
        // The first try waits 10 s, and there is one retry. With multiplier 1.0, Volley doubles
        // the timeout to 20 s for that retry.
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        // Sent on the app's one request queue.
        AppRequestQueue.get(this).add(request)
    }

    // --- MODEL & ADAPTER ---
    data class SiswaRiwayatModel(val nisn: String, val nama: String, val kelas: String, val kelompok: String, val status: String)

    /**
     * Binds each model to a row of item_siswa_riwayat, with no click handling.
     */
    class DetailRiwayatAdapter(private val list: List<SiswaRiwayatModel>) : RecyclerView.Adapter<DetailRiwayatAdapter.Holder>() {
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama: TextView = v.findViewById(R.id.tvNamaSiswa)
            val tvNisn: TextView = v.findViewById(R.id.tvNisn)
            val tvKelas: TextView = v.findViewById(R.id.tvKelasKelompok)
            val tvStatus: TextView = v.findViewById(R.id.tvStatusAbsen)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_siswa_riwayat, parent, false)
            return Holder(view)
        }
        /**
         * The class line gets " | Kel: <kelompok>" only when kelompok is non-empty and not the
         * literal text "null". For example, kelas "X IPA 1" with kelompok "A" gives "X IPA 1 |
         * Kel: A".
         */
        override fun onBindViewHolder(h: Holder, position: Int) {
            val item = list[position]
            h.tvNama.text = item.nama
            h.tvNisn.text = "NISN: ${item.nisn}"

            // Gabungkan Kelas dan Kelompok
            val infoTambahan = if (item.kelompok.isNotEmpty() && item.kelompok != "null") {
                "${item.kelas} | Kel: ${item.kelompok}"
            } else {
                item.kelas
            }
            h.tvKelas.text = infoTambahan
            // The status text is matched exactly, including case, to pick the badge colour. Any
            // value other than the four listed gets the grey default.
            h.tvStatus.text = item.status

            // Warna Status
            when(item.status) {
                "Alpa" -> h.tvStatus.setBackgroundColor(Color.parseColor("#D32F2F"))
                "Sakit" -> h.tvStatus.setBackgroundColor(Color.parseColor("#F57C00"))
                "Izin" -> h.tvStatus.setBackgroundColor(Color.parseColor("#1976D2"))
                "Hadir" -> h.tvStatus.setBackgroundColor(Color.parseColor("#2E7D32"))
                else -> h.tvStatus.setBackgroundColor(Color.parseColor("#9E9E9E"))
            }
        }
        /**
         * The count comes from the shared list, so it matches whatever loadData last put there.
         */
        override fun getItemCount(): Int = list.size
    }
}
