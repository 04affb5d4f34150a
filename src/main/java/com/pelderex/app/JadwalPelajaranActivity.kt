/*
 * Shows a student's weekly lesson timetable one weekday at a time, with a row of day tabs above a
 * list. On creation it picks today's weekday and posts a request carrying the stored user
 * identifier. The JSON reply is split into a per-day map, then the tabs are rebuilt and the chosen
 * day's entries are copied into the list the adapter reads. Pull-to-refresh repeats the request,
 * while tapping a tab only redraws the tabs and refills the list from the map. Because the adapter
 * keeps a reference to listData, that list is changed in place and the adapter is notified
 * afterwards.
 */
package com.pelderex.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import java.util.Calendar
import org.json.JSONObject

class JadwalPelajaranActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var rvJadwal: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var tvKelas: TextView
    private lateinit var containerDays: LinearLayout

    private var adapter: JadwalAdapter? = null
    /**
     * The adapter is built over this same list object, so it is cleared and refilled rather than
     * replaced; a new list assigned here would not reach the adapter.
     */
    private val listData = ArrayList<JadwalModel>()
    /**
     * Keyed by the names in listHari. Each successful load gives every one of those days an entry,
     * which is an empty list when the reply has no array for that day.
     */
    private val rawDataMap = HashMap<String, ArrayList<JadwalModel>>()

    // Urutan Hari
    private val listHari = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")
    /**
     * Empty until determineDefaultDay runs. onCreate calls that before loadData, so the first
     * response already knows which tab to highlight.
     */
    private var selectedHari = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_jadwal_pelajaran)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        // Only the bottom system-bar inset becomes padding, so content clears the navigation bar
        // while the top stays under the coloured status bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainRoot)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, 0, 0, systemBars.bottom)
            insets
        }

        // Order matters: views must be found before setupRecyclerView uses rvJadwal, and
        // selectedHari must be set before the load callback reads it.
        initViews()
        setupRecyclerView()
        determineDefaultDay()
        loadData()
    }

    private fun determineDefaultDay() {
        val calendar = Calendar.getInstance()
        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        // DAY_OF_WEEK also returns SUNDAY, which falls to the else branch, so on Sunday the Monday
        // tab is selected.
        selectedHari = when (dayOfWeek) {
            Calendar.MONDAY -> "Senin"
            Calendar.TUESDAY -> "Selasa"
            Calendar.WEDNESDAY -> "Rabu"
            Calendar.THURSDAY -> "Kamis"
            Calendar.FRIDAY -> "Jumat"
            Calendar.SATURDAY -> "Sabtu"
            else -> "Senin"
        }
    }

    private fun initViews() {
        rvJadwal = findViewById(R.id.rvJadwal)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        tvKelas = findViewById(R.id.tvKelas)
        tvEmpty = findViewById(R.id.tvEmpty)
        containerDays = findViewById(R.id.containerDays)

        swipeRefresh.setOnRefreshListener { loadData() }
    }

    private fun setupRecyclerView() {
        adapter = JadwalAdapter(listData)
        rvJadwal.layoutManager = LinearLayoutManager(this)
        rvJadwal.adapter = adapter
    }

    private fun renderDayButtons() {
        // All tabs are rebuilt on every call, so the highlight follows selectedHari without
        // tracking which tab was active before.
        containerDays.removeAllViews()

        for (hari in listHari) {
            val tv = TextView(this)
            tv.text = hari
            tv.textSize = 14f

            // 1. Ukuran Padding
            val paddingVal = dpToPx(16)
            val paddingVert = dpToPx(8)

            // 2. Definisikan Layout Params dengan Margin Kanan agar tidak rapat
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Only a right margin is set, so the last tab also keeps 8 dp of space after it.
            params.setMargins(0, 0, dpToPx(8), 0) // Jarak 8dp ke kanan
            tv.layoutParams = params

            tv.setPadding(paddingVal, paddingVert, paddingVal, paddingVert)
            tv.gravity = android.view.Gravity.CENTER

            // The scroll is posted rather than run directly because left and width are zero until
            // the new tab has been laid out.
            if (hari == selectedHari) {
                tv.setTextColor(Color.parseColor("#1565C0"))
                tv.setBackgroundResource(R.drawable.bg_card_white)
                tv.typeface = Typeface.DEFAULT_BOLD
                tv.elevation = dpToPx(4).toFloat()
                // Auto Scroll ke tombol yang aktif
                tv.post { autoScrollToDay(tv) }
            } else {
                tv.setTextColor(Color.parseColor("#B3E5FC"))
                tv.setBackgroundColor(Color.TRANSPARENT)
                tv.typeface = Typeface.DEFAULT
                tv.elevation = 0f
            }

            tv.setOnClickListener {
                // Tapping the tab that is already selected does nothing. Any other tap redraws the
                // tabs and refills the list from rawDataMap without a network call.
                if (selectedHari != hari) {
                    selectedHari = hari
                    renderDayButtons()
                    displayJadwalByHari(hari)
                }
            }

            containerDays.addView(tv)
        }
    }

    /**
     * Centres the tab on the screen. For example, a 200 px wide tab at left 600 on a 1080 px
     * screen gives 600 − 540 + 100 = 160 as the scroll target.
     */
    private fun autoScrollToDay(selectedView: View) {
        // 1. Cari ScrollView Horizontal
        val scrollView = findViewById<HorizontalScrollView>(R.id.scrollDays)

        // 2. Hitung Lebar Layar
        val screenWidth = resources.displayMetrics.widthPixels

        // 3. Hitung Posisi Tombol relative terhadap Scroll
        // Rumus: (Posisi Kiri Tombol) - (Setengah Layar) + (Setengah Lebar Tombol)
        val scrollTo = selectedView.left - (screenWidth / 2) + (selectedView.width / 2)

        // 4. Lakukan Scroll
        scrollView.smoothScrollTo(scrollTo, 0)
    }

    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        // The result is truncated. For example, 8 dp at density 2.625 gives 21 px.
        return (dp * density).toInt()
    }

    private fun loadData() {
        // Both loading indicators are set here and cleared in both the success callback and the
        // error callback.
        swipeRefresh.isRefreshing = true
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // A missing value becomes an empty string, and getParams also maps null to an empty string
        // before sending.
        val nisn = sharedPref.getString("NIP_USERNAME", "")
        val url = "https://school.example/api/siswa/api_jadwal_siswa.php"

        val stringRequest = object : StringRequest(Request.Method.POST, url,
            { response ->
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    // A missing key or malformed JSON throws into the catch below, which shows
                    // only a generic message.
                    if (json.getString("status") == "success") {
                        tvKelas.text = "Kelas: ${json.getString("nama_kelas")}"

                        val dataObj = json.getJSONObject("data")
                        rawDataMap.clear()

                        // Only the six names in listHari are read, and any other keys under "data"
                        // are ignored.
                        for (hari in listHari) {
                            val tempList = ArrayList<JadwalModel>()
                            if (dataObj.has(hari)) {
                                val arr = dataObj.getJSONArray(hari)
                                for (i in 0 until arr.length()) {
                                    val item = arr.getJSONObject(i)
                                    tempList.add(JadwalModel(
                                        item.getString("jam"),
                                        item.getString("mapel"),
                                        item.getString("guru"),
                                        item.getString("ruang")
                                    ))
                                }
                            }
                            rawDataMap[hari] = tempList
                        }

                        // The current selectedHari is kept, so a refresh stays on the tab the user
                        // was viewing.
                        renderDayButtons()
                        displayJadwalByHari(selectedHari)

                    } else {
                        // Any status other than "success" shows the server's message, and the map,
                        // tabs and list are left as they were.
                        Toast.makeText(this@JadwalPelajaranActivity, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this@JadwalPelajaranActivity, "Gagal memproses data", Toast.LENGTH_SHORT).show()
                }
            },
            {
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                Toast.makeText(this@JadwalPelajaranActivity, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
            }) {
            // Volley sends this map as the form-encoded body of the POST.
            override fun getParams(): Map<String, String> {
                return mapOf("mode" to "get_jadwal", "nisn" to (nisn ?: ""))
            }
        }
        AppRequestQueue.get(this).add(stringRequest)
    }

    private fun displayJadwalByHari(hari: String) {
        listData.clear()
        val jadwalHariIni = rawDataMap[hari]

        // This covers a null entry (no data loaded yet) as well as an empty day. Because listData
        // was already cleared, the list shows no rows beside the message.
        if (jadwalHariIni.isNullOrEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            tvEmpty.text = "Libur / Tidak ada jadwal hari $hari"
        } else {
            listData.addAll(jadwalHariIni)
            tvEmpty.visibility = View.GONE
        }
        // A full refresh is needed because the whole list may have changed.
        adapter?.notifyDataSetChanged()
    }

    data class JadwalModel(val jam: String, val mapel: String, val guru: String, val ruang: String)

    class JadwalAdapter(private val list: List<JadwalModel>) : RecyclerView.Adapter<JadwalAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_jadwal_pelajaran, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = list[position]
            // For example, "07:00 - 07:45" becomes "07:00" and "07:45" on two lines, while text
            // without a spaced dash stays on one line.
            holder.tvJam.text = item.jam.replace(" - ", "\n")
            holder.tvMapel.text = item.mapel
            holder.tvGuru.text = item.guru
            holder.tvRuang.text = item.ruang
        }

        override fun getItemCount(): Int = list.size

        /**
         * The four views are looked up once per inflated row, so binding only sets their text.
         */
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvJam = v.findViewById<TextView>(R.id.tvJam)
            val tvMapel = v.findViewById<TextView>(R.id.tvMapel)
            val tvGuru = v.findViewById<TextView>(R.id.tvGuru)
            val tvRuang = v.findViewById<TextView>(R.id.tvRuang)
        }
    }
}
