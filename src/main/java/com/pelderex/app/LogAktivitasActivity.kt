/*
 * Shows the activity log in a RecyclerView, filtered by action type. loadData posts the current
 * selectedAksi and refills dataList, which the adapter reads directly, so every reply clears the
 * list and notifies the adapter. The first successful reply also supplies the action names that
 * build the spinner. Picking an entry stores it in selectedAksi and reloads, with the first entry
 * meaning no filter.
 */
package com.pelderex.app

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject

class LogAktivitasActivity : AppCompatActivity() {

    private lateinit var spAksi: Spinner
    private lateinit var rvLog: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * Shared by reference with LogAdapter; it is changed only in loadData's reply, which then
     * calls notifyDataSetChanged.
     */
    private val dataList = ArrayList<JSONObject>()
    /**
     * Stays empty until the first successful reply; its emptiness is how loadData knows the
     * spinner has not been built yet.
     */
    private val listAksi = ArrayList<String>()
    /**
     * An empty string asks the server for every action.
     */
    private var selectedAksi = ""

    private val URL_API = "https://sekolah.example/api/kepsek/api_log_aktivitas.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_log_aktivitas)
        window.statusBarColor = Color.parseColor("#00695C")

        spAksi = findViewById(R.id.spAksi)
        rvLog = findViewById(R.id.rvLog)
        tvEmpty = findViewById(R.id.tvEmpty)

        rvLog.layoutManager = LinearLayoutManager(this)
        rvLog.adapter = LogAdapter(dataList)

        loadData()
    }

    private fun loadData() {
        val stringRequest = object : StringRequest(Request.Method.POST, URL_API,
            Response.Listener { response ->
                dataList.clear()
                // dataList was cleared before parsing, so a failed status or unreadable body ends
                // with an empty list and the empty label, not stale rows.
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        // Pilihan filter diisi sekali, dari jawaban pertama
                        if (listAksi.isEmpty()) isiFilter(json.getJSONArray("list_aksi"))
                        val array = json.getJSONArray("data")
                        for (i in 0 until array.length()) dataList.add(array.getJSONObject(i))
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Gagal memproses data", Toast.LENGTH_SHORT).show()
                }
                rvLog.adapter?.notifyDataSetChanged()
                tvEmpty.visibility = if (dataList.isEmpty()) View.VISIBLE else View.GONE
            },
            Response.ErrorListener {
                // A network error leaves the previous rows and the empty label unchanged.
                Toast.makeText(this, "Koneksi Gagal", Toast.LENGTH_SHORT).show()
            }) {
            override fun getParams(): Map<String, String> {
                return mapOf("mode" to "get_log", "aksi" to selectedAksi)
            }
        }
        AppRequestQueue.get(this).add(stringRequest)
    }

    private fun isiFilter(arr: org.json.JSONArray) {
        // Index 0 is the catch-all entry, so server action i sits at spinner position i + 1.
        listAksi.add("Semua Aktivitas")
        for (i in 0 until arr.length()) listAksi.add(arr.getString(i))
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listAksi)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spAksi.adapter = adapter
        spAksi.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // Position 0 maps back to the empty filter; with actions [LOGIN, LOGOUT], position
                // 2 sends aksi=LOGOUT.
                val aksi = if (pos == 0) "" else listAksi[pos]
                // Pemilihan awal (posisi 0) tidak memuat ulang
                if (aksi != selectedAksi) { selectedAksi = aksi; loadData() }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    inner class LogAdapter(val list: ArrayList<JSONObject>) : RecyclerView.Adapter<LogAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvTime: TextView = v.findViewById(R.id.tvTime)
            val tvUser: TextView = v.findViewById(R.id.tvUser)
            val tvAksi: TextView = v.findViewById(R.id.tvAksi)
            val tvDeskripsi: TextView = v.findViewById(R.id.tvDeskripsi)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_log_aktivitas, parent, false))
        }

        override fun getItemCount(): Int = list.size

        /**
         * Rows are the server's JSON objects as they arrived; each missing field shows as a dash.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tvTime.text = item.optString("waktu", "-")
            holder.tvUser.text = item.optString("user", "-")
            holder.tvAksi.text = item.optString("aksi", "-")
            holder.tvDeskripsi.text = item.optString("deskripsi", "-")
        }
    }
}
