/*
 * Shows a searchable, paged list of staff records fetched by POST and drawn in a RecyclerView.
 * onCreate binds the views and asks for page 1. The search button starts over from page 1 with an
 * emptied list, and scrolling to the last row asks for the next page. Each successful response
 * appends its data array to dataList, the same list the adapter reads, so every change is followed
 * by notifyDataSetChanged. The fields page, isLoading and isLastPage are shared between the scroll
 * listener and the request callbacks.
 */
package com.pelderex.app

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import org.json.JSONObject

class DataGuruActivity : AppCompatActivity() {

    lateinit var etSearch: EditText
    private lateinit var btnSearch: ImageView
    private lateinit var rvGuru: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * Page number sent to the server, starting at 1. The scroll listener raises it before
     * loadData(false), a reset sets it back to 1, and a failed scroll fetch lowers it again.
     */
    private var page = 1
    /**
     * True from the moment a request is built until its response or error arrives.
     */
    private var isLoading = false
    /**
     * Set once a page comes back with no rows. It stops scroll paging until the next reset.
     */
    private var isLastPage = false
    /**
     * The adapter is given this same list object, so rows appended here become visible only after
     * a notify call.
     */
    private val dataList = ArrayList<JSONObject>()
    private lateinit var adapter: GuruAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_data_guru)
        window.statusBarColor = Color.parseColor("#00695C")

        initViews()
        loadData(true)
    }

    private fun initViews() {
        etSearch = findViewById(R.id.etSearch)
        btnSearch = findViewById(R.id.btnSearch)
        rvGuru = findViewById(R.id.rvGuru)
        tvEmpty = findViewById(R.id.tvEmpty)

        // The cast inside the scroll listener depends on this manager type.
        rvGuru.layoutManager = LinearLayoutManager(this)
        adapter = GuruAdapter(dataList)
        rvGuru.adapter = adapter

        btnSearch.setOnClickListener { loadData(true) }

        rvGuru.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Fires only when the last row is fully visible and no fetch is running; isLoading
                // is set before the request goes out, so repeated scroll events during one fetch
                // advance page only once. After an empty page there is nothing more to ask for.
                if (!isLoading && !isLastPage && layoutManager.findLastCompletelyVisibleItemPosition() == dataList.size - 1) {
                    page++
                    loadData(false)
                }
            }
        })
    }

    private fun loadData(reset: Boolean) {
        // Clearing before the request makes old results disappear right away. The notify is needed
        // because the list shrank under the adapter.
        if (reset) {
            page = 1
            isLastPage = false
            dataList.clear()
            adapter.notifyDataSetChanged()
        }

        isLoading = true
        val url = "https://sekolah.example/api/kepsek/api_data_guru.php"

        val req = object : StringRequest(Method.POST, url,
            { res ->
                isLoading = false
                try {
                    val json = JSONObject(res)
                    // A status other than success leaves the list and tvEmpty unchanged. A parse
                    // error or missing key is caught and only printed.
                    if (json.getString("status") == "success") {
                        val arr = json.getJSONArray("data")
                        for (i in 0 until arr.length()) dataList.add(arr.getJSONObject(i))
                        // For example, if page 3 returns an empty array, isLastPage becomes true
                        // and scrolling asks for nothing more until the next search.
                        if (arr.length() == 0) isLastPage = true

                        adapter.notifyDataSetChanged()
                        // The empty label shows only when no rows exist at all, such as a search
                        // with no matches on page 1.
                        tvEmpty.visibility = if (dataList.isEmpty()) View.VISIBLE else View.GONE
                    }
                } catch (e: Exception) { e.printStackTrace() }
            },
            // A failed page is asked for again on the next scroll.
            { isLoading = false; if (!reset) page-- }) {
            // Volley calls this when it builds the body, so the keyword is the search field's text
            // and the page is the counter's value at send time.
            override fun getParams(): Map<String, String> {
                return mapOf("keyword" to etSearch.text.toString(), "page" to page.toString())
            }
        }
        AppRequestQueue.addLatest(this, req)
    }

    /**
     * An inner class, so binding can use the activity's resources, its packageName and the
     * activity itself for Glide.
     */
    inner class GuruAdapter(val list: ArrayList<JSONObject>) : RecyclerView.Adapter<GuruAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama: TextView = v.findViewById(R.id.tvNama)
            val tvNIP: TextView = v.findViewById(R.id.tvNIP)
            val tvJabatan: TextView = v.findViewById(R.id.tvJabatan)
            val tvWali: TextView = v.findViewById(R.id.tvWaliKelas)
            val tvPurnabakti: TextView = v.findViewById(R.id.tvPurnabakti)
            val imgGuru: ImageView = v.findViewById(R.id.imgGuru)
            val imgGender: ImageView = v.findViewById(R.id.imgGender)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_data_guru, parent, false))
        }

        override fun getItemCount(): Int = list.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]

            holder.tvNama.text = item.optString("nama_lengkap", "-")
            holder.tvNIP.text = "NIP: " + item.optString("nip", "-")
            holder.tvJabatan.text = item.optString("jabatan", "Guru")

            val status = item.optString("status_akun", "Aktif")
            // The check ignores case, so "nonaktif" also greys the name. Every other value,
            // including a missing field, restores both views, which recycled holders need.
            if (status.equals("Nonaktif", true)) {
                holder.tvPurnabakti.visibility = View.VISIBLE
                holder.tvNama.setTextColor(Color.GRAY)
            } else {
                holder.tvPurnabakti.visibility = View.GONE
                holder.tvNama.setTextColor(Color.parseColor("#333333"))
            }

            val wali = item.optString("wali_kelas", "")
            // The row is hidden when the field is missing, empty or the literal text "null". The
            // text is set either way.
            holder.tvWali.visibility = if (wali.isNotEmpty() && wali != "null") View.VISIBLE else View.GONE
            holder.tvWali.text = "Wali Kelas $wali"

            val gender = item.optString("jenis_kelamin", "L")
            // Any gender value other than "L" gets the female icon and colour. getIdentifier
            // returns 0 when no drawable has that name, so the system icon is used instead.
            val iconId = resources.getIdentifier(if (gender == "L") "ic_male" else "ic_female", "drawable", packageName)
            if (iconId != 0) holder.imgGender.setImageResource(iconId)
            else holder.imgGender.setImageResource(android.R.drawable.ic_menu_myplaces)

            holder.imgGender.setColorFilter(Color.parseColor(if (gender == "L") "#1976D2" else "#E91E63"))

            val urlFoto = item.optString("foto_url", "")

            // Reset warna filter sebelum load baru agar warna foto asli muncul
            holder.imgGuru.clearColorFilter()

            // Placeholder & .circleCrop() agar foto bulat sempurna
            val placeholderId = resources.getIdentifier("ic_teacher", "drawable", packageName)
            // Same lookup-with-fallback as the gender icon: a missing ic_teacher drawable falls
            // back to a system image, used both while loading and on error.
            val finalPlaceholder = if (placeholderId != 0) placeholderId else android.R.drawable.ic_menu_report_image

            // Glide is tied to the activity's lifecycle. Loading into a recycled holder's view
            // replaces any earlier request on that view.
            Glide.with(this@DataGuruActivity)
                .load(urlFoto)
                .placeholder(finalPlaceholder)
                .error(finalPlaceholder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop()
                .into(holder.imgGuru)
        }
    }
}
