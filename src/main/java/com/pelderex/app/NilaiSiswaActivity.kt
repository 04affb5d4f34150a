/*
 * Shows a student's grades grouped by subject by posting the student number from the saved session
 * to a server and turning the JSON reply into NilaiModel entries in listNilai. onCreate sets up
 * the views and the adapter, then calls loadDataNilai once at start and again on every
 * pull-to-refresh. loadDataNilai turns the loading indicators on and off and rebuilds listNilai in
 * place when the reply succeeds. NilaiAdapter reads that same list object and builds one row per
 * DetailNilai inside each subject card when the card is bound. Server and parsing failures are
 * shown to the user only as toasts.
 */
package com.pelderex.app

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.toColorInt
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.toolbox.StringRequest

import org.json.JSONObject

class NilaiSiswaActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout // Variable Refresh
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var tvTahunAjaran: TextView

    /**
     * The adapter receives this exact list, so the activity changes its contents in place and then
     * calls notifyDataSetChanged instead of passing a new list.
     */
    private val listNilai = ArrayList<NilaiModel>()
    private lateinit var adapter: NilaiAdapter

    /**
     * One subject card: the subject name, the teacher (or "-" when the reply has none) and its
     * assessment entries, which may be empty.
     */
    data class NilaiModel(val mapel: String, val guru: String, val listDetail: List<DetailNilai>)
    data class DetailNilai(val judul: String, val nilai: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_nilai_siswa)

        // Status Bar
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        /**
         * statusBarColor only takes effect when the window draws the system bar backgrounds, which
         * is why the flag above is added first.
         */
        window.statusBarColor = "#0D47A1".toColorInt()

        val mainLayout = findViewById<View>(R.id.mainRoot)

        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { view, insets ->
            val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            // Only the bottom system-bar inset becomes padding, so the content clears the
            // navigation bar while the top, left and right padding stay at 0.
            view.setPadding(
                0,
                0,
                0,
                sysBars.bottom
            )

            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        // Init View Components
        recyclerView = findViewById(R.id.recyclerview_nilai)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        layoutEmpty = findViewById(R.id.layoutEmpty)
        tvTahunAjaran = findViewById(R.id.tvTahunAjaran)

        adapter = NilaiAdapter(listNilai)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        val sharedPref = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        /**
         * A missing key gives "" and not null, so the emptiness check below handles both a missing
         * value and a blank one.
         */
        val nisnSiswa = sharedPref.getString("NIP_USERNAME", "") ?: ""

        if (nisnSiswa.isEmpty()) {
            Toast.makeText(this, "Sesi habis. Silakan login ulang.", Toast.LENGTH_LONG).show()
        } else {
            loadDataNilai(nisnSiswa)
        }

        // --- LOGIKA PULL TO REFRESH ---
        swipeRefresh.setOnRefreshListener {
            // Refreshing reuses the student number that was read once in onCreate; the preferences
            // are not read again.
            loadDataNilai(nisnSiswa)
        }

    }

    /**
     * Sends one POST request per call. Volley runs the listeners on the main thread, so they can
     * update views and listNilai directly.
     */
    private fun loadDataNilai(nisn: String) {
        // Tampilkan Loading (Swipe atau ProgressBar)
        swipeRefresh.isRefreshing = true // Putar icon swipe

        // Opsional: Jika data masih kosong, tampilkan progress bar layar tengah juga
        if (listNilai.isEmpty()) progressBar.visibility = View.VISIBLE

        // The empty-state view is hidden while loading, and the success branch shows it again only
        // when "data" comes back empty.
        layoutEmpty.visibility = View.GONE

        val url = "https://school-portal.example/api/siswa/api_nilai_siswa.php"

        val request = object : StringRequest(
            Method.POST, url,
            { response ->
                // Stop Loading
                swipeRefresh.isRefreshing = false
                // Both the success listener and the error listener stop the two indicators, so
                // neither indicator is left spinning after any reply.
                progressBar.visibility = View.GONE

                try {
                    val json = JSONObject(response)
                    // getString throws when "status" is missing, and the catch block below turns
                    // that into the generic failure toast.
                    if (json.getString("status") == "success") {

                        val periode = json.getString("periode")
                        tvTahunAjaran.text = periode

                        val dataArray = json.getJSONArray("data")

                        // HAPUS DATA LAMA SEBELUM DIISI DATA BARU
                        listNilai.clear()
                        // This notify is the step that removes the old cards when the new "data"
                        // array turns out to be empty.
                        adapter.notifyDataSetChanged()

                        // An empty "data" array shows layoutEmpty over the emptied list.
                        if (dataArray.length() > 0) {
                            for (i in 0 until dataArray.length()) {
                                val item = dataArray.getJSONObject(i)

                                val detailList = ArrayList<DetailNilai>()
                                // The keys "nilai_list", "judul", "nilai" and "nama_mapel" are
                                // required, and getString or getJSONArray throws if any of them is
                                // missing. Only "guru" is optional. For example, a subject with
                                // three entries in nilai_list becomes one NilaiModel whose
                                // listDetail holds 3 DetailNilai objects.
                                val nilaiArray = item.getJSONArray("nilai_list")

                                for (j in 0 until nilaiArray.length()) {
                                    val n = nilaiArray.getJSONObject(j)
                                    detailList.add(DetailNilai(n.getString("judul"), n.getString("nilai")))
                                }

                                listNilai.add(NilaiModel(
                                    item.getString("nama_mapel"),
                                    item.optString("guru", "-"),
                                    detailList
                                ))
                            }

                            // Refresh Adapter
                            adapter.notifyDataSetChanged()
                        } else {
                            layoutEmpty.visibility = View.VISIBLE
                        }
                    } else {
                        // When "status" is not "success", listNilai is not touched. If the reply
                        // also has no "message" field, the exception ends in the generic toast
                        // instead.
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Gagal memproses data", Toast.LENGTH_SHORT).show()
                }
            },
            {
                // Stop Loading
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "get_nilai"
                // Volley sends these pairs as a form-encoded POST body.
                params["nisn"] = nisn
                return params
            }
        }
        // The request is added to the queue returned by AppRequestQueue.get instead of a queue
        // created here.
        AppRequestQueue.get(this).add(request)
    }

    // ADAPTER
    class NilaiAdapter(private val list: List<NilaiModel>) : RecyclerView.Adapter<NilaiAdapter.Holder>() {

        /**
         * Looks up the three child views once, when the card is inflated, so binding does not call
         * findViewById again for each recycled card.
         */
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvMapel: TextView = v.findViewById(R.id.tvMapel)
            val tvGuru: TextView = v.findViewById(R.id.tvGuru)
            val containerNilai: LinearLayout = v.findViewById(R.id.containerNilai)
        }

        override fun onCreateViewHolder(p: ViewGroup, t: Int): Holder {
            val v = LayoutInflater.from(p.context).inflate(R.layout.item_nilai_siswa, p, false)
            return Holder(v)
        }

        override fun onBindViewHolder(h: Holder, i: Int) {
            val d = list[i]
            val context = h.itemView.context

            h.tvMapel.text = d.mapel
            h.tvGuru.text = d.guru

            // A recycled holder still holds the rows from its previous subject. Without this
            // clear, the rows from each binding would pile up.
            h.containerNilai.removeAllViews()

            // A subject whose nilai_list is empty shows a single centered placeholder text instead
            // of grade rows.
            if (d.listDetail.isEmpty()) {
                val tvKosong = TextView(context)
                tvKosong.text = "Belum ada data penilaian."
                tvKosong.setTextColor("#99FFFFFF".toColorInt())
                tvKosong.textSize = 13f
                tvKosong.textAlignment = View.TEXT_ALIGNMENT_CENTER
                // setPadding takes raw pixels, so this spacing does not scale with screen density.
                // The same applies to the row padding and the 1-pixel divider below.
                tvKosong.setPadding(0, 10, 0, 10)
                h.containerNilai.addView(tvKosong)

            } else {
                for (detail in d.listDetail) {
                    val row = LinearLayout(context)
                    row.orientation = LinearLayout.HORIZONTAL
                    row.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    row.setPadding(0, 12, 0, 12)
                    row.gravity = Gravity.CENTER_VERTICAL

                    val tvJudul = TextView(context)
                    tvJudul.text = detail.judul
                    tvJudul.setTextColor("#E3F2FD".toColorInt())
                    tvJudul.textSize = 13f
                    // A width of 0 with weight 1 makes the title take all the space the score does
                    // not use, which pushes the score to the right edge of the row.
                    val paramsJudul = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    tvJudul.layoutParams = paramsJudul

                    val tvAngka = TextView(context)
                    tvAngka.text = detail.nilai
                    tvAngka.setTextColor("#FFCA28".toColorInt())
                    tvAngka.textSize = 16f
                    tvAngka.setTypeface(null, Typeface.BOLD)
                    val paramsAngka = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    tvAngka.layoutParams = paramsAngka

                    val line = View(context)
                    val paramsLine = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    line.layoutParams = paramsLine
                    line.setBackgroundColor("#1AFFFFFF".toColorInt())

                    row.addView(tvJudul)
                    row.addView(tvAngka)
                    h.containerNilai.addView(row)
                    // A divider is added after every row, including the last one, so each card
                    // ends with a divider line.
                    h.containerNilai.addView(line)
                }
            }
        }
        /**
         * Reads the current size of the shared list, so the count follows the activity's changes
         * once it calls notifyDataSetChanged.
         */
        override fun getItemCount() = list.size
    }
}
