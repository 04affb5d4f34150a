/*
 * Runs a teacher's grade-entry screen against one server script, choosing the action by the "mode"
 * POST field. The session NIP and user id are read from shared preferences, then the filter data
 * fills a chain of spinners: year, subject, class, then grade title. Each selection fills the next
 * spinner. The chosen ids and the resolved title sit in activity fields that every request's
 * getParams reads at send time, so they must be set before a request is queued. Student rows live
 * in one list shared with the RecyclerView adapter. Actions on the selected title load, save,
 * delete or export its grades.
 */
package com.pelderex.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request goes to the same endpoint, and the POST "mode" field tells the server which action
 * to perform.
 */
class InputNilaiActivity : AppCompatActivity() {

    private val BASE_URL = "https://sekolah.example/api"
    private lateinit var spTahun: Spinner
    private lateinit var spMapel: Spinner
    private lateinit var spKelas: Spinner
    private lateinit var spRiwayatJudul: Spinner
    private lateinit var etJudulBaru: EditText
    private lateinit var btnHapusJudul: ImageButton
    private lateinit var btnLoadSiswa: Button
    private lateinit var rvSiswa: RecyclerView
    private lateinit var etKetGlobal: EditText
    private lateinit var btnSimpan: Button
    private lateinit var btnDownloadNilai: Button

    /**
     * Shared by reference with InputNilaiAdapter, so clearing or filling it and then calling
     * notifyDataSetChanged keeps the table in step.
     */
    private val listSiswa = ArrayList<SiswaNilaiModel>()
    /**
     * Raw year objects kept in the same order as the items in spTahun, so the spinner's selected
     * position indexes straight into this list.
     */
    private val listTahun = ArrayList<JSONObject>()
    /**
     * Schedule entries carrying mapel_id, nama_mapel, kelas_id and nama_kelas; they are the only
     * source for both the subject and class spinners.
     */
    private val listJadwal = ArrayList<JSONObject>()

    /**
     * Position 0 is always the "+ BUAT JUDUL BARU" placeholder and later positions are titles
     * already saved, matching the positions in spRiwayatJudul.
     */
    private val listRiwayatJudul = ArrayList<String>()

    /**
     * An empty string means nothing is chosen yet; the guards at the top of the loading methods
     * check these before sending anything.
     */
    private var selectedTahunId = ""
    private var selectedMapelId = ""
    private var selectedKelasId = ""
    /**
     * Resolved again just before each load, save or export, because getParams reads it only when
     * the request is built.
     */
    private var finalJenisNilai = ""

    private var sessionNip = ""
    private var sessionUserId = ""

    private lateinit var adapter: InputNilaiAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_input_nilai)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        val pref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        sessionNip = pref.getString("NIP_USERNAME", "") ?: ""
        // A missing USER_ID gives 0, which is sent as the string "0".
        sessionUserId = pref.getInt("USER_ID", 0).toString()

        initViews()
        // initViews must run first, because the filter response writes into spinners and adapters
        // that initViews looks up.
        loadFilters()
    }

    /**
     * Both overrides cast to TextView, which relies on simple_spinner_dropdown_item having a
     * TextView as its root view.
     */
    private fun getCustomAdapter(items: List<String>): ArrayAdapter<String> {
        return object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                view.setTextColor(Color.BLACK)
                view.textSize = 14f
                view.setPadding(10, 10, 10, 10)
                return view
            }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent) as TextView
                view.setTextColor(Color.BLACK)
                view.setBackgroundColor(Color.WHITE)
                view.setPadding(30, 30, 30, 30)
                return view
            }
        }
    }

    private fun initViews() {
        spTahun = findViewById(R.id.spTahun)
        spMapel = findViewById(R.id.spMapel)
        spKelas = findViewById(R.id.spKelas)
        spRiwayatJudul = findViewById(R.id.spRiwayatJudul)
        etJudulBaru = findViewById(R.id.etJudulBaru)
        btnHapusJudul = findViewById(R.id.btnHapusJudul)
        btnLoadSiswa = findViewById(R.id.btnLoadSiswa)
        rvSiswa = findViewById(R.id.rvInputNilai)
        etKetGlobal = findViewById(R.id.etKeteranganGlobal)
        btnSimpan = findViewById(R.id.btnSimpanNilai)
        btnDownloadNilai = findViewById(R.id.btnDownloadNilai)

        rvSiswa.layoutManager = LinearLayoutManager(this)
        // The adapter receives the same listSiswa instance, not a copy of it.
        adapter = InputNilaiAdapter(listSiswa)
        rvSiswa.adapter = adapter

        spRiwayatJudul.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // The placeholder means a new title, so there are no saved grades to show; any
                // other position loads that title's saved grades at once.
                if (pos == 0) {
                    etJudulBaru.visibility = View.VISIBLE
                    btnHapusJudul.visibility = View.GONE

                    // PASTIKAN LIST KOSONG SAAT BUAT JUDUL BARU
                    listSiswa.clear()
                    adapter.notifyDataSetChanged()
                } else {
                    etJudulBaru.visibility = View.GONE
                    btnHapusJudul.visibility = View.VISIBLE

                    // AUTO TAMPILKAN DATA (Agar nama siswa muncul otomatis)
                    loadDataSiswa()
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        btnHapusJudul.setOnClickListener { confirmDeleteJudul() }
        btnLoadSiswa.setOnClickListener { loadDataSiswa() }
        btnSimpan.setOnClickListener { simpanSemuaNilai() }

        btnDownloadNilai.setOnClickListener { downloadNilaiSiswa() }
    }

    /**
     * On success it fills listTahun and the display names side by side, selects the first year
     * whose is_aktif is 1 (or leaves position 0 if none is), then stores the schedule and builds
     * the subject spinner, which starts the cascade.
     */
    private fun loadFilters() {
        val url = "$BASE_URL/guru/api_input_nilai.php"
        val req = object : StringRequest(Method.POST, url, Response.Listener { res ->
            try {
                val json = JSONObject(res)
                if (json.getString("status") == "success") {
                    val data = json.getJSONObject("data")
                    val arrTahun = data.getJSONArray("tahun")
                    listTahun.clear()
                    val sTahun = ArrayList<String>()
                    for (i in 0 until arrTahun.length()) {
                        val obj = arrTahun.getJSONObject(i)
                        listTahun.add(obj)
                        sTahun.add(obj.getString("display"))
                    }
                    spTahun.adapter = getCustomAdapter(sTahun)
                    // For example, years [2022/2023 is_aktif 0, 2023/2024 is_aktif 1] give
                    // selection 1.
                    for (i in listTahun.indices) { if (listTahun[i].getInt("is_aktif") == 1) { spTahun.setSelection(i); break } }

                    val arrJadwal = data.getJSONArray("jadwal")
                    listJadwal.clear()
                    for (i in 0 until arrJadwal.length()) listJadwal.add(arrJadwal.getJSONObject(i))
                    setupSpinnerMapel()
                } else { Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show() }
            } catch (e: Exception) { Toast.makeText(this, "Gagal load filter", Toast.LENGTH_SHORT).show() }
        }, Response.ErrorListener { Toast.makeText(this, "Koneksi Error", Toast.LENGTH_SHORT).show() }) {
            // Volley calls getParams when it builds the body, so the current session values are
            // sent.
            override fun getParams(): MutableMap<String, String> { val params = HashMap<String, String>(); params["mode"] = "get_filters"; params["nip"] = sessionNip; params["user_id"] = sessionUserId; return params }
        }
        AppRequestQueue.get(this).add(req)
    }

    /**
     * Keys on mapel_id, so a subject taught in several classes appears once, and a later entry's
     * name replaces an earlier one. HashMap iteration decides the order of the spinner items, not
     * the server's order.
     */
    private fun setupSpinnerMapel() {
        val mapelUnik = HashMap<String, String>()
        for (item in listJadwal) { mapelUnik[item.getString("mapel_id")] = item.getString("nama_mapel") }
        val namaMapel = ArrayList(mapelUnik.values)

        // No listener is attached in this case, so selectedMapelId keeps its previous value and
        // the class and title steps are not started.
        if (namaMapel.isEmpty()) { spMapel.adapter = getCustomAdapter(listOf("Tidak ada Jadwal")); return }
        spMapel.adapter = getCustomAdapter(namaMapel)
        spMapel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                val selectedName = namaMapel[pos]
                var targetId = ""
                // Maps the shown name back to an id by scanning the map; if two ids share a name,
                // the first one met in iteration order is used.
                for ((mId, mName) in mapelUnik) { if (mName == selectedName) { targetId = mId; break } }
                selectedMapelId = targetId
                setupSpinnerKelas(targetId)
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    /**
     * listKelasFilter and namaKelas grow together, so a spinner position maps to its kelas_id. For
     * example, entries (M1,7A), (M2,7A), (M1,8B) with mapelId M1 give [7A, 8B].
     */
    private fun setupSpinnerKelas(mapelId: String) {
        val listKelasFilter = ArrayList<JSONObject>(); val namaKelas = ArrayList<String>()
        for (item in listJadwal) { if (item.getString("mapel_id") == mapelId) { listKelasFilter.add(item); namaKelas.add(item.getString("nama_kelas")) } }
        spKelas.adapter = getCustomAdapter(namaKelas)
        spKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Picking a class is the only trigger that refreshes the title history; spTahun
                // has no listener, so the year is read only when a request is made.
                selectedKelasId = listKelasFilter[pos].getString("kelas_id")
                getRiwayatJenisNilai()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    private fun getRiwayatJenisNilai() {
        // Returns quietly until the year list, subject and class are all known.
        if(listTahun.isEmpty() || selectedMapelId.isEmpty() || selectedKelasId.isEmpty()) return
        selectedTahunId = listTahun[spTahun.selectedItemPosition].getString("tahun_id")

        val url = "$BASE_URL/guru/api_input_nilai.php"
        val req = object : StringRequest(Method.POST, url, Response.Listener { res ->
            try {
                val json = JSONObject(res)
                // The list is reset with the placeholder even when the status is not success, so
                // the spinner always offers the new-title option. Parse errors and network errors
                // leave the previous list untouched.
                listRiwayatJudul.clear(); listRiwayatJudul.add("+ BUAT JUDUL BARU")
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    for (i in 0 until arr.length()) listRiwayatJudul.add(arr.getString(i))
                }
                spRiwayatJudul.adapter = getCustomAdapter(listRiwayatJudul)
            } catch (e: Exception) {}
        }, Response.ErrorListener {}) {
            override fun getParams(): MutableMap<String, String> { val params = HashMap<String, String>(); params["mode"] = "get_riwayat_jenis"; params["nip"] = sessionNip; params["tahun_id"] = selectedTahunId; params["mapel_id"] = selectedMapelId; params["kelas_id"] = selectedKelasId; return params }
        }
        // Queued through addLatest rather than through add as the other requests are.
        AppRequestQueue.addLatest(this, req)
    }

    private fun loadDataSiswa() {
        if(listTahun.isEmpty() || selectedMapelId.isEmpty() || selectedKelasId.isEmpty() || spRiwayatJudul.selectedItemPosition < 0) return
        val pos = spRiwayatJudul.selectedItemPosition
        // For example, position 2 resolves to listRiwayatJudul[2], the second saved title.
        finalJenisNilai = if (pos == 0) etJudulBaru.text.toString().trim() else listRiwayatJudul[pos]

        if (finalJenisNilai.isEmpty()) {
            // The field error appears only for a typed title; an empty saved title just returns.
            if (pos == 0) { etJudulBaru.error = "Judul wajib diisi!"; etJudulBaru.requestFocus() }
            return
        }

        selectedTahunId = listTahun[spTahun.selectedItemPosition].getString("tahun_id")
        val url = "$BASE_URL/guru/api_input_nilai.php"

        // Kosongkan tabel sebelum minta data baru
        listSiswa.clear()
        // The table is emptied before the request, so rows from the previous title are not shown
        // while the new ones load.
        adapter.notifyDataSetChanged()
        btnLoadSiswa.text = "MEMUAT..."

        val req = object : StringRequest(Method.POST, url, Response.Listener { res ->
            btnLoadSiswa.text = "TAMPILKAN DATA SISWA"
            try {
                val json = JSONObject(res)
                if (json.getString("status") == "success") {
                    val arrData = json.getJSONArray("data")
                    // A missing keterangan_global becomes an empty note.
                    etKetGlobal.setText(json.optString("keterangan_global", ""))

                    for (i in 0 until arrData.length()) {
                        val obj = arrData.getJSONObject(i)
                        listSiswa.add(SiswaNilaiModel(obj.getString("nisn"), obj.getString("nama_lengkap"), obj.getString("nilai")))
                    }
                    adapter.notifyDataSetChanged()

                    // The toast appears only when existing grades for a saved title came back.
                    if (pos > 0 && listSiswa.isNotEmpty()) {
                        Toast.makeText(this, "Data nilai lama berhasil dimuat", Toast.LENGTH_SHORT).show()
                    }
                } else { Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show() }
            } catch (e: Exception) { Toast.makeText(this, "Format Server Salah", Toast.LENGTH_SHORT).show() }
        }, Response.ErrorListener { btnLoadSiswa.text = "TAMPILKAN DATA SISWA"; Toast.makeText(this, "Koneksi Terputus", Toast.LENGTH_SHORT).show() }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "get_siswa"; params["nip"] = sessionNip; params["user_id"] = sessionUserId
                params["tahun_id"] = selectedTahunId; params["mapel_id"] = selectedMapelId; params["kelas_id"] = selectedKelasId
                params["jenis_nilai"] = finalJenisNilai
                return params
            }
        }
        AppRequestQueue.get(this).add(req)
    }

    private fun confirmDeleteJudul() {
        val pos = spRiwayatJudul.selectedItemPosition
        // The delete button is visible only when a saved title (position above 0) is selected, so
        // this reads a real title and not the placeholder.
        val judulHapus = listRiwayatJudul[pos]
        AlertDialog.Builder(this)
            .setTitle("Hapus Nilai?")
            .setMessage("Anda yakin ingin menghapus seluruh nilai siswa untuk '$judulHapus' di kelas ini?")
            .setPositiveButton("Hapus") { _, _ -> deleteJudulNilai(judulHapus) }
            .setNegativeButton("Batal", null).show()
    }

    private fun deleteJudulNilai(judulHapus: String) {
        val url = "$BASE_URL/guru/api_input_nilai.php"
        val req = object : StringRequest(Method.POST, url, Response.Listener { res ->
            try {
                val json = JSONObject(res)
                if (json.getString("status") == "success") {
                    Toast.makeText(this, "Nilai berhasil dihapus", Toast.LENGTH_SHORT).show()
                    // Refreshing the history rebuilds the title spinner without the deleted title.
                    getRiwayatJenisNilai()
                } else { Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {}
        }, Response.ErrorListener { Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show() }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                // Uses the stored year, subject and class ids from the last selection, together
                // with the title passed in.
                params["mode"] = "delete_jenis_nilai"; params["nip"] = sessionNip; params["tahun_id"] = selectedTahunId
                params["mapel_id"] = selectedMapelId; params["kelas_id"] = selectedKelasId; params["jenis_nilai"] = judulHapus
                return params
            }
        }
        AppRequestQueue.get(this).add(req)
    }

    private fun simpanSemuaNilai() {
        if (listSiswa.isEmpty()) { Toast.makeText(this, "Tidak ada data untuk disimpan", Toast.LENGTH_SHORT).show(); return }
        val pos = spRiwayatJudul.selectedItemPosition
        // The title is resolved the same way as in loadDataSiswa, so a typed new title becomes a
        // saved one once this request succeeds.
        finalJenisNilai = if (pos == 0) etJudulBaru.text.toString().trim() else listRiwayatJudul[pos]
        if (finalJenisNilai.isEmpty()) { etJudulBaru.error = "Judul wajib diisi!"; return }

        // The button stays disabled until the response or error listener re-enables it, which
        // blocks repeated submits while one is in flight.
        btnSimpan.isEnabled = false; btnSimpan.text = "MENYIMPAN..."

        // Built from adapter.getAllData() before the request is queued, so edits made after
        // pressing save are not included. For example, two rows give
        // [{"nisn":"A","nilai":"80"},{"nisn":"B","nilai":"75"}].
        val jsonArray = JSONArray()
        for (item in adapter.getAllData()) {
            val obj = JSONObject(); obj.put("nisn", item.nisn); obj.put("nilai", item.nilai); jsonArray.put(obj)
        }

        val url = "$BASE_URL/guru/api_input_nilai.php"
        val req = object : StringRequest(Method.POST, url, Response.Listener { res ->
            btnSimpan.isEnabled = true; btnSimpan.text = "SIMPAN SEMUA NILAI"
            try {
                val json = JSONObject(res)
                if (json.getString("status") == "success") {
                    Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                    // Reloading the history makes a newly saved title appear in the dropdown.
                    getRiwayatJenisNilai()
                } else { Toast.makeText(this, "Gagal: ${json.getString("message")}", Toast.LENGTH_LONG).show() }
            } catch (e: Exception) {}
        }, Response.ErrorListener { btnSimpan.isEnabled = true; btnSimpan.text = "SIMPAN SEMUA NILAI"; Toast.makeText(this, "Gagal koneksi. Cek internet.", Toast.LENGTH_SHORT).show() }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "submit_nilai"; params["nip"] = sessionNip; params["user_id"] = sessionUserId
                // selectedTahunId is not re-read here; it holds the value set by the last history
                // load or student load.
                params["tahun_id"] = selectedTahunId; params["mapel_id"] = selectedMapelId; params["kelas_id"] = selectedKelasId
                params["jenis_nilai"] = finalJenisNilai; params["keterangan_global"] = etKetGlobal.text.toString()
                // The whole grade array travels as one string field of the form body.
                params["data_nilai_json"] = jsonArray.toString()
                return params
            }
        }
        AppRequestQueue.get(this).add(req)
    }

    private fun downloadNilaiSiswa() {
        if(listTahun.isEmpty() || selectedMapelId.isEmpty() || selectedKelasId.isEmpty() || spRiwayatJudul.selectedItemPosition < 0) {
            Toast.makeText(this, "Tunggu hingga data selesai dimuat", Toast.LENGTH_SHORT).show()
            return
        }

        val pos = spRiwayatJudul.selectedItemPosition
        finalJenisNilai = if (pos == 0) etJudulBaru.text.toString().trim() else listRiwayatJudul[pos]
        // Position 0 is rejected even when a title is typed, because only saved titles have grades
        // to export.
        if (finalJenisNilai.isEmpty() || pos == 0) {
            Toast.makeText(this, "Silakan pilih Judul Nilai yang sudah ada dari dropdown untuk diunduh", Toast.LENGTH_LONG).show()
            return
        }

        selectedTahunId = listTahun[spTahun.selectedItemPosition].getString("tahun_id")
        // Only the title is percent-encoded; for example, "UH 1" becomes "UH%201". The ids and NIP
        // go into the query string as they are.
        val encodeJudul = Uri.encode(finalJenisNilai)
        val urlExport = "$BASE_URL/guru/api_export_nilai.php?tahun_id=$selectedTahunId&mapel_id=$selectedMapelId&kelas_id=$selectedKelasId&jenis_nilai=$encodeJudul&nip=$sessionNip"

        // The export is a GET URL handed to whatever app handles ACTION_VIEW for it, rather than a
        // Volley request.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(urlExport)
        startActivity(intent)
        Toast.makeText(this, "Membuka browser untuk mengunduh PDF...", Toast.LENGTH_SHORT).show()
    }
}
