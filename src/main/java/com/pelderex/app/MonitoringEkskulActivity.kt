/*
 * Shows extracurricular activities for one chosen group at a time, with their attendance totals,
 * and an optional date filter. Startup fetches the group list, selects the first group and loads
 * its activities. Tapping a group chip or pulling to refresh reloads those activities. Each load
 * refills a master list, rebuilds the date spinner and copies the matching rows into the list the
 * activity adapter reads. Tapping an activity opens a bottom sheet that fetches per-student
 * attendance. All three requests post to one endpoint and choose the operation with a "mode"
 * parameter.
 */
package com.pelderex.app

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.toolbox.StringRequest
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject

/**
 * Holds every list and view as fields because the network callbacks and the adapters' click
 * lambdas change them after onCreate has returned.
 */
class MonitoringEkskulActivity : AppCompatActivity() {

    private lateinit var rvFilter: RecyclerView
    private lateinit var rvKegiatan: RecyclerView
    /**
     * Both adapters are created in initViews and never replaced, so later loads only change the
     * backing lists and call notifyDataSetChanged.
     */
    private lateinit var adapterFilter: FilterEkskulAdapter
    private lateinit var adapterKegiatan: KegiatanEkskulAdapter

    private lateinit var swipeRefresh : SwipeRefreshLayout
    private lateinit var tvEmpty : TextView

    // --- KOMPONEN FILTER TANGGAL ---
    private lateinit var layoutFilterTanggal: LinearLayout
    private lateinit var spFilterTanggal: Spinner

    /**
     * Filled only by loadFilters; FilterEkskulAdapter holds this same list and changes the
     * isSelected flags on its elements.
     */
    private val listFilter = ArrayList<FilterEkskul>()

    // Master = semua data dari server, Display = data yang tampil setelah filter tanggal
    private val listKegiatanMaster = ArrayList<KegiatanEkskul>()
    /**
     * Always a subset of listKegiatanMaster, rebuilt by filterListByDate; it is the list
     * KegiatanEkskulAdapter reads.
     */
    private val listKegiatanDisplay = ArrayList<KegiatanEkskul>()

    /**
     * An empty value means no group has been chosen yet, so pull-to-refresh fetches the group list
     * instead of activities.
     */
    private var selectedEkskulId = ""

    private val URL_API = "https://school.example/api/kepsek/api_ekskul_kepsek.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_monitoring_ekskul)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#00695C")

        initViews()
        // The views must be bound first, because the response callback of loadFilters uses
        // swipeRefresh, the adapters and the date filter views.
        loadFilters()
    }

    private fun initViews() {
        rvFilter = findViewById(R.id.rvFilterEkskul)
        rvKegiatan = findViewById(R.id.rvKegiatan)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        tvEmpty = findViewById(R.id.tvEmpty)

        // INIT KOMPONEN FILTER TANGGAL
        layoutFilterTanggal = findViewById(R.id.layoutFilterTanggal)
        spFilterTanggal = findViewById(R.id.spFilterTanggal)

        // Adapter Filter Ekskul
        adapterFilter = FilterEkskulAdapter(listFilter) { data ->
            selectedEkskulId = data.id
            loadKegiatan(data.id)
        }
        rvFilter.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvFilter.adapter = adapterFilter

        // Adapter Kegiatan
        adapterKegiatan = KegiatanEkskulAdapter(listKegiatanDisplay) { data ->
            // Saat diklik -> tampilkan detail absensi di BottomSheet
            showBottomSheetDetail(data.id, data.materi)
        }
        rvKegiatan.layoutManager = LinearLayoutManager(this)
        rvKegiatan.adapter = adapterKegiatan

        swipeRefresh.setOnRefreshListener {
            if (selectedEkskulId.isNotEmpty()) {
                loadKegiatan(selectedEkskulId)
            } else {
                loadFilters()
            }
        }

        // LISTENER SPINNER TANGGAL
        spFilterTanggal.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Setting a new spinner adapter or calling setSelection can also trigger this
            // listener, so filterListByDate may run more than once per load; it clears the display
            // list first, so a repeat gives the same result.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedDate = spFilterTanggal.selectedItem.toString()
                filterListByDate(selectedDate)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    // --- FUNGSI FILTER TANGGAL ---
    private fun setupDateFilter() {
        // With no activities there are no dates, so the whole filter row is hidden instead of
        // offering only the catch-all option.
        if (listKegiatanMaster.isEmpty()) {
            layoutFilterTanggal.visibility = View.GONE
            return
        }

        layoutFilterTanggal.visibility = View.VISIBLE

        // Ambil daftar tanggal unik (Distinct)
        val uniqueDates = listKegiatanMaster.map { it.tanggal }.distinct()

        // Buat daftar opsi dropdown
        val options = ArrayList<String>()
        // Index 0 is always this catch-all label; loadKegiatan selects position 0 and
        // filterListByDate compares against this same literal.
        options.add("Semua Tanggal")
        options.addAll(uniqueDates)

        // Adapter Spinner (Teks gelap agar terbaca)
        val adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, options) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                view.setTextColor(Color.parseColor("#333333"))
                return view
            }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent) as TextView
                view.setTextColor(Color.parseColor("#333333")) // Gelap
                view.setPadding(30, 30, 30, 30) // Padding biar lega
                return view
            }
        }
        spFilterTanggal.adapter = adapter
    }

    /**
     * Matching is plain string equality on the formatted date from the server. For example, if the
     * master holds D1, D1 and D2 and D2 is chosen, one row is shown.
     */
    private fun filterListByDate(date: String) {
        listKegiatanDisplay.clear()

        if (date == "Semua Tanggal") {
            listKegiatanDisplay.addAll(listKegiatanMaster)
        } else {
            // Filter hanya yang tanggalnya sama
            for (item in listKegiatanMaster) {
                if (item.tanggal == date) {
                    listKegiatanDisplay.add(item)
                }
            }
        }

        adapterKegiatan.notifyDataSetChanged()

        // This message refers to the chosen date. The load path in loadKegiatan sets its own
        // message for a group that has no activities.
        if (listKegiatanDisplay.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            tvEmpty.text = "Tidak ada kegiatan pada tanggal ini."
        } else {
            tvEmpty.visibility = View.GONE
        }
    }

    /**
     * Takes effect only when status is "success": the previous chips are replaced, and the first
     * chip becomes the selection. Any other status or a parse error leaves the chips as they were.
     */
    private fun loadFilters() {
        val req = object : StringRequest(Method.POST, URL_API, { resp ->
            // A pull-to-refresh may have started this load; loadKegiatan below turns it on again.
            swipeRefresh.isRefreshing = false
            try {
                val json = JSONObject(resp)
                if (json.getString("status") == "success") {
                    listFilter.clear()
                    val arr = json.getJSONArray("data")
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        listFilter.add(FilterEkskul(obj.getString("ekskul_id"), obj.getString("nama_ekskul")))
                    }
                    // Pre-selects the first group so the screen is never left without activities
                    // when groups exist. If the list is empty, selectedEkskulId keeps its earlier
                    // value.
                    if (listFilter.isNotEmpty()) {
                        listFilter[0].isSelected = true
                        selectedEkskulId = listFilter[0].id
                        loadKegiatan(selectedEkskulId)
                    }
                    adapterFilter.notifyDataSetChanged()
                }
            } catch (e: Exception) { }
        }, { swipeRefresh.isRefreshing = false }) {
            override fun getParams() = hashMapOf("mode" to "get_filter_ekskul")
        }
        AppRequestQueue.get(this).add(req)
    }

    /**
     * Shows the refresh spinner and hides the empty text and date filter for the whole request;
     * the response or error callback turns the spinner off again.
     */
    private fun loadKegiatan(id: String) {
        swipeRefresh.isRefreshing = true
        tvEmpty.visibility = View.GONE
        layoutFilterTanggal.visibility = View.GONE // Sembunyikan dulu saat loading

        val req = object : StringRequest(Method.POST, URL_API, StringRequest@{ resp ->
            swipeRefresh.isRefreshing = false
            try {
                // A body that starts with "<" is read as a markup error page rather than JSON; it
                // only shows a toast and keeps the current lists.
                if (resp.trim().startsWith("<")) {
                    Toast.makeText(this, "Kesalahan Server", Toast.LENGTH_SHORT).show()
                    return@StringRequest
                }
                val json = JSONObject(resp)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")

                    // 1. Kosongkan Master
                    listKegiatanMaster.clear()

                    // 2. Isi Data dari Server
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        // The time range joins two fields. For example, a start of 14:00 and an
                        // end of 15:30 are stored as "14:00 - 15:30". Group and teacher fall back
                        // to "-" and "Guru" when absent. The four attendance counts stay strings.
                        listKegiatanMaster.add(KegiatanEkskul(
                            obj.getString("kegiatan_id"),
                            obj.getString("tanggal_format"),
                            "${obj.getString("jam_mulai")} - ${obj.getString("jam_selesai")}",
                            obj.getString("materi"),
                            obj.optString("nama_kelompok", "-"),
                            obj.optString("nama_guru", "Guru"),
                            obj.getString("hadir"),
                            obj.getString("sakit"),
                            obj.getString("izin"),
                            obj.getString("alpa")
                        ))
                    }

                    // 3. SETUP FILTER & TAMPILKAN
                    setupDateFilter()

                    // Reset ke "Semua Tanggal" & Tampilkan
                    spFilterTanggal.setSelection(0)
                    // Called directly as well as through the spinner listener, so the rows appear
                    // even if the spinner does not report a selection.
                    filterListByDate("Semua Tanggal")

                } else {
                    // Clears both lists so that rows from the previous group do not stay on screen
                    // under the "no activities" message.
                    listKegiatanMaster.clear() // Bersihkan jika gagal
                    listKegiatanDisplay.clear()
                    adapterKegiatan.notifyDataSetChanged()

                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "Belum ada kegiatan."
                }
            } catch (e: Exception) {
                // The message is shown, but the lists keep whatever they held before the failed
                // parse.
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Error data."
            }
        }, {
            swipeRefresh.isRefreshing = false
        }) {
            override fun getParams() = hashMapOf("mode" to "get_kegiatan_by_ekskul", "ekskul_id" to id)
        }
        AppRequestQueue.get(this).add(req)
    }

    /**
     * Builds a new dialog, list and adapter on every tap. The dialog opens at once, and its rows
     * appear when the request below returns, because the callback adds to listDetail.
     */
    private fun showBottomSheetDetail(kegiatanId: String, materi: String) {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_absensi, null)

        val tvTitle = view.findViewById<TextView>(R.id.tvDetailTitle)
        val rvDetail = view.findViewById<RecyclerView>(R.id.rvDetailAbsen)

        tvTitle.text = "Detail: $materi"

        // Captured by both the local adapter and the response callback, so each dialog owns its
        // own rows.
        val listDetail = ArrayList<DetailAbsensi>()

        // Adapter Detail Simple (Teks gelap)
        val adapterDetail = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val v = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
                return object : RecyclerView.ViewHolder(v) {}
            }
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item = listDetail[position]
                val t1 = holder.itemView.findViewById<TextView>(android.R.id.text1)
                val t2 = holder.itemView.findViewById<TextView>(android.R.id.text2)

                t1.text = item.nama
                t1.setTextColor(Color.parseColor("#333333"))
                t1.setTypeface(null, Typeface.BOLD)

                t2.text = "${item.kelas} - ${item.status}"
                // Colors the class and status line by exact status text. A status outside these
                // four gets no color call here.
                when (item.status) {
                    "Alpa" -> t2.setTextColor(Color.parseColor("#D32F2F"))
                    "Izin" -> t2.setTextColor(Color.parseColor("#F9A825"))
                    "Hadir" -> t2.setTextColor(Color.parseColor("#2E7D32"))
                    "Sakit" -> t2.setTextColor(Color.parseColor("#009688"))
                }
            }
            override fun getItemCount() = listDetail.size
        }
        rvDetail.layoutManager = LinearLayoutManager(this)
        rvDetail.adapter = adapterDetail

        val req = object : StringRequest(Method.POST, URL_API, { resp ->
            try {
                val json = JSONObject(resp)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        listDetail.add(DetailAbsensi(
                            obj.getString("nama_lengkap"),
                            obj.optString("nama_kelas", "-"),
                            obj.getString("status_kehadiran")
                        ))
                    }
                    // On success the rows are appended without clearing first; the list is new for
                    // each dialog, so it starts empty.
                    adapterDetail.notifyDataSetChanged()
                } else {
                    // A non-success status leaves the sheet open with no rows and only shows a
                    // toast.
                    Toast.makeText(this, "Belum ada data absensi", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) { }
        }, { }) {
            // Sends the activity id from the tapped row so the server returns attendance for that
            // one activity.
            override fun getParams(): MutableMap<String, String> {
                return hashMapOf("mode" to "get_absensi_detail", "kegiatan_id" to kegiatanId)
            }
        }
        AppRequestQueue.get(this).add(req)

        dialog.setContentView(view)

        // Background Putih
        val parent = view.parent as View
        parent.setBackgroundColor(Color.WHITE)

        dialog.show()
    }

    // MODEL
    data class FilterEkskul(val id: String, val nama: String, var isSelected: Boolean = false)

    /**
     * A single-choice chip row: the click handler keeps exactly one element flagged before it
     * reports the chosen group.
     */
    inner class FilterEkskulAdapter(val list: ArrayList<FilterEkskul>, val onClick: (FilterEkskul) -> Unit) : RecyclerView.Adapter<FilterEkskulAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val root: LinearLayout = v.findViewById(R.id.rootFilter)
            val tvNama: TextView = v.findViewById(R.id.tvNamaFilter)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_filter_ekskul_kepsek, parent, false)
            return VH(v)
        }
        override fun getItemCount() = list.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tvNama.text = item.nama
            // A new rounded background is built on every bind, so the selected and unselected
            // colors never share one drawable instance.
            val bg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 50f
            }
            if (item.isSelected) {
                bg.setColor(Color.parseColor("#00695C"))
                holder.tvNama.setTextColor(Color.WHITE)
            } else {
                bg.setColor(Color.parseColor("#E0E0E0"))
                holder.tvNama.setTextColor(Color.parseColor("#757575"))
            }
            holder.root.background = bg
            holder.itemView.setOnClickListener {
                // Clears every flag before setting the tapped one. It redraws all rows, because
                // the old highlight can be anywhere in the list.
                list.forEach { it.isSelected = false }
                item.isSelected = true
                notifyDataSetChanged()
                onClick(item)
            }
        }
    }

    /**
     * The four attendance fields hold the counts as the server sent them, as text; the adapter
     * only adds a one-letter prefix to each.
     */
    data class KegiatanEkskul(val id: String, val tanggal: String, val jam: String, val materi: String, val kelompok: String, val guru: String, val hadir: String, val sakit: String, val izin: String, val alpa: String)
    inner class KegiatanEkskulAdapter(val list: ArrayList<KegiatanEkskul>, val onClick: (KegiatanEkskul) -> Unit) : RecyclerView.Adapter<KegiatanEkskulAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvTgl: TextView = v.findViewById(R.id.tvTanggal)
            val tvMateri: TextView = v.findViewById(R.id.tvMateri)
            val tvJam: TextView = v.findViewById(R.id.tvJamDanGuru)
            val tvH: TextView = v.findViewById(R.id.tvStatHadir)
            val tvS: TextView = v.findViewById(R.id.tvStatSakit)
            val tvI: TextView = v.findViewById(R.id.tvStatIzin)
            val tvA: TextView = v.findViewById(R.id.tvStatAlpa)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_kegiatan_ekskul_kepsek, parent, false)
            return VH(v)
        }
        override fun getItemCount() = list.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tvTgl.text = item.tanggal
            holder.tvMateri.text = item.materi
            // Joins the time range and the teacher with a bullet. For example, "14:00 - 15:30" and
            // "Guru" give "14:00 - 15:30 • Guru".
            holder.tvJam.text = "${item.jam} • ${item.guru}"
            // The counts are shown with their prefixes, so a hadir value of 12 appears as "H: 12".
            holder.tvH.text = "H: ${item.hadir}"
            holder.tvS.text = "S: ${item.sakit}"
            holder.tvI.text = "I: ${item.izin}"
            holder.tvA.text = "A: ${item.alpa}"
            // Passes the whole row back; the activity uses only its id and materi to open the
            // attendance sheet.
            holder.itemView.setOnClickListener { onClick(item) }
        }
    }

    /**
     * One student row in the bottom sheet. kelas defaults to "-" when the server leaves out the
     * class name.
     */
    data class DetailAbsensi(val nama: String, val kelas: String, val status: String)
}
