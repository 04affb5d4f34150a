/*
 * Shows a per-student attendance recap table loaded from a server and filtered by a chosen start
 * date and class. onCreate binds the views, sets the date to today, wires the date picker and the
 * process button, and then calls loadData once. Each call to loadData posts the current
 * selectedDate and selectedKelasId. It builds the class spinner from the first response that
 * carries list_kelas, then rebuilds the header and body tables from the data array. The
 * isFirstLoad flag decides whether loadData clears the old rows before it sends a request and
 * whether a spinner change may reload.
 */
package com.pelderex.app

import android.app.DatePickerDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class LaporanAbsensiDetailActivity : AppCompatActivity() {

    private lateinit var tvTitle: TextView
    private lateinit var tvPeriode: TextView
    private lateinit var layoutPickDate: LinearLayout
    private lateinit var tvDateDisplay: TextView
    private lateinit var spKelas: Spinner
    private lateinit var btnProses: Button
    private lateinit var tableHeader: TableLayout
    private lateinit var tableAbsensi: TableLayout
    private lateinit var tvEmpty: TextView

    /**
     * selectedDate is the yyyy-MM-dd string sent as start_date. selectedKelasId is sent as
     * kelas_id and starts as the empty id that belongs to the "Semua Kelas" entry.
     */
    var selectedDate = ""
    var selectedKelasId = ""
    /**
     * kelasNames and kelasIds are parallel lists: spinner position i shows kelasNames[i] and
     * selects kelasIds[i], and index 0 is always "Semua Kelas" with an empty id.
     */
    private val kelasNames = ArrayList<String>()
    val kelasIds = ArrayList<String>()
    /**
     * Stays true until the first response is parsed or the button is pressed. While it is true,
     * loadData skips clearing and a spinner change does not trigger a reload.
     */
    var isFirstLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_laporan_absensi_detail)
        window.statusBarColor = Color.parseColor("#00695C")

        initViews()
        setupState()
        loadData()
    }

    private fun initViews() {
        tvTitle = findViewById(R.id.tvTitleDetail)
        tvPeriode = findViewById(R.id.tvPeriodeDetail)
        layoutPickDate = findViewById(R.id.btnPickDate)
        tvDateDisplay = findViewById(R.id.tvDateDisplay)
        spKelas = findViewById(R.id.spKelasDetail)
        btnProses = findViewById(R.id.btnProses)
        tableHeader = findViewById(R.id.tableHeader)
        tableAbsensi = findViewById(R.id.tableAbsensi)
        tvEmpty = findViewById(R.id.tvEmpty)
    }

    private fun setupState() {
        tvTitle.text = "Rekap Absen Siswa"

        // The request format uses Locale.US to get fixed yyyy-MM-dd digits. The display format
        // uses Indonesian month abbreviations, so both texts describe the same date.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val sdfDisplay = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))
        val now = Date()
        selectedDate = sdf.format(now)
        tvDateDisplay.text = sdfDisplay.format(now)

        layoutPickDate.setOnClickListener {
            // The picker always opens on the current date, not on the date chosen earlier.
            val cal = Calendar.getInstance()
            DatePickerDialog(this, { _, y, m, d ->
                cal.set(y, m, d)
                val newDate = cal.time
                selectedDate = sdf.format(newDate)
                tvDateDisplay.text = sdfDisplay.format(newDate)
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        btnProses.setOnClickListener {
            // Clearing the flag makes loadData empty the tables and hide the empty message before
            // the new request goes out.
            isFirstLoad = false
            loadData()
        }
    }

    fun loadData() {
        if (!isFirstLoad) {
            tableHeader.removeAllViews()
            tableAbsensi.removeAllViews()
            tvEmpty.visibility = View.GONE
        }

        val url = "https://school.example/api/kepsek/api_laporan_absensi.php"
        // Volley calls getParams when it sends the request, so the body carries the date and class
        // selected at that moment.
        val req = object : StringRequest(Request.Method.POST, url, Response.Listener { res ->
            try {
                val json = JSONObject(res)
                tvPeriode.text = "Periode: " + json.optString("date_range", "-")

                // The class list is built only while kelasIds is empty. Later responses leave the
                // spinner and its current selection untouched.
                if (kelasIds.isEmpty() && json.has("list_kelas")) {
                    val arrK = json.getJSONArray("list_kelas")
                    kelasNames.clear(); kelasIds.clear()
                    kelasNames.add("Semua Kelas"); kelasIds.add("")
                    for (i in 0 until arrK.length()) {
                        val k = arrK.getJSONObject(i)
                        kelasNames.add(k.getString("nama_kelas")); kelasIds.add(k.getString("kelas_id"))
                    }
                    val adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, kelasNames) {
                        override fun getView(p: Int, c: View?, parent: ViewGroup): View {
                            val v = super.getView(p, c, parent) as TextView
                            v.setTextColor(Color.parseColor("#333333")); v.textSize = 14f
                            return v
                        }
                        override fun getDropDownView(p: Int, c: View?, parent: ViewGroup): View {
                            val v = super.getDropDownView(p, c, parent) as TextView
                            v.setTextColor(Color.parseColor("#333333")); v.setPadding(30,30,30,30)
                            return v
                        }
                    }
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spKelas.adapter = adapter
                    spKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                            // Reloads only on a real change. For example, the initial selection of
                            // position 0 gives "", which equals the default selectedKelasId, so no
                            // second request is made.
                            if (selectedKelasId != kelasIds[pos]) {
                                selectedKelasId = kelasIds[pos]
                                if (!isFirstLoad) loadData()
                            }
                        }
                        override fun onNothingSelected(p: AdapterView<*>?) {}
                    }
                }
                isFirstLoad = false

                // If the response has no "data" key, the tables stay as they are and no empty
                // message is shown.
                if (json.has("data")) {
                    val arr = json.getJSONArray("data")
                    // Cleared again here because the first load skips the clearing at the top of
                    // loadData.
                    tableHeader.removeAllViews(); tableAbsensi.removeAllViews()
                    if (arr.length() > 0) {
                        renderTableHeader()
                        for (i in 0 until arr.length()) renderTableRow(arr.getJSONObject(i), i)
                    } else {
                        tvEmpty.visibility = View.VISIBLE; tvEmpty.text = "Belum ada rekap untuk kelas ini."
                    }
                }
            } catch (e: Exception) { e.printStackTrace(); Toast.makeText(this, "Error: Format data salah", Toast.LENGTH_SHORT).show() }
        }, Response.ErrorListener { Toast.makeText(this, "Gagal koneksi ke server", Toast.LENGTH_SHORT).show() }) {
            override fun getParams(): Map<String, String> {
                return mapOf("type" to "siswa", "start_date" to selectedDate, "kelas_id" to selectedKelasId)
            }
        }
        AppRequestQueue.get(this).add(req)
    }

    // --- FUNGSI RENDER TABEL ---
    private fun renderTableHeader() {
        // The header goes into its own TableLayout. Its cell widths (160dp for the name, 40dp for
        // each count) match renderTableRow so the columns line up across both tables.
        val tr = TableRow(this)
        tr.setBackgroundColor(Color.parseColor("#E1F5FE"))
        tr.setPadding(0, dpToPx(12), 0, dpToPx(12))

        tr.addView(createCell("NAMA SISWA", true, 160, Color.BLACK, true))

        // Kolom H, S, I, A
        tr.addView(createCell("H", true, 40, Color.parseColor("#1B5E20"), true))
        tr.addView(createCell("S", true, 40, Color.parseColor("#E65100"), true))
        tr.addView(createCell("I", true, 40, Color.parseColor("#0D47A1"), true))
        tr.addView(createCell("A", true, 40, Color.parseColor("#B71C1C"), true))

        tableHeader.addView(tr)
    }

    private fun renderTableRow(item: JSONObject, index: Int) {
        val tr = TableRow(this)
        // Alternating background: even indexes are white and odd ones light gray, so row 0 is
        // white.
        if (index % 2 == 0) tr.setBackgroundColor(Color.WHITE) else tr.setBackgroundColor(Color.parseColor("#FAFAFA"))
        tr.setPadding(0, dpToPx(12), 0, dpToPx(12))

        // getString and getJSONObject throw if a key is missing. The catch in loadData then shows
        // the format toast, and rows already added stay on screen.
        tr.addView(createCell(item.getString("nama_lengkap"), false, 160, Color.DKGRAY, false))
        val rekap = item.getJSONObject("rekap")

        tr.addView(createCell(rekap.getString("H"), true, 40, Color.BLACK, true))
        tr.addView(createCell(rekap.getString("S"), true, 40, Color.BLACK, true))
        tr.addView(createCell(rekap.getString("I"), true, 40, Color.BLACK, true))
        // The A count is drawn light gray when its text is exactly "0" and red otherwise.
        tr.addView(createCell(rekap.getString("A"), true, 40, if(rekap.getString("A") == "0") Color.LTGRAY else Color.RED, true))

        tableAbsensi.addView(tr)

        // A 1dp divider follows every row, so tableAbsensi's children alternate between row and
        // divider.
        val line = View(this); line.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1))
        line.setBackgroundColor(Color.parseColor("#EEEEEE")); tableAbsensi.addView(line)
    }

    /**
     * Width is fixed in dp and converted to pixels. Centered cells get no padding, while
     * start-aligned cells get 10dp start and 5dp end padding.
     */
    private fun createCell(txt: String, center: Boolean, widthDp: Int, color: Int, bold: Boolean): TextView {
        return TextView(this).apply {
            text = txt; setTextColor(color); textSize = 14f
            if(bold) setTypeface(null, Typeface.BOLD)
            layoutParams = TableRow.LayoutParams(dpToPx(widthDp), TableRow.LayoutParams.WRAP_CONTENT)
            gravity = if(center) Gravity.CENTER else Gravity.START or Gravity.CENTER_VERTICAL
            if(!center) setPadding(dpToPx(10), 0, dpToPx(5), 0)
        }
    }
    /**
     * The result is truncated. For example, 12dp at density 2.625 gives 31.5, which becomes 31px.
     */
    private fun dpToPx(dp: Int): Int { return (dp * resources.displayMetrics.density).toInt() }
}
