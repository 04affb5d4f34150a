/*
 * Shows a searchable, class-filtered, paged list of students fetched by POST from a server
 * endpoint. onCreate builds the views and asks for page 1. The search button restarts from page 1,
 * and scrolling to the last row asks for the next page. Each successful response that carries data
 * appends its rows to dataList, which the inner adapter reads directly, and the first response
 * with a class list fills the spinner. page, isLoading and isLastPage are shared between the
 * scroll listener and the request callbacks.
 */
package com.pelderex.app

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import org.json.JSONObject

class DataSiswaActivity : AppCompatActivity() {
    private lateinit var etSearch: EditText
    private lateinit var btnCari: Button
    private lateinit var spKelas: Spinner
    private lateinit var rvSiswa: RecyclerView
    private lateinit var tvEmpty: TextView
    
    /**
     * One-based page counter. The scroll listener increments it before a next-page request, and
     * the error callback decrements it again, so a failed request for page 3 leaves it at 2.
     */
    private var page = 1
    private var isLoading = false
    private var isLastPage = false
    private val dataList = ArrayList<JSONObject>()
    /**
     * kelasNames and kelasIds are parallel lists, so the spinner position i maps to kelasIds[i].
     */
    private val kelasNames = ArrayList<String>()
    private val kelasIds = ArrayList<String>()
    /**
     * An empty id means no class filter. It is paired with the "-- Semua Kelas --" entry at index
     * 0.
     */
    private var selectedKelasId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); supportActionBar?.hide(); setContentView(R.layout.activity_data_siswa)
        window.statusBarColor = Color.parseColor("#00695C")
        initViews(); loadData(true)
    }

    /**
     * Must run before the first loadData, because loadData touches the lateinit adapter when it
     * resets.
     */
    private fun initViews() {
        etSearch = findViewById(R.id.etSearch); btnCari = findViewById(R.id.btnCari); spKelas = findViewById(R.id.spKelas)
        rvSiswa = findViewById(R.id.rvSiswa); tvEmpty = findViewById(R.id.tvEmpty)
        rvSiswa.layoutManager = LinearLayoutManager(this)
        // The adapter holds the same dataList instance, so rows appear by adding to dataList and
        // then calling notifyDataSetChanged.
        adapter = SiswaAdapter(dataList); rvSiswa.adapter = adapter

        btnCari.setOnClickListener { loadData(true) }
        rvSiswa.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lm = recyclerView.layoutManager as LinearLayoutManager
                // Requests the next page once the last loaded row is fully visible. The isLoading
                // check stops repeated scroll events from sending overlapping requests for the
                // same page; after an empty page there is nothing more to ask for.
                if (!isLoading && !isLastPage && lm.findLastCompletelyVisibleItemPosition() == dataList.size - 1) { page++; loadData(false) }
            }
        })
    }

    private fun loadData(reset: Boolean) {
        // A reset drops every loaded row before the request. For example, after pages 1 to 3 are
        // shown, tapping Cari empties the list and asks for page 1 again.
        if (reset) { page = 1; isLastPage = false; dataList.clear(); adapter.notifyDataSetChanged() }
        // isLoading is cleared in both the success and the error callbacks, so one failed page
        // does not block further scrolling; a failed page is asked for again on the next scroll.
        isLoading = true
        val url = "https://school.example/api/kepsek/api_data_siswa.php"
        // A parse error or a missing key is printed and swallowed, so the list stays as it was.
        // isLoading has already been cleared by then.
        val req = object : StringRequest(Method.POST, url, { res ->
            isLoading = false
            try {
                val json = JSONObject(res)
                if (json.getString("status") == "success") {
                    // The class filter is filled only once, from the first response that carries it
                    if (kelasIds.isEmpty() && json.has("list_kelas")) {
                        val arrK = json.getJSONArray("list_kelas")
                        kelasNames.add("-- Semua Kelas --"); kelasIds.add("")
                        for(i in 0 until arrK.length()) { val k=arrK.getJSONObject(i); kelasNames.add(k.getString("nama_kelas")); kelasIds.add(k.getString("kelas_id")) }

                        val sAdapter = object : ArrayAdapter<String>(this@DataSiswaActivity, android.R.layout.simple_spinner_item, kelasNames) {
                            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View { val v = super.getView(position, convertView, parent) as TextView; v.setTextColor(Color.parseColor("#333333")); return v }
                            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View { val v = super.getDropDownView(position, convertView, parent) as TextView; v.setTextColor(Color.parseColor("#333333")); v.setPadding(30,30,30,30); return v }
                        }
                        sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spKelas.adapter = sAdapter
                        spKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            // Choosing a class only stores its id. The list is not reloaded until
                            // Cari is tapped, and getParams then sends that id.
                            override fun onItemSelected(parent:AdapterView<*>?, view:View?, pos:Int, id:Long) { selectedKelasId = kelasIds[pos] }
                            override fun onNothingSelected(parent:AdapterView<*>?) {}
                        }
                    }
                    if (json.has("data")) {
                        val list = json.getJSONArray("data")
                        for(i in 0 until list.length()) { dataList.add(list.getJSONObject(i)) }
                        // Only an empty data array ends paging. For example, if page 5 returns []
                        // then isLastPage becomes true, page stays 5, and scrolling sends no more
                        // requests until a reset.
                        if (list.length() == 0) isLastPage = true
                        // The empty-state label depends on the whole accumulated list, not on the
                        // latest page.
                        adapter.notifyDataSetChanged(); tvEmpty.visibility = if(dataList.isEmpty()) View.VISIBLE else View.GONE
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }, { isLoading = false; if (!reset) page-- }) {
            // Volley calls this when it builds the request body, so the keyword, class and page
            // are read at send time rather than when the request was created.
            override fun getParams(): MutableMap<String, String> { return hashMapOf("keyword" to etSearch.text.toString(), "kelas_id" to selectedKelasId, "page" to page.toString()) }
        }
        AppRequestQueue.addLatest(this, req)
    }

    private lateinit var adapter: SiswaAdapter
    /**
     * Binds each JSONObject of the shared list to one item_data_siswa row. Fields missing from the
     * object fall back to the defaults given to optString.
     */
    inner class SiswaAdapter(val list: ArrayList<JSONObject>) : RecyclerView.Adapter<SiswaAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val tvNama: TextView=v.findViewById(R.id.tvNama); val tvNISN: TextView=v.findViewById(R.id.tvNISN); val tvTTL: TextView=v.findViewById(R.id.tvTTL); val tvKelas: TextView=v.findViewById(R.id.tvKelas); val tvStatus: TextView=v.findViewById(R.id.tvStatus); val imgSiswa: ImageView=v.findViewById(R.id.imgSiswa); val imgGender: ImageView=v.findViewById(R.id.imgGender) }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH { return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_data_siswa, parent, false)) }
        override fun getItemCount(): Int = list.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val s = list[position]
            // tempat_lahir and tanggal_lahir have no default, so a missing value shows as empty
            // text on its side of the comma.
            holder.tvNama.text = s.optString("nama_lengkap", "-"); holder.tvNISN.text = "NISN: ${s.optString("nisn", "-")}"; holder.tvTTL.text = "${s.optString("tempat_lahir")}, ${s.optString("tanggal_lahir")}"; holder.tvKelas.text = s.optString("nama_kelas", "N/A")
            
            // Inactive accounts show the status label and a greyed-out name
            val statusAkun = s.optString("status_akun", "Aktif"); if (statusAkun.equals("Nonaktif", ignoreCase = true)) { holder.tvStatus.visibility = View.VISIBLE; holder.tvNama.setTextColor(Color.GRAY) } else { holder.tvStatus.visibility = View.GONE; holder.tvNama.setTextColor(Color.parseColor("#333333")) }
            
            // Any gender value other than exactly "L" gets the female icon and a pink tint.
            // getIdentifier returns 0 when the drawable name is not found, and then a platform
            // icon is used instead.
            val gender = s.optString("jenis_kelamin", "L"); val iconName = if (gender == "L") "ic_male" else "ic_female"; val iconRes = resources.getIdentifier(iconName, "drawable", packageName)
            if (iconRes != 0) holder.imgGender.setImageResource(iconRes) else holder.imgGender.setImageResource(android.R.drawable.ic_menu_myplaces); holder.imgGender.setColorFilter(Color.parseColor(if (gender == "L") "#1976D2" else "#E91E63"))
            // The default photo icon is looked up in the same way as the gender icon, with a
            // platform image as the second fallback.
            holder.imgSiswa.clearColorFilter(); val defIconRes = resources.getIdentifier("ic_students", "drawable", packageName); val fallback = if (defIconRes != 0) defIconRes else android.R.drawable.ic_menu_report_image
            // The same fallback image serves as the placeholder while loading and as the error
            // image. The result is cached on disk and cropped to a circle.
            Glide.with(this@DataSiswaActivity).load(s.optString("foto_url")).placeholder(fallback).error(fallback).diskCacheStrategy(DiskCacheStrategy.ALL).circleCrop().into(holder.imgSiswa)
        }
    }
}
