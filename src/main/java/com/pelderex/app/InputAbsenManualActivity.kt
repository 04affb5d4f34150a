/*
 * Shows one activity session's student list for an extracurricular group and posts each attendance
 * choice to the server as soon as it is made. onCreate reads the group and session identifiers
 * from the launching Intent, then loadDataSiswa fetches the students by POST and fills listSiswa.
 * The adapter receives that same list, and its radio-group callback calls updateAbsensiServer with
 * one student's new status. Each update is a separate request carrying the NIP stored in the
 * session preferences. A successful update shows nothing, and only a failed request shows a toast.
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
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject

class InputAbsenManualActivity : AppCompatActivity() {

    private lateinit var rvSiswa: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvHeader: TextView
    private lateinit var tvMateri: TextView

    private val URL_GET_LIST = "https://school.example/api/guru/api_get_list_siswa_absensi.php"
    private val URL_UPDATE   = "https://school.example/api/guru/api_update_absen_manual.php"

    /**
     * The same instance is handed to the adapter, and the adapter writes each changed status back
     * into these objects.
     */
    private val listSiswa = arrayListOf<SiswaAbsenModel>()
    private var ekskulId    = ""
    private var kegiatanId  = ""
    private var namaKelompok = ""
    private var namaEkskul  = ""
    private var materiKegiatan = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_input_absen_manual)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        // A missing extra becomes an empty string and is still sent as a request parameter; only
        // the materi falls back to "-", which is used just for display.
        ekskulId       = intent.getStringExtra("EKSKUL_ID") ?: ""
        kegiatanId     = intent.getStringExtra("KEGIATAN_ID") ?: ""
        namaKelompok   = intent.getStringExtra("KELOMPOK") ?: ""
        namaEkskul     = intent.getStringExtra("NAMA_EKSKUL") ?: ""
        materiKegiatan = intent.getStringExtra("MATERI") ?: "-"

        rvSiswa     = findViewById(R.id.rvSiswa)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty     = findViewById(R.id.tvEmpty)
        tvHeader    = findViewById(R.id.tvHeaderManual)
        tvMateri    = findViewById(R.id.tvMateriManual)

        tvHeader.text  = "Absensi: $namaEkskul"
        tvMateri.text  = "Kegiatan: $materiKegiatan"

        rvSiswa.layoutManager = LinearLayoutManager(this)
        loadDataSiswa()
    }

    private fun loadDataSiswa() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility     = View.GONE
        // Clearing first means a repeated load replaces the rows rather than appending a second
        // copy of every student.
        listSiswa.clear()

        val request = object : StringRequest(Method.POST, URL_GET_LIST,
            Response.Listener { response ->
                progressBar.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    // getString throws when "status" is absent, so such a reply falls into the
                    // catch below and shows the generic data error.
                    if (json.getString("status") == "success") {
                        val dataArray = json.getJSONArray("data")
                        if (dataArray.length() == 0) {
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text       = "Tidak ada siswa di kelompok ini."
                        } else {
                            // getString throws when nisn or nama_lengkap is missing, which ends
                            // the loop and skips setting the adapter. A missing status_kehadiran
                            // becomes "Belum", which the adapter shows as no selection.
                            for (i in 0 until dataArray.length()) {
                                val item = dataArray.getJSONObject(i)
                                listSiswa.add(
                                    SiswaAbsenModel(
                                        nisn   = item.getString("nisn"),
                                        nama   = item.getString("nama_lengkap"),
                                        status = item.optString("status_kehadiran", "Belum")
                                    )
                                )
                            }
                            // The adapter is created only when at least one row arrived, and the
                            // callback forwards just the student's nisn and the chosen status.
                            rvSiswa.adapter = AbsenManualAdapter(listSiswa) { siswa, newStatus ->
                                updateAbsensiServer(siswa.nisn, newStatus)
                            }
                        }
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                        // The server's own message is shown when it sends one, otherwise a fixed
                        // fallback.
                        tvEmpty.text       = json.optString("message", "Gagal memuat data.")
                    }
                } catch (e: Exception) {
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text       = "Error Data dari server."
                }
            },
            Response.ErrorListener {
                progressBar.visibility = View.GONE
                tvEmpty.visibility     = View.VISIBLE
                tvEmpty.text           = "Gagal terhubung ke server."
            }) {
            // Volley form-encodes this map as the POST body.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "ekskul_id"     to ekskulId,
                    "kegiatan_id"   to kegiatanId,
                    "nama_kelompok" to namaKelompok
                )
            }
        }
        // This is a 10 s timeout with one retry. A 1.0 backoff multiplier doubles the second
        // attempt's timeout to 20 s, about 30 s at most.
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        AppRequestQueue.get(this).add(request)
    }

    private fun updateAbsensiServer(nisn: String, status: String) {
        // The NIP is read again on every change, and it is sent as an empty string when no session
        // value is stored.
        val nipAkun = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
            .getString("NIP_USERNAME", "") ?: ""

        val request = object : StringRequest(Method.POST, URL_UPDATE,
            Response.Listener { /* Silent success */ },
            Response.ErrorListener {
                Toast.makeText(this@InputAbsenManualActivity, "Gagal sinkron absen $nisn", Toast.LENGTH_SHORT).show()
            }) {
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "nisn"        to nisn,
                    "kegiatan_id" to kegiatanId,
                    "status"      to status,
                    "nip"         to nipAkun
                )
            }
        }
        // With zero retries each change gets a single 10 s attempt, and a timeout goes straight to
        // the toast.
        request.retryPolicy = DefaultRetryPolicy(10000, 0, 1.0f)
        AppRequestQueue.get(this).add(request)
    }

    /**
     * status is a var so the adapter can record the user's choice, and a row scrolled back into
     * view then shows that choice rather than the value loaded from the server.
     */
    data class SiswaAbsenModel(
        val nisn: String,
        val nama: String,
        var status: String  // Hadir / Sakit / Izin / Alpa / Belum
    )

    class AbsenManualAdapter(
        private val list: List<SiswaAbsenModel>,
        private val onStatusChange: (SiswaAbsenModel, String) -> Unit
    ) : RecyclerView.Adapter<AbsenManualAdapter.Holder>() {

        /**
         * The three view lookups run once per holder, not on every bind.
         */
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama    : TextView   = v.findViewById(R.id.tvNamaSiswa)
            val tvNisn    : TextView   = v.findViewById(R.id.tvNisn)
            val rgAbsen   : RadioGroup = v.findViewById(R.id.rgAbsen)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_siswa_absen_manual, parent, false)
            return Holder(v)
        }

        /**
         * Rows are recycled, so every bind resets the text, the checked button and the listener
         * for the item now at this position.
         */
        override fun onBindViewHolder(h: Holder, position: Int) {
            val item = list[position]
            h.tvNama.text = item.nama
            h.tvNisn.text = "NISN: ${item.nisn}"

            // Reset listener dulu agar set state tidak memicu update
            h.rgAbsen.setOnCheckedChangeListener(null)

            // Set state berdasarkan status dari server
            when (item.status) {
                "Hadir" -> h.rgAbsen.check(R.id.rbHadir)
                "Sakit" -> h.rgAbsen.check(R.id.rbSakit)
                "Izin"  -> h.rgAbsen.check(R.id.rbIzin)
                "Alpa"  -> h.rgAbsen.check(R.id.rbAlpa)
                else    -> h.rgAbsen.clearCheck()
            }

            // Set listener baru
            h.rgAbsen.setOnCheckedChangeListener { _, checkedId ->
                val newStatus = when (checkedId) {
                    // The ids map back to the same four strings the bind step checks for, so a
                    // status round-trips between model and radio group unchanged.
                    R.id.rbHadir -> "Hadir"
                    R.id.rbSakit -> "Sakit"
                    R.id.rbIzin  -> "Izin"
                    R.id.rbAlpa  -> "Alpa"
                    else         -> "hapus" // Jika tidak ada yang dipilih / di-clear
                }

                // Updating the model before the callback keeps the list in step with what was
                // sent, so a later rebind shows the same choice.
                item.status = newStatus
                onStatusChange(item, newStatus)
            }
        }

        /**
         * The count is read from the shared list, so it reflects whatever loadDataSiswa last put
         * in it.
         */
        override fun getItemCount() = list.size
    }
}
