/*
 * Shows the student roster for one class schedule, lets the teacher mark each student's attendance
 * status, and sends the marks back to the server. onCreate reads the teacher's NIP from shared
 * preferences and the schedule id from the intent, sets up the list and the save button, and then
 * calls loadDataSiswa. That call posts mode get_siswa_kelas and fills listSiswa from the JSON
 * "data" array. The adapter edits those same Siswa objects when a status is tapped, so
 * simpanDataAbsensi only has to serialize listSiswa and post it with mode submit_absensi.
 */
package com.pelderex.app

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.toolbox.StringRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity owns listSiswa. loadDataSiswa refills it, the adapter reads it and changes its
 * entries, and simpanDataAbsensi reads it back, all through the same reference.
 */
class AbsensiKelasActivity : AppCompatActivity() {

    /**
     * These lateinit views are assigned in onCreate before loadDataSiswa runs or any click can
     * happen.
     */
    private lateinit var rvDaftarSiswa: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnSimpan: Button

    /**
     * Stays 0 when the intent has no JADWAL_ID, and 0 is then sent as-is in both requests.
     */
    private var jadwalId: Int = 0
    /**
     * Sent as the nip parameter in both requests. It is an empty string when no session value is
     * stored.
     */
    private var sessionNip = ""

    /**
     * One endpoint serves both operations, and the mode parameter selects which one runs.
     */
    private val URL_API = "https://school.example/api/guru/api_absensi_kelas.php"
    /**
     * The adapter gets this exact list, not a copy, so clear() and add() here show up in the rows
     * after notifyDataSetChanged.
     */
    private val listSiswa = ArrayList<Siswa>()
    private lateinit var adapter: AbsensiAdapter

    // Data Class
    data class Siswa(
        val nisn: String,
        val nama: String,
        var status: String,
        val isLocked: Int,
        val keterangan: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_absensi_kelas)

        /**
         * statusBarColor only takes effect while the window draws the system bar backgrounds, so
         * this flag is set first.
         */
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        /**
         * getString can return null, and the elvis operator turns that into an empty string.
         */
        sessionNip = sharedPref.getString("NIP_USERNAME", "") ?: ""

        // Ambil data dari Intent
        jadwalId = intent.getIntExtra("JADWAL_ID", 0)
        /**
         * The title falls back to these defaults when the intent extra is missing.
         */
        val namaMapel = intent.getStringExtra("MAPEL") ?: "Mapel"
        val namaKelas = intent.getStringExtra("KELAS") ?: "Kelas"

        // Set Judul Header
        findViewById<TextView>(R.id.tvJudulMapelAbsen).text = namaMapel
        findViewById<TextView>(R.id.tvJudulKelasAbsen).text = namaKelas

        rvDaftarSiswa = findViewById(R.id.rvDaftarSiswa)
        progressBar = findViewById(R.id.progressBarAbsen)
        btnSimpan = findViewById(R.id.btnSimpanSemuaAbsen)

        /**
         * Built with the listSiswa reference, so the adapter and the activity share one mutable
         * list.
         */
        adapter = AbsensiAdapter(listSiswa)
        rvDaftarSiswa.layoutManager = LinearLayoutManager(this)
        rvDaftarSiswa.adapter = adapter

        /**
         * Each tap sends whatever statuses are in listSiswa at that moment.
         */
        btnSimpan.setOnClickListener { simpanDataAbsensi() }

        /**
         * Called last, because the request callbacks touch progressBar and adapter, which must
         * already be set up.
         */
        loadDataSiswa()
    }

    // 1. AMBIL DAFTAR SISWA & STATUS ABSEN TERAKHIR
    private fun loadDataSiswa() {
        progressBar.visibility = View.VISIBLE
        // Clearing and notifying before the request keeps old rows off the screen while the load
        // runs.
        listSiswa.clear()
        adapter.notifyDataSetChanged()

        // An anonymous subclass is used so getParams can supply the POST form fields that Volley
        // sends as the request body.
        val request = object : StringRequest(Method.POST, URL_API,
            { response ->
                progressBar.visibility = View.GONE
                try {
                    val jsonResponse = JSONObject(response)
                    // Any status other than "success" shows the server's message. A missing key
                    // makes getString throw, and the catch below handles it.
                    if (jsonResponse.getString("status") == "success") {
                        val jsonArray = jsonResponse.getJSONArray("data")
                        for (i in 0 until jsonArray.length()) {
                            val obj = jsonArray.getJSONObject(i)
                            // getString and getInt throw when a key is missing or has the wrong
                            // type. That ends the loop and goes to the "Error Parsing Data" toast.
                            listSiswa.add(Siswa(
                                obj.getString("nisn"),
                                obj.getString("nama"),
                                obj.getString("status"),      // Status terakhir (Hadir/Sakit/Izin/Alpa)
                                obj.getInt("is_locked"),      // Kunci dari sistem (0/1)
                                obj.getString("keterangan")   // Pesan dari sistem
                            ))
                        }
                        // The adapter is notified once, after the whole array has been added.
                        adapter.notifyDataSetChanged()
                    } else {
                        Toast.makeText(this, jsonResponse.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error Parsing Data", Toast.LENGTH_SHORT).show()
                }
            },
            {
                // The error listener hides the spinner too, so a failed load does not leave it
                // showing.
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Gagal koneksi ke server", Toast.LENGTH_SHORT).show()
            }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "get_siswa_kelas"
                params["jadwal_id"] = jadwalId.toString()
                params["nip"] = sessionNip
                return params
            }
        }
        AppRequestQueue.get(this).add(request)
    }

    // 2. SIMPAN ABSENSI KE SERVER
    private fun simpanDataAbsensi() {
        // The button is disabled while the request is in flight so it cannot be submitted twice.
        // Both callbacks re-enable it.
        btnSimpan.isEnabled = false
        btnSimpan.text = "MENYIMPAN..."

        val jsonArray = JSONArray()
        // Every student is sent, including locked ones. Their status is still the one loaded from
        // the server, because their buttons are disabled. For example, two rows give
        // [{"nisn":…,"status":"Hadir","is_locked":0},{"nisn":…,"status":"Sakit","is_locked":1}].
        for (siswa in listSiswa) {
            val obj = JSONObject()
            obj.put("nisn", siswa.nisn)
            obj.put("status", siswa.status)
            obj.put("is_locked", siswa.isLocked)
            jsonArray.put(obj)
        }
        // The JSON is built once, before the request. getParams sends this string, so a tap made
        // after pressing save does not change what is submitted.
        val absensiDataJson = jsonArray.toString()

        val request = object : StringRequest(Method.POST, URL_API,
            { response ->
                btnSimpan.isEnabled = true
                btnSimpan.text = "SIMPAN ABSENSI KELAS"
                try {
                    val jsonResponse = JSONObject(response)
                    if (jsonResponse.getString("status") == "success") {
                        // The dialog cannot be cancelled, so OK, which calls finish, is the only
                        // way to dismiss it.
                        AlertDialog.Builder(this)
                            .setTitle("Sukses")
                            .setMessage("Absensi kelas berhasil disimpan!")
                            .setPositiveButton("OK") { _, _ -> finish() }
                            .setCancelable(false)
                            .show()
                    } else {
                        Toast.makeText(this, jsonResponse.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    // Shows the exception message, for example when the response is not valid JSON
                    // or has no status key.
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            },
            {
                btnSimpan.isEnabled = true
                btnSimpan.text = "SIMPAN ABSENSI KELAS"
                Toast.makeText(this, "Gagal koneksi ke server", Toast.LENGTH_SHORT).show()
            }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "submit_absensi"
                params["jadwal_id"] = jadwalId.toString()
                params["absensi_data"] = absensiDataJson
                params["nip"] = sessionNip
                return params
            }
        }
        AppRequestQueue.get(this).add(request)
    }

    // 3. ADAPTER RECYCLERVIEW (CUSTOM COLORING)
    inner class AbsensiAdapter(private val list: ArrayList<Siswa>) : RecyclerView.Adapter<AbsensiAdapter.Holder>() {

        /**
         * Holds the row views so setStatusWarna and onBindViewHolder can change them without
         * looking them up again.
         */
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val tvNama: TextView = view.findViewById(R.id.tvNamaSiswa)
            val tvNisn: TextView = view.findViewById(R.id.tvNisn)
            val tvKetSistem: TextView = view.findViewById(R.id.tvKeteranganSistem)
            val btnHadir: TextView = view.findViewById(R.id.btnStatusHadir)
            val btnSakit: TextView = view.findViewById(R.id.btnStatusSakit)
            val btnIzin: TextView = view.findViewById(R.id.btnStatusIzin)
            val btnAlpa: TextView = view.findViewById(R.id.btnStatusAlpa)

            /**
             * Resets all four buttons to the inactive colors and then highlights the one that
             * matches. A status that matches none of the four cases leaves every button grey. It
             * always writes statusTerpilih into list[position]. During binding this writes back
             * the same value, and on a click it records the new choice for simpanDataAbsensi.
             */
            fun setStatusWarna(statusTerpilih: String, position: Int) {
                val warnaMati = Color.parseColor("#E0E0E0")
                val teksMati = Color.parseColor("#333333")

                // Reset ke Warna Mati
                btnHadir.setBackgroundColor(warnaMati); btnHadir.setTextColor(teksMati)
                btnSakit.setBackgroundColor(warnaMati); btnSakit.setTextColor(teksMati)
                btnIzin.setBackgroundColor(warnaMati); btnIzin.setTextColor(teksMati)
                btnAlpa.setBackgroundColor(warnaMati); btnAlpa.setTextColor(teksMati)

                // Warna Aktif (Hijau, Kuning, Biru, Merah)
                val teksNyala = Color.WHITE
                when (statusTerpilih) {
                    "Hadir" -> {
                        btnHadir.setBackgroundColor(Color.parseColor("#10B981")); btnHadir.setTextColor(teksNyala)
                    }
                    "Sakit" -> {
                        btnSakit.setBackgroundColor(Color.parseColor("#F59E0B")); btnSakit.setTextColor(teksNyala)
                    }
                    "Izin" -> {
                        btnIzin.setBackgroundColor(Color.parseColor("#3B82F6")); btnIzin.setTextColor(teksNyala)
                    }
                    "Alpa" -> {
                        btnAlpa.setBackgroundColor(Color.parseColor("#EF4444")); btnAlpa.setTextColor(teksNyala)
                    }
                }

                // Update Data di List
                list[position].status = statusTerpilih
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_siswa_absen, parent, false)
            return Holder(view)
        }

        /**
         * Every branch sets the enabled state, alpha and visibility explicitly, because holders
         * are reused and would otherwise keep the previous row's state.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val siswa = list[position]
            holder.tvNama.text = siswa.nama
            holder.tvNisn.text = "NISN: ${siswa.nisn}"

            // Panggil setup warna awal
            holder.setStatusWarna(siswa.status, position)

            // Only the value 1 locks a row, and any other value is treated as editable.
            if (siswa.isLocked == 1) {
                // LOGIKA JIKA TERKUNCI
                holder.btnHadir.isEnabled = false
                holder.btnSakit.isEnabled = false
                holder.btnIzin.isEnabled = false
                holder.btnAlpa.isEnabled = false

                holder.btnHadir.alpha = 0.5f
                holder.btnSakit.alpha = 0.5f
                holder.btnIzin.alpha = 0.5f
                holder.btnAlpa.alpha = 0.5f

                // A locked row always shows the server's keterangan, even when it is empty.
                holder.tvKetSistem.visibility = View.VISIBLE
                holder.tvKetSistem.text = siswa.keterangan
                holder.tvKetSistem.setBackgroundColor(Color.parseColor("#FFEEEE")) // Latar Merah Muda
                holder.tvKetSistem.setTextColor(Color.parseColor("#E60000")) // Teks Merah
            } else {
                // LOGIKA NORMAL (Warna leluasa diubah-ubah)
                holder.btnHadir.isEnabled = true
                holder.btnSakit.isEnabled = true
                holder.btnIzin.isEnabled = true
                holder.btnAlpa.isEnabled = true

                holder.btnHadir.alpha = 1.0f
                holder.btnSakit.alpha = 1.0f
                holder.btnIzin.alpha = 1.0f
                holder.btnAlpa.alpha = 1.0f

                // In an editable row the note appears only when keterangan is not empty.
                if (siswa.keterangan.isNotEmpty()) {
                    holder.tvKetSistem.visibility = View.VISIBLE
                    holder.tvKetSistem.text = siswa.keterangan
                    holder.tvKetSistem.setBackgroundColor(Color.parseColor("#E0F2FE")) // Latar Biru Muda
                    holder.tvKetSistem.setTextColor(Color.parseColor("#0078A8"))       // Teks Biru
                } else {
                    holder.tvKetSistem.visibility = View.GONE
                }

                // Each listener captures the position at bind time and updates both the colors and
                // the matching list entry.
                holder.btnHadir.setOnClickListener { holder.setStatusWarna("Hadir", position) }
                holder.btnSakit.setOnClickListener { holder.setStatusWarna("Sakit", position) }
                holder.btnIzin.setOnClickListener { holder.setStatusWarna("Izin", position) }
                holder.btnAlpa.setOnClickListener { holder.setStatusWarna("Alpa", position) }
            }
        }

        /**
         * The count comes from the shared list, so it changes as soon as loadDataSiswa clears or
         * fills it.
         */
        override fun getItemCount(): Int = list.size
    }
}
