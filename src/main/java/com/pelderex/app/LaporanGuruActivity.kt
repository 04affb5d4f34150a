/*
 * Shows a teacher attendance report for a chosen date, either as a daily list or as weekly totals.
 * onCreate must run initViews before anything else, because setupListeners, updateDateDisplay and
 * loadData all touch the lateinit views and need the default selectedDate. The date picker and
 * radio group only change selectedDate and reportMode. loadData POSTs both values through
 * AppRequestQueue, then puts the JSON reply into the subtitle and into a new LaporanAdapter. In
 * weekly mode, tapping a row works out the Monday and Saturday around selectedDate and opens
 * DetailAbsenGuruActivity for that range.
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
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class LaporanGuruActivity : AppCompatActivity() {

    /**
     * All six views are set in initViews; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvSubtitle: TextView
    private lateinit var btnPilihTanggal: TextView
    private lateinit var btnTampilkan: Button
    private lateinit var rgJenisLaporan: RadioGroup
    private lateinit var rvLaporan: RecyclerView
    private lateinit var tvEmpty: TextView

    // Variabel Filter
    private var selectedDate = ""
    /**
     * Only the radio listener changes this, and only to "harian" or "mingguan". It stays "harian"
     * until the group reports a change, whatever the layout marks as checked.
     */
    private var reportMode = "harian"
    /**
     * Holds the last date picked, starting at the current moment. The picker reopens on it, but
     * the weekly row click builds its own Calendar from selectedDate.
     */
    private val calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_laporan_guru)
        window.statusBarColor = Color.parseColor("#00695C")

        // This must come first, since the calls below use the views and the default date it sets.
        initViews()
        setupListeners()

        // Load Pertama Kali
        updateDateDisplay()
        // The first load uses today's date and the "harian" mode.
        loadData()
    }

    private fun initViews() {
        tvSubtitle = findViewById(R.id.tvSubtitle)
        btnPilihTanggal = findViewById(R.id.btnPilihTanggal)
        btnTampilkan = findViewById(R.id.btnTampilkan)
        rgJenisLaporan = findViewById(R.id.rgJenisLaporan)
        rvLaporan = findViewById(R.id.rvLaporan)
        tvEmpty = findViewById(R.id.tvEmpty)

        // Rows only appear once a layout manager is set; the adapter is attached later by
        // loadData.
        rvLaporan.layoutManager = LinearLayoutManager(this)

        // Default Tanggal Hari Ini
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // The yyyy-MM-dd string with Locale.US digits is sent as "tanggal" and parsed back in the
        // weekly row click, so all three formats must stay the same.
        selectedDate = sdf.format(calendar.time)
    }

    private fun setupListeners() {
        btnPilihTanggal.setOnClickListener {
            // The picker's month is zero-based like Calendar's, so it goes straight into
            // calendar.set without any shift.
            val datePicker = DatePickerDialog(this,
                { _, year, month, day ->
                    calendar.set(year, month, day)
                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    selectedDate = sdf.format(calendar.time)
                    // Picking a date only changes the label; no request is sent until btnTampilkan
                    // is pressed.
                    updateDateDisplay()
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            datePicker.show()
        }

        // Any id other than rbHarian, including -1 after the group is cleared, selects "mingguan".
        rgJenisLaporan.setOnCheckedChangeListener { _, checkedId ->
            reportMode = if (checkedId == R.id.rbHarian) "harian" else "mingguan"
        }

        btnTampilkan.setOnClickListener {
            loadData()
        }
    }

    private fun updateDateDisplay() {
        btnPilihTanggal.text = selectedDate
    }

    private fun loadData() {
        // This text doubles as the loading indicator. If the reply's status is not "success",
        // nothing replaces it and the list keeps its old contents.
        tvSubtitle.text = "Sedang memuat data..."
        val url = "https://school.example/api/kepsek/api_laporan_guru.php"
        // The mode is copied here so that the adapter and the request body both use the value from
        // the moment of this call.
        val mode = reportMode

        val request = object : StringRequest(Request.Method.POST, url,
            { response ->
                try {
                    // A missing "status", "title" or "data" key makes getString or getJSONArray
                    // throw, and the catch below handles it.
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        tvSubtitle.text = json.getString("title")
                        val dataArray = json.getJSONArray("data")

                        // An empty array hides the list and shows the message, but the previous
                        // adapter stays attached behind it.
                        if (dataArray.length() > 0) {
                            rvLaporan.visibility = View.VISIBLE
                            tvEmpty.visibility = View.GONE
                            // The mode the data was asked for fixes the layout for every row in
                            // this adapter, even if the radio changed since.
                            rvLaporan.adapter = LaporanAdapter(dataArray, mode)
                        } else {
                            rvLaporan.visibility = View.GONE
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = "Tidak ada data absensi."
                        }
                    }
                } catch (e: Exception) {
                    // Any exception raised in this block lands here, including one from building
                    // the adapter.
                    tvSubtitle.text = "Error Parsing Data"
                    e.printStackTrace()
                }
            },
            {
                // Any Volley error, such as a timeout or a failed connection, replaces only the
                // subtitle; the list keeps what it showed before.
                tvSubtitle.text = "Gagal Koneksi Server"
            }
        ) {
            override fun getParams(): Map<String, String> {
                // The mode is the one taken when loadData ran; the date is read when the request is
                // sent. Changing either afterwards only takes effect on the next load.
                return mapOf("mode" to mode, "tanggal" to selectedDate)
            }
        }
        // Nothing here cancels an earlier request, so if two loads overlap, the reply handled last
        // decides what is shown.
        AppRequestQueue.get(this).add(request)
    }

    private fun showPhotoDialog(url: String, nama: String) {
        val dialog = Dialog(this)
        // requestWindowFeature has to come before setContentView, or the framework throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_foto_fullscreen)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The size is set after the content, so the transparent dialog fills the screen instead of
        // wrapping its content.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val imgFull = dialog.findViewById<ImageView>(R.id.imgFull)
        val btnClose = dialog.findViewById<ImageView>(R.id.btnClose)
        val tvNama = dialog.findViewById<TextView>(R.id.tvNamaFoto)

        tvNama.text = nama
        Glide.with(this).load(url).into(imgFull)
        btnClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    // ==========================================
    // ADAPTER
    // ==========================================
    inner class LaporanAdapter(private val data: JSONArray, private val mode: String) : RecyclerView.Adapter<LaporanAdapter.Holder>() {

        /**
         * Daily and weekly views live in one item layout; binding shows one group and hides the
         * other, so there is a single view type.
         */
        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvNama: TextView = itemView.findViewById(R.id.tvNamaGuru)
            val tvNip: TextView = itemView.findViewById(R.id.tvNip)
            val imgGuru: ImageView = itemView.findViewById(R.id.imgGuru)

            val layoutHarian: LinearLayout = itemView.findViewById(R.id.layoutHarian)
            val tvMasuk: TextView = itemView.findViewById(R.id.tvJamMasuk)
            val tvKeluar: TextView = itemView.findViewById(R.id.tvJamKeluar)
            val tvStatus: TextView = itemView.findViewById(R.id.tvStatusBadge)

            val layoutMingguan: LinearLayout = itemView.findViewById(R.id.layoutMingguan)
            val tvHadir: TextView = itemView.findViewById(R.id.tvTotalHadir)
            val tvAlfa: TextView = itemView.findViewById(R.id.tvTotalAlfa)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_laporan_guru, parent, false))
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = data.getJSONObject(position)

            // Paksa bersihkan listener di awal
            // agar foto lama tidak "menempel" ke nama baru
            holder.imgGuru.setOnClickListener(null)
            // A tint set for izin/sakit would otherwise stay on the photo or icon drawn for the
            // next row in this recycled holder.
            holder.imgGuru.clearColorFilter()

            // A missing key falls back to "-"; this same name is shown in the photo dialog.
            val nama = item.optString("nama_lengkap", "-")
            holder.tvNama.text = nama
            holder.tvNip.text = "NIP: " + item.optString("nip", "-")

            if (mode == "harian") {
                // --- MODE HARIAN ---
                holder.layoutHarian.visibility = View.VISIBLE
                holder.layoutMingguan.visibility = View.GONE
                holder.imgGuru.visibility = View.VISIBLE

                // A missing status counts as "alfa", and any value not matched below also gets the
                // cancel icon and the "Alfa" badge.
                val status = item.optString("status_tag", "alfa")
                val fotoAbsen = item.optString("foto_absensi", "")

                // Logic Foto
                if (fotoAbsen.isNotEmpty() && fotoAbsen != "null" && fotoAbsen.startsWith("http")) {
                    // Glide shows a placeholder while loading, an error icon if the load fails,
                    // and a circular crop.
                    Glide.with(this@LaporanGuruActivity)
                        .load(fotoAbsen)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.ic_teacher)
                        .error(R.drawable.ic_cancel_red)
                        .circleCrop()
                        .into(holder.imgGuru)

                    // Set Listener Foto
                    holder.imgGuru.setOnClickListener {
                        // The lambda keeps this bind's URL and name, so a recycled holder opens
                        // the right photo.
                        showPhotoDialog(fotoAbsen, nama)
                    }

                } else {
                    // Tidak ada foto (Izin/Alfa)
                    Glide.with(this@LaporanGuruActivity).clear(holder.imgGuru)

                    if (status == "izin" || status == "sakit") {
                        holder.imgGuru.setImageResource(R.drawable.ic_clipboard_check)
                        holder.imgGuru.setColorFilter(Color.parseColor("#17A2B8"))

                        // Set Listener Toast (Izin)
                        holder.imgGuru.setOnClickListener {
                            // replaceFirstChar turns "sakit" into "Sakit".
                            val pesan = "Status: ${status.replaceFirstChar { it.uppercase() }} (Tanpa Lampiran)"
                            Toast.makeText(this@LaporanGuruActivity, pesan, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // No tint is applied here; the filter was already cleared at the top of
                        // the bind.
                        holder.imgGuru.setImageResource(R.drawable.ic_cancel_red)

                        // Set Listener Toast (Alfa)
                        holder.imgGuru.setOnClickListener {
                            Toast.makeText(this@LaporanGuruActivity, "Tidak ada data (Alfa)", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                // Klik Item Utama (Tidak Interaktif di Harian)
                holder.itemView.isClickable = false
                // Rows are not tappable in daily mode; the weekly branch sets its own listener.
                holder.itemView.setOnClickListener(null)

                // Logic Teks Badge
                if (status == "izin" || status == "sakit") {
                    // For izin/sakit the status replaces the clock times, whether or not a photo
                    // exists.
                    holder.tvMasuk.text = "Ket: ${status.replaceFirstChar { it.uppercase() }}"
                    holder.tvKeluar.text = "-"
                } else {
                    // The server sends times already formatted; the app only adds the labels.
                    holder.tvMasuk.text = "In: ${item.optString("jam_masuk_fmt", "-")}"
                    holder.tvKeluar.text = "Out: ${item.optString("jam_keluar_fmt", "-")}"
                }

                // Logic Warna Teks
                val shape = GradientDrawable()
                // A new drawable per bind keeps rows from sharing one mutable background.
                shape.shape = GradientDrawable.RECTANGLE
                shape.cornerRadius = 16f
                when (status) {
                    "hadir" -> { holder.tvStatus.text = "Hadir"; shape.setColor(Color.parseColor("#E3F2FD")); holder.tvStatus.setTextColor(Color.parseColor("#0D47A1")) }
                    "izin" -> { holder.tvStatus.text = "Izin"; shape.setColor(Color.parseColor("#E8F5E9")); holder.tvStatus.setTextColor(Color.parseColor("#1B5E20")) }
                    "sakit" -> { holder.tvStatus.text = "Sakit"; shape.setColor(Color.parseColor("#FFF3E0")); holder.tvStatus.setTextColor(Color.parseColor("#E65100")) }
                    "terlambat" -> { holder.tvStatus.text = "Terlambat"; shape.setColor(Color.parseColor("#FFF3E0")); holder.tvStatus.setTextColor(Color.parseColor("#E65100")) }
                    "selesai" -> { holder.tvStatus.text = "Selesai"; shape.setColor(Color.parseColor("#E8F5E9")); holder.tvStatus.setTextColor(Color.parseColor("#1B5E20")) }
                    else -> { holder.tvStatus.text = "Alfa"; shape.setColor(Color.parseColor("#FFEBEE")); holder.tvStatus.setTextColor(Color.parseColor("#D32F2F")) }
                }
                holder.tvStatus.background = shape

            } else {
                // --- MODE MINGGUAN ---
                holder.layoutHarian.visibility = View.GONE
                // The badge is hidden here, because weekly rows show only the totals.
                holder.tvStatus.visibility = View.GONE
                holder.layoutMingguan.visibility = View.VISIBLE
                holder.imgGuru.visibility = View.GONE

                // Set Tampilan Mingguan
                val hadir = item.optString("total_hadir", "0")
                // The totals are shown exactly as received, with "0" when missing; no arithmetic
                // is done on them.
                val sakit = item.optString("total_sakit", "0")
                val izin = item.optString("total_izin", "0")
                val alfa = item.optString("total_alfa", "0")

                holder.tvHadir.text = "Hadir: $hadir"
                // For example, sakit 1, izin 0 and alfa 2 show as "S: 1   I: 0   A: 2".
                holder.tvAlfa.text = "S: $sakit   I: $izin   A: $alfa"
                holder.tvAlfa.setTextColor(Color.DKGRAY)

                holder.itemView.isClickable = true
                holder.itemView.setOnClickListener {
                    try {
                        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        // This reads selectedDate at tap time, not the date the list was loaded
                        // for. A date picked since the last load moves the detail week.
                        val dateObj = sdf.parse(selectedDate)
                        val cal = Calendar.getInstance()
                        cal.time = dateObj

                        // Cari tanggal senin
                        val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
                        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. A Wednesday (4) goes back
                        // 4−2=2 days; a Sunday goes back 6, so it belongs to the week of the
                        // Monday before.
                        val daysToSubtract = if (dayOfWeek == Calendar.SUNDAY) 6 else dayOfWeek - Calendar.MONDAY
                        cal.add(Calendar.DAY_OF_MONTH, -daysToSubtract)

                        val tglSenin = sdf.format(cal.time)
                        // Five days after Monday is Saturday, so the range passed covers six days.
                        cal.add(Calendar.DAY_OF_MONTH, 5) // Sabtu
                        val tglSabtu = sdf.format(cal.time)

                        val intent = Intent(this@LaporanGuruActivity, DetailAbsenGuruActivity::class.java)
                        // getString throws if nama_lengkap or nip is absent, which lands in the
                        // catch below and shows the same toast as a date failure.
                        intent.putExtra("NAMA", item.getString("nama_lengkap"))
                        intent.putExtra("NIP", item.getString("nip"))
                        intent.putExtra("TGL_AWAL", tglSenin)
                        intent.putExtra("TGL_AKHIR", tglSabtu)
                        startActivity(intent)

                    } catch (e: Exception) {
                        Toast.makeText(this@LaporanGuruActivity, "Gagal memproses tanggal", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        /**
         * The row count is the array's length; an empty array never reaches here, because loadData
         * hides the list instead.
         */
        override fun getItemCount(): Int = data.length()
    }
}
