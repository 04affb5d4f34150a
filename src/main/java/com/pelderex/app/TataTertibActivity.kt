/*
 * Shows a school's rules in two tabs, violations ("PELANGGARAN") and sanctions ("SANKSI"), fetched
 * from a server. onCreate makes the status bar transparent and edge-to-edge, and pads the header
 * by the status bar height. It then wires the views, the listeners and the list before calling
 * loadData. loadData POSTs mode=get_rules through AppRequestQueue, fills listMaster from the JSON
 * reply and selects the violations tab. Each tab switch copies the matching entries from
 * listMaster into listData, which is the list the adapter reads.
 */
package com.pelderex.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.content.res.ColorStateList
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import java.util.Locale
import org.json.JSONObject

class TataTertibActivity : AppCompatActivity() {

    private lateinit var rvRules: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvPeriode: TextView
    private lateinit var btnPelanggaran: TextView
    private lateinit var btnSanksi: TextView

    /**
     * listMaster holds all rules from the last successful load. listData is the same object the
     * adapter was built with, so it has to be changed in place, not reassigned, for
     * notifyDataSetChanged to show the new contents.
     */
    private val listMaster = ArrayList<TataTertibModel>()
    private val listData = ArrayList<TataTertibModel>()
    /**
     * Remembers the selected tab. updateTabUI sets it, and an empty server response refilters with
     * it.
     */
    private var currentTab = "PELANGGARAN"
    private var adapter: TataTertibAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_tata_tertib)

        // Setup Warna Status Bar
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT // Transparan

        // Handle Padding Status Bar di Header
        val mainRoot = findViewById<View>(R.id.mainRoot)
        val headerBox = findViewById<View>(R.id.headerContainer)
        // Read once, before any insets arrive, so every inset pass adds the status bar height to
        // the layout's own padding rather than to padding added earlier. With 16 px plus a 24 px
        // bar, the header gets 40 px each time, not 64 and then 88.
        val initialTop = headerBox.paddingTop
        
        ViewCompat.setOnApplyWindowInsetsListener(mainRoot) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Tambahkan padding top setinggi status bar
            headerBox.setPadding(
                headerBox.paddingLeft,
                systemBars.top + initialTop, // Padding asli + Tinggi Status Bar
                headerBox.paddingRight,
                headerBox.paddingBottom
            )
            // Returns the insets unconsumed, so child views can still react to them.
            insets
        }

        // initViews must run first, because the other calls touch lateinit views and would throw
        // if those were still unset.
        initViews()
        setupListeners()
        setupRecyclerView()
        loadData()
    }

    private fun initViews() {
        rvRules = findViewById(R.id.rvRules)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        tvPeriode = findViewById(R.id.tvPeriode)
        btnPelanggaran = findViewById(R.id.btnTabPelanggaran)
        btnSanksi = findViewById(R.id.btnTabSanksi)
    }

    private fun setupListeners() {
        swipeRefresh.setOnRefreshListener { loadData() }

        btnPelanggaran.setOnClickListener {
            updateTabUI("PELANGGARAN")
            filterData("PELANGGARAN")
        }

        btnSanksi.setOnClickListener {
            updateTabUI("SANKSI")
            filterData("SANKSI")
        }
    }

    /**
     * Both tabs are reset to pale text with no tint before one is highlighted: red for
     * PELANGGARAN, green for any other value. An unknown value therefore lights up the sanctions
     * tab.
     */
    private fun updateTabUI(tipe: String) {
        currentTab = tipe
        // Reset Styles
        btnPelanggaran.setTextColor(Color.parseColor("#BBD1FF"))
        btnPelanggaran.backgroundTintList = null
        btnSanksi.setTextColor(Color.parseColor("#BBD1FF"))
        btnSanksi.backgroundTintList = null

        // Active Styles
        if (tipe == "PELANGGARAN") {
            btnPelanggaran.setTextColor(Color.WHITE)
            btnPelanggaran.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E53935"))
        } else {
            btnSanksi.setTextColor(Color.WHITE)
            btnSanksi.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#4CAF50"))
        }
    }

    private fun setupRecyclerView() {
        adapter = TataTertibAdapter(listData)
        rvRules.layoutManager = LinearLayoutManager(this)
        rvRules.adapter = adapter
    }

    /**
     * Matching on tipe is exact and case-sensitive. Example: with three PELANGGARAN rules and no
     * SANKSI rules, tapping SANKSI empties the list and shows the toast. When listMaster itself is
     * empty, this toast is skipped, because loadData shows its own message in that case.
     */
    private fun filterData(tipeFilter: String) {
        listData.clear()
        for (item in listMaster) {
            if (item.tipe == tipeFilter) {
                listData.add(item)
            }
        }
        adapter?.notifyDataSetChanged()
        
        // Show toast jika kosong
        if (listData.isEmpty() && listMaster.isNotEmpty()) {
            Toast.makeText(this, "Tidak ada data kategori ini", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadData() {
        // Both indicators are turned on here, and both the success callback and the error callback
        // turn them off again.
        swipeRefresh.isRefreshing = true
        progressBar.visibility = View.VISIBLE
        val url = "https://school.example/api/siswa/api_tata_tertib_siswa.php"

        val req = object : StringRequest(Request.Method.POST, url, { res ->
            swipeRefresh.isRefreshing = false
            progressBar.visibility = View.GONE
            try {
                val json = JSONObject(res)
                // A missing status, periode, data or field key throws and ends in the generic
                // toast in the catch. If status is anything other than success, listMaster is left
                // as it was, so the previous rules stay on screen.
                if (json.getString("status") == "success") {
                    tvPeriode.text = json.getString("periode")
                    
                    val jsonArray = json.getJSONArray("data")
                    listMaster.clear()

                    // Non-empty data always switches back to the PELANGGARAN tab, so refreshing
                    // while on SANKSI returns to violations. Empty data refilters the current tab,
                    // and since listMaster was just cleared, this clears the visible list.
                    if (jsonArray.length() > 0) {
                        for (i in 0 until jsonArray.length()) {
                            val item = jsonArray.getJSONObject(i)
                            listMaster.add(TataTertibModel(
                                deskripsi = item.getString("deskripsi"),
                                label = item.getString("label"),
                                tipe = item.getString("tipe")
                            ))
                        }
                        // Load tab default
                        updateTabUI("PELANGGARAN")
                        filterData("PELANGGARAN")
                    } else {
                        filterData(currentTab)
                        Toast.makeText(this, "Data Tata Tertib Kosong", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Covers a body that is not JSON and any missing key.
                Toast.makeText(this, "Gagal memproses data", Toast.LENGTH_SHORT).show()
            }
        }, {
            swipeRefresh.isRefreshing = false
            progressBar.visibility = View.GONE
            Toast.makeText(this, "Gagal koneksi ke server", Toast.LENGTH_SHORT).show()
        }) {
            // Sends mode=get_rules as the form body of the POST.
            override fun getParams() = mapOf("mode" to "get_rules")
        }
        AppRequestQueue.get(this).add(req)
    }

    // Data Class
    data class TataTertibModel(val deskripsi: String, val label: String, val tipe: String)

    // Adapter Sederhana
    class TataTertibAdapter(private val list: List<TataTertibModel>) : RecyclerView.Adapter<TataTertibAdapter.Holder>() {
        
        override fun onCreateViewHolder(p: ViewGroup, t: Int): Holder {
            val view = LayoutInflater.from(p.context).inflate(R.layout.item_tata_tertib, p, false)
            return Holder(view)
        }
        
        /**
         * The badge colour comes from the first keyword found in the lowercased label, checked in
         * the order ringan, sedang, berat, luar biasa. "Sangat Berat" contains "berat" and turns
         * red. "Berat Luar Biasa" also turns red, not purple, because "berat" is checked first. A
         * label with none of these keywords turns grey.
         */
        override fun onBindViewHolder(h: Holder, i: Int) {
            val d = list[i]
            h.tvDesc.text = d.deskripsi
            h.tvLabel.text = d.label
            
            // Dynamic Background Color sesuai kategori
            val bgShape = GradientDrawable()
            bgShape.shape = GradientDrawable.RECTANGLE
            bgShape.cornerRadius = 15f
            
            // Logika warna badge
            val lbl = d.label.lowercase(Locale.getDefault())
            if (lbl.contains("ringan")) {
                bgShape.setColor(Color.parseColor("#2E7D32")) // Hijau
            } else if (lbl.contains("sedang")) {
                bgShape.setColor(Color.parseColor("#FBC02D")) // Kuning
            } else if (lbl.contains("berat")) {
                bgShape.setColor(Color.parseColor("#D32F2F")) // Merah
            } else if (lbl.contains("luar biasa")) {
                bgShape.setColor(Color.parseColor("#4A148C")) // Ungu
            } else {
                bgShape.setColor(Color.parseColor("#90A4AE")) // Abu default
            }
            h.tvLabel.background = bgShape
        }

        override fun getItemCount() = list.size
        
        /**
         * Looks up both text views once when the holder is created, so binding does not search the
         * layout again for each row.
         */
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvDesc: TextView = v.findViewById(R.id.tvDeskripsi)
            val tvLabel: TextView = v.findViewById(R.id.tvLabelKategori)
        }
    }
}
