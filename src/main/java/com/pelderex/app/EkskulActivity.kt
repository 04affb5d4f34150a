/*
 * Loads ekskul entries for the NIP stored in the session preferences and shows them in a list,
 * where tapping an entry opens DetailEkskulActivity. onCreate binds the views and then calls
 * getDataEkskul, which POSTs the NIP, parses the JSON reply into EkskulModel objects in listEkskul
 * and installs an EkskulAdapter over that list. The adapter's click callback carries the chosen
 * model back to the activity, which starts the detail screen with four extras.
 */
package com.pelderex.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject

class EkskulActivity : AppCompatActivity() {

    private lateinit var rvEkskul: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView

    /**
     * The endpoint expects a POST form body with a single field, nip, supplied by getParams below.
     */
    private val URL_GET_EKSKUL = "https://app.example/api/guru/api_get_ekskul_guru.php"

    // Data Class untuk Model
    data class EkskulModel(
        val ekskulId: String,
        val namaEkskul: String,
        val peran: String,
        val namaKelompok: String,
        val metodeAbsensi: String
    )

    /**
     * The list is cleared at the start of every load and handed to the adapter by reference, so it
     * is the adapter's data.
     */
    private val listEkskul = ArrayList<EkskulModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. SEMBUNYIKAN ACTION BAR BAWAAN
        supportActionBar?.hide()

        /**
         * The layout must be set before the findViewById calls below, or they would find no views.
         */
        setContentView(R.layout.activity_ekskul)

        // 2. Ubah Warna Status Bar HP
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#E91E63") // Pink Utama

        // Init View
        rvEkskul = findViewById(R.id.rvEkskul)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)

        rvEkskul.layoutManager = LinearLayoutManager(this)

        getDataEkskul()
    }

    /**
     * The spinner is shown, the empty message hidden and the list emptied before the request is
     * sent, so each call starts from a blank screen.
     */
    private fun getDataEkskul() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        listEkskul.clear()

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // If no NIP is stored, the empty string is used and the request is still sent with an
        // empty nip.
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""

        val request = object : StringRequest(Request.Method.POST, URL_GET_EKSKUL,
            { response ->
                progressBar.visibility = View.GONE
                try {
                    val obj = JSONObject(response)
                    // Only a status of exactly "success" fills the list. Any other status shows
                    // the server's message, or "Data kosong" if it has none.
                    if (obj.getString("status") == "success") {
                        val dataArray = obj.getJSONArray("data")
                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            // getString throws on a missing key, which the catch below handles. In
                            // that case no adapter is assigned, and any items already parsed stay
                            // in listEkskul. nama_kelompok alone is optional and defaults to an
                            // empty string.
                            val ekskul = EkskulModel(
                                item.getString("ekskul_id"),
                                item.getString("nama_ekskul"),
                                item.getString("peran"),
                                item.optString("nama_kelompok", ""),
                                item.getString("metode_absensi")
                            )
                            listEkskul.add(ekskul)
                        }
                        // A new adapter is built on each successful load rather than the old one
                        // being notified of changes.
                        rvEkskul.adapter = EkskulAdapter(listEkskul) { ekskul ->
                            Toast.makeText(this, "Membuka ${ekskul.namaEkskul}...", Toast.LENGTH_SHORT).show()

                            val intent = Intent(this, DetailEkskulActivity::class.java)
                            intent.putExtra("EKSKUL_ID", ekskul.ekskulId)
                            intent.putExtra("NAMA_EKSKUL", ekskul.namaEkskul)
                            intent.putExtra("PERAN", ekskul.peran)
                            intent.putExtra("KELOMPOK", ekskul.namaKelompok)
                            startActivity(intent)
                        }
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = obj.optString("message", "Data kosong")
                    }
                } catch (e: Exception) { e.printStackTrace() }
            },
            { progressBar.visibility = View.GONE; Toast.makeText(this, "Koneksi Gagal", Toast.LENGTH_SHORT).show() }) {
            // The form body sent with the POST holds only the nip read when the request was built.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>(); params["nip"] = nip; return params
            }
        }
        // The request is only queued here. Both callbacks run later, after the response arrives or
        // the request fails.
        AppRequestQueue.get(this).add(request)
    }

    class EkskulAdapter(private val list: List<EkskulModel>, private val onItemClick: (EkskulModel) -> Unit) :
        RecyclerView.Adapter<EkskulAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvNama: TextView = itemView.findViewById(R.id.tvNamaEkskul)
            val tvPeran: TextView = itemView.findViewById(R.id.tvPeran)
            val tvKelompok: TextView = itemView.findViewById(R.id.tvKelompokBadge)
            val imgIcon: ImageView = itemView.findViewById(R.id.imgIconEkskul)

            fun bind(model: EkskulModel) {
                tvNama.text = model.namaEkskul
                tvPeran.text = model.peran

                // With org.json, optString turns a JSON null into the text "null", so both that
                // text and an empty string hide the group badge.
                if (model.namaKelompok.isNotEmpty() && model.namaKelompok != "null") {
                    tvKelompok.visibility = View.VISIBLE
                    tvKelompok.text = "Kelompok: ${model.namaKelompok}"
                } else { tvKelompok.visibility = View.GONE }

                // Matching ignores case, and the first branch that matches wins. For example,
                // "Pramuka Basket" gets star_on, not the ball icon.
                val namaLower = model.namaEkskul.lowercase()
                val iconRes = when {
                    namaLower.contains("pramuka") -> android.R.drawable.star_on
                    namaLower.contains("basket") || namaLower.contains("voli") || namaLower.contains("futsal") || namaLower.contains("bola") -> android.R.drawable.ic_menu_gallery
                    namaLower.contains("tpq") || namaLower.contains("rohis") || namaLower.contains("quran") -> android.R.drawable.ic_menu_agenda
                    else -> android.R.drawable.btn_star_big_on
                }
                // If the chosen resource fails to load, the default star icon is used instead.
                try { imgIcon.setImageResource(iconRes) } catch (e: Exception) { imgIcon.setImageResource(android.R.drawable.btn_star_big_on) }

                // The listener is set again on every bind because recycled holders show different
                // models.
                itemView.setOnClickListener { onItemClick(model) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ekskul, parent, false)
            return ViewHolder(view)
        }
        /**
         * Each bind reads the current entry of the shared list by position.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) { holder.bind(list[position]) }
        override fun getItemCount(): Int = list.size
    }
}
