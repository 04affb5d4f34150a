/*
 * Shows the member list of one extracurricular group, fetched from a server. onCreate reads the
 * group id, name and group label from the intent, binds the views and then calls loadDataAnggota.
 * That method posts the id and group label, fills listAnggota from the JSON reply and hands the
 * list to AnggotaAdapter. Both Volley callbacks hide the progress bar and use tvEmpty for empty,
 * failed or unparsable replies. Each row shows the name, the NISN and the class, and adds the
 * group label only when one is present.
 */
package com.pelderex.app

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject

class DataAnggotaActivity : AppCompatActivity() {

    private lateinit var rvAnggota: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private val URL_GET_ANGGOTA = "https://school-portal.example/api/guru/api_get_anggota_ekskul.php"

    /**
     * Filled by loadDataAnggota and passed by reference to AnggotaAdapter.
     */
    private val listAnggota = ArrayList<AnggotaModel>()
    /**
     * Left empty when the intent lacks the extra, and still sent as ekskul_id.
     */
    private var ekskulId: String = ""
    private lateinit var tvHeader: TextView
    private var namaEkskul: String = ""
    private var namaKelompok: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_data_anggota)

        setupStatusBar()

        // Ambil Data dari Intent
        ekskulId = intent.getStringExtra("EKSKUL_ID") ?: ""
        namaEkskul = intent.getStringExtra("NAMA_EKSKUL") ?: ""
        // A missing extra becomes an empty string, which is posted as nama_kelompok.
        namaKelompok = intent.getStringExtra("KELOMPOK") ?: "" // <--- TERIMA DATA KELOMPOK

        rvAnggota = findViewById(R.id.rvAnggota)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)


        tvHeader = findViewById(R.id.tvHeaderAnggota)

        // Tampilkan Judul Header
        tvHeader.text = "Anggota: $namaEkskul"
        rvAnggota.layoutManager = LinearLayoutManager(this)

        loadDataAnggota()
    }

    /**
     * Sets a dark blue status bar and clears the light-status-bar appearance so its icons are
     * drawn light; any exception is only printed.
     */
    private fun setupStatusBar() {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor("#0D47A1")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A value of 0 under the APPEARANCE_LIGHT_STATUS_BARS mask clears just that flag.
                window.insetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
            } else {
                // Older APIs clear the same bit by ANDing with its inverse.
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Resets the UI to loading, then fills the list asynchronously from the POST reply.
     */
    private fun loadDataAnggota() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        listAnggota.clear()

        val request = object : StringRequest(Method.POST, URL_GET_ANGGOTA,
            { response ->
                progressBar.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    // Any status other than "success" shows the server message, or a fallback when
                    // there is none.
                    if (json.getString("status") == "success") {
                        val data = json.getJSONArray("data")
                        // An empty array shows a message and sets no adapter.
                        if (data.length() == 0) {
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = "Belum ada anggota terdaftar."
                        } else {
                            for (i in 0 until data.length()) {
                                val item = data.getJSONObject(i)
                                // nisn and nama_lengkap are required, and getString throws if
                                // either is absent, which lands in the parse-error branch. A
                                // missing class becomes "-".
                                listAnggota.add(AnggotaModel(
                                    item.getString("nisn"),
                                    item.getString("nama_lengkap"),
                                    item.optString("nama_kelas", "-"),
                                    item.optString("nama_kelompok", ""),
                                ))
                            }
                            // The count is written only after every row has parsed; with 3 rows it
                            // reads "Total Anggota Aktif: 3 Siswa".
                            rvAnggota.adapter = AnggotaAdapter(listAnggota)
                            findViewById<TextView>(R.id.tvSubAnggota).text = "Total Anggota Aktif: ${listAnggota.size} Siswa"
                        }
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = json.optString("message", "Gagal memuat data")
                    }
                } catch (e: Exception) {
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "Error parsing data server"
                }
            },
            {
                // Network or HTTP error, including a final timeout.
                progressBar.visibility = View.GONE
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Koneksi ke server gagal"
            }
        ) {
            // Volley form-encodes these pairs as the POST body.
            override fun getParams(): MutableMap<String, String> {
                return mutableMapOf(
                    "ekskul_id" to ekskulId,
                    "nama_kelompok" to namaKelompok)
            }
        }
        // 10000 ms timeout, 1 retry, and a backoff multiplier of 1.0, so the retry also waits 10
        // s.
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        // Volley delivers both callbacks on the main thread, so they can touch views directly.
        AppRequestQueue.get(this).add(request)
    }

    // Model Data
    data class AnggotaModel(val nisn: String, val nama: String, val kelas: String, val kelompok: String)

    // Adapter
    class AnggotaAdapter(private val list: List<AnggotaModel>) : RecyclerView.Adapter<AnggotaAdapter.Holder>() {
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama: TextView = v.findViewById(R.id.tvNamaAnggota)
            val tvNisn: TextView = v.findViewById(R.id.tvNisnAnggota)
            val tvKelasKelompok: TextView = v.findViewById(R.id.tvKelasKelompok)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_anggota_ekskul, parent, false)
            return Holder(v)
        }
        override fun onBindViewHolder(h: Holder, position: Int) {
            val item = list[position]
            h.tvNama.text = item.nama
            h.tvNisn.text = "NISN: ${item.nisn}"

            // The literal text "null" counts as no group. For example, class 7B with group A gives
            // "Kelas: 7B  |  Kel: A".
            val infoKelas = if (item.kelompok.isNotEmpty() && item.kelompok != "null") {
                "Kelas: ${item.kelas}  |  Kel: ${item.kelompok}"
            } else {
                "Kelas: ${item.kelas}"
            }
            h.tvKelasKelompok.text = infoKelas

        }
        override fun getItemCount(): Int = list.size
    }
}
