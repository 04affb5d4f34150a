/*
 * Shows a report of teachers' teaching journals in two modes: a daily list of journal entries and
 * a weekly per-teacher recap. Both modes use one POST endpoint. loadFilters fills the class and
 * subject spinners, and loadData fetches rows that an adapter picked by the current mode renders.
 * The mode, date, selected ids and keyword live in activity fields, and getParams reads them when
 * the request body is built. Switching mode reloads at once. A new date, spinner choice or keyword
 * only takes effect on the next loadData, such as pressing the search button.
 */
package com.pelderex.app

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity holding all filter state. Its two inner adapters read that state and call back into it:
 * the daily rows open showPhotoDialog, and the recap rows read currentDate.
 */
class LaporanJurnalActivity : AppCompatActivity() {

    private lateinit var rgMode: RadioGroup
    private lateinit var layoutFilterHarian: LinearLayout
    private lateinit var spKelas: Spinner
    private lateinit var spMapel: Spinner
    private lateinit var etKeyword: EditText
    private lateinit var btnDate: TextView
    private lateinit var btnCari: Button
    private lateinit var rvData: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var headerMingguan: LinearLayout

    /**
     * Either "harian" or "mingguan". It is sent as the mode parameter and also chooses which
     * adapter renders the response.
     */
    private var currentMode = "harian"
    /**
     * yyyy-MM-dd text of the picked day. It stays empty until onCreate fills it, and is sent as
     * tanggal and passed on as TANGGAL.
     */
    private var currentDate = ""
    /**
     * Holds the picked day, so the date picker reopens at the last chosen date.
     */
    private val calendar = Calendar.getInstance()

    /**
     * The name and id lists run in parallel, so index i of a name list matches index i of its id
     * list. Index 0 is always the "all" entry, whose id is "".
     */
    private val listKelasNama = ArrayList<String>()
    private val listKelasId = ArrayList<String>()
    private val listMapelNama = ArrayList<String>()
    private val listMapelId = ArrayList<String>()
    /**
     * An empty id means "all". Both ids stay empty until a spinner reports a selection.
     */
    private var selectedKelasId = ""
    private var selectedMapelId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_laporan_jurnal)

        window.statusBarColor = Color.parseColor("#00695C")

        initViews()
        setupListeners()

        // Locale.US fixes the digits and symbols of the formatted date, whatever the device
        // locale.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        currentDate = sdf.format(calendar.time)
        btnDate.text = currentDate

        // Both requests start together, so the first data load may go out before the spinners are
        // filled and sends empty ids, which means all classes and subjects.
        loadFilters()
        loadData()
    }

    private fun initViews() {
        rgMode = findViewById(R.id.rgMode)
        layoutFilterHarian = findViewById(R.id.layoutFilterHarian)
        spKelas = findViewById(R.id.spKelas)
        spMapel = findViewById(R.id.spMapel)
        etKeyword = findViewById(R.id.etKeyword)
        btnDate = findViewById(R.id.btnDate)
        btnCari = findViewById(R.id.btnCari)
        rvData = findViewById(R.id.rvData)
        tvEmpty = findViewById(R.id.tvEmpty)
        headerMingguan = findViewById(R.id.headerMingguan)

        // Without a layout manager the RecyclerView would lay out no rows.
        rvData.layoutManager = LinearLayoutManager(this)
    }

    private fun setupListeners() {
        // The adapter is dropped first so rows built with the other mode's layout are not left on
        // screen while the new request runs.
        rgMode.setOnCheckedChangeListener { _, checkedId ->
            rvData.adapter = null
            // Any checked id other than rbHarian is treated as the weekly mode.
            if (checkedId == R.id.rbHarian) {
                currentMode = "harian"
                layoutFilterHarian.visibility = View.VISIBLE
                headerMingguan.visibility = View.GONE
            } else {
                currentMode = "mingguan"
                layoutFilterHarian.visibility = View.GONE
                headerMingguan.visibility = View.VISIBLE
            }
            loadData()
        }

        btnDate.setOnClickListener {
            val dpd = DatePickerDialog(this, { _, year, month, dayOfMonth ->
                calendar.set(year, month, dayOfMonth)
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                currentDate = sdf.format(calendar.time)
                btnDate.text = currentDate
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            dpd.show()
        }

        spKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The guard skips positions beyond the id list. Position 0 maps to "", the "all"
                // entry.
                if (position < listKelasId.size) selectedKelasId = listKelasId[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        spMapel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position < listMapelId.size) selectedMapelId = listMapelId[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        btnCari.setOnClickListener { loadData() }
    }

    private fun loadFilters() {
        // The same endpoint as loadData. The mode parameter tells the two calls apart.
        val url = "https://sekolah.example/api/kepsek/api_laporan_jurnal.php"
        val req = object : StringRequest(Method.POST, url, { res ->
            try {
                val json = JSONObject(res)
                val data = json.getJSONObject("data")
                
                val arrKelas = data.getJSONArray("kelas")
                // The lists are cleared before refilling so a repeated call does not duplicate
                // entries. The "Semua Kelas" entry is added first so it sits at index 0.
                listKelasNama.clear(); listKelasId.clear()
                listKelasNama.add("Semua Kelas"); listKelasId.add("") // Default Empty for All
                for (i in 0 until arrKelas.length()) {
                    val item = arrKelas.getJSONObject(i)
                    listKelasNama.add(item.getString("nama_kelas"))
                    listKelasId.add(item.getString("kelas_id"))
                }
                
                // Override getView & getDropDownView to force dark text
                val adapterKelas = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listKelasNama) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val view = super.getView(position, convertView, parent) as TextView
                        view.setTextColor(Color.parseColor("#333333")) // Warna Hitam Teks
                        return view
                    }
                    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val view = super.getDropDownView(position, convertView, parent) as TextView
                        view.setTextColor(Color.parseColor("#333333"))
                        return view
                    }
                }
                adapterKelas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spKelas.adapter = adapterKelas

                // Built the same way as the class list: cleared, "all" first, then one name/id
                // pair per JSON item.
                val arrMapel = data.getJSONArray("mapel")
                listMapelNama.clear(); listMapelId.clear()
                listMapelNama.add("Semua Mapel"); listMapelId.add("") // Default Empty for All
                for (i in 0 until arrMapel.length()) {
                    val item = arrMapel.getJSONObject(i)
                    listMapelNama.add(item.getString("nama_mapel"))
                    listMapelId.add(item.getString("mapel_id"))
                }
                
                // Override getView & getDropDownView to force dark text
                val adapterMapel = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listMapelNama) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val view = super.getView(position, convertView, parent) as TextView
                        view.setTextColor(Color.parseColor("#333333"))
                        return view
                    }
                    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val view = super.getDropDownView(position, convertView, parent) as TextView
                        view.setTextColor(Color.parseColor("#333333"))
                        return view
                    }
                }
                adapterMapel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spMapel.adapter = adapterMapel

            } catch (e: Exception) { e.printStackTrace() }
        }, { }) {
            // filter_data asks the endpoint for the class and subject lists instead of journal
            // rows.
            override fun getParams(): Map<String, String> = mapOf("mode" to "filter_data")
        }
        AppRequestQueue.get(this).add(req)
    }

    private fun loadData() {
        // Shows the loading text in place of the list until the response arrives.
        tvEmpty.text = "Memuat data..."
        tvEmpty.visibility = View.VISIBLE
        rvData.visibility = View.GONE

        val url = "https://sekolah.example/api/kepsek/api_laporan_jurnal.php"
        val req = object : StringRequest(Method.POST, url, { res ->
            try {
                val json = JSONObject(res)
                // When status is anything other than "success", nothing changes, so "Memuat
                // data..." stays on screen.
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    if (arr.length() > 0) {
                        tvEmpty.visibility = View.GONE
                        rvData.visibility = View.VISIBLE
                        // The adapter is chosen from currentMode as it stands when the response
                        // arrives, not when the request was sent.
                        if (currentMode == "harian") {
                            rvData.adapter = HarianAdapter(arr)
                        } else {
                            rvData.adapter = MingguanAdapter(arr)
                        }
                    } else {
                        // An empty array shows the empty-state text instead of an empty list.
                        tvEmpty.text = "Data Kosong / Tidak Ditemukan"
                        tvEmpty.visibility = View.VISIBLE
                        rvData.visibility = View.GONE
                    }
                }
            } catch (e: Exception) { 
                // Only the text changes here. The visibility of tvEmpty and rvData stays as it was
                // set earlier in this call.
                tvEmpty.text = "Error Parsing Data"
                e.printStackTrace() 
            }
        }, {
            // On a network or HTTP error, the loading text is replaced.
            tvEmpty.text = "Gagal Koneksi Server"
        }) {
            // The fields are read when the body is built, so the values are the ones current at
            // send time. An empty kelas_id or mapel_id stands for "all".
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "mode" to currentMode,
                    "tanggal" to currentDate,
                    "kelas_id" to selectedKelasId,
                    "mapel_id" to selectedMapelId,
                    "keyword" to etKeyword.text.toString()
                )
            }
        }
        AppRequestQueue.addLatest(this, req)
    }

    private fun showPhotoDialog(url: String) {
        val dialog = Dialog(this)
        // The title feature must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_foto_zoom)
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val imgZoom = dialog.findViewById<ImageView>(R.id.imgZoom)
        val btnClose = dialog.findViewById<ImageView>(R.id.btnClose)

        // Glide.with(this) ties the image load to the activity's lifecycle.
        Glide.with(this).load(url).into(imgZoom)
        btnClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Renders one daily journal entry per JSONArray element.
     */
    inner class HarianAdapter(val data: JSONArray) : RecyclerView.Adapter<HarianAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvJamKelas: TextView = v.findViewById(R.id.tvJamKelas) 
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
            val tvNama: TextView = v.findViewById(R.id.tvNamaGuru)
            val tvMapel: TextView = v.findViewById(R.id.tvMapel)
            val tvMateri: TextView = v.findViewById(R.id.tvMateri)
            val imgBukti: ImageView = v.findViewById(R.id.imgBukti)
            val cardFoto: CardView = v.findViewById(R.id.cardFoto)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_jurnal_harian, parent, false))
        }

        override fun getItemCount(): Int = data.length()

        override fun onBindViewHolder(holder: VH, position: Int) {
            // jam_pelajaran, nama_kelas, nama_guru, nama_mapel and status_guru are read with
            // getString, so every element must have them. The other fields use optString defaults.
            val item = data.getJSONObject(position)
            
            holder.tvJamKelas.text = "${item.getString("jam_pelajaran")} \u2022 ${item.getString("nama_kelas")}"
            holder.tvNama.text = item.getString("nama_guru")
            holder.tvMapel.text = item.getString("nama_mapel")
            
            val status = item.getString("status_guru")
            val jamInput = item.optString("jam_input", "-")
            
            // The time is appended only when it is present and the teacher has filled in the
            // journal. For example, "Hadir" with "07:15" shows "Hadir (07:15)", while "Belum
            // Mengisi" always shows as is.
            if (jamInput != "-" && status != "Belum Mengisi") {
                holder.tvStatus.text = "$status ($jamInput)"
            } else {
                holder.tvStatus.text = status
            }

            // A fresh drawable on every bind keeps one row's badge colour from being shared with
            // another recycled holder.
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.RECTANGLE
            shape.cornerRadius = 16f
            
            // The match ignores case, so "Belum Mengisi" hits "belum mengisi". Any status not
            // listed gets a gray badge.
            when(status.lowercase()) {
                "hadir" -> shape.setColor(Color.parseColor("#388E3C")) 
                "izin" -> shape.setColor(Color.parseColor("#FBC02D"))
                "sakit" -> shape.setColor(Color.parseColor("#FBC02D"))
                "alfa" -> shape.setColor(Color.parseColor("#D32F2F"))
                "terlambat" -> shape.setColor(Color.parseColor("#388E3C"))
                "belum mengisi" -> shape.setColor(Color.parseColor("#D32F2F"))
                else -> shape.setColor(Color.GRAY)
            }
            holder.tvStatus.background = shape

            val materi = item.optString("materi_ajar", "")
            // An empty or missing materi_ajar shows the placeholder.
            holder.tvMateri.text = if (materi.isNotEmpty()) materi else "(Belum ada materi)"

            val urlFoto = item.optString("foto_url", "")
            // Both branches set visibility because holders are recycled. A holder that showed a
            // photo must be hidden again for a row without one.
            if (urlFoto.isNotEmpty()) {
                holder.cardFoto.visibility = View.VISIBLE
                Glide.with(holder.itemView.context).load(urlFoto).into(holder.imgBukti)
                // The listener captures this bind's URL, so a tap zooms the photo of the row now
                // shown.
                holder.cardFoto.setOnClickListener { showPhotoDialog(urlFoto) }
            } else {
                holder.cardFoto.visibility = View.GONE
            }
        }
    }

    /**
     * Renders the weekly recap, one row per teacher with scheduled, present and absent totals.
     * Tapping a row opens that teacher's detail.
     */
    inner class MingguanAdapter(val data: JSONArray) : RecyclerView.Adapter<MingguanAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama: TextView = v.findViewById(R.id.tvNama)
            val tvJadwal: TextView = v.findViewById(R.id.tvJadwal)
            val tvHadir: TextView = v.findViewById(R.id.tvHadir)
            val tvTidakHadir: TextView = v.findViewById(R.id.tvTidakHadir)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_rekap_jurnal, parent, false))
        }
        override fun getItemCount(): Int = data.length()
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = data.getJSONObject(position)
            holder.tvNama.text = item.getString("nama_lengkap")
            // The totals are read as strings and shown unchanged, with no arithmetic done here.
            holder.tvJadwal.text = item.getString("total_jadwal")
            holder.tvHadir.text = item.getString("total_hadir")
            holder.tvTidakHadir.text = item.getString("total_tidak_hadir")
            
            // currentDate is read when the tap happens, so the detail screen gets the date picked
            // at that moment, not at bind time.
            holder.itemView.setOnClickListener {
                val intent = Intent(holder.itemView.context, DetailJurnalGuruActivity::class.java)
                // optString gives "" when nip is absent, so NIP is always a non-null string.
                intent.putExtra("NIP", item.optString("nip"))
                intent.putExtra("NAMA", item.getString("nama_lengkap"))
                intent.putExtra("TANGGAL", currentDate)
                holder.itemView.context.startActivity(intent)
            }
        }
    }
}
