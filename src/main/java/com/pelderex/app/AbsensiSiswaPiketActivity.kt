/*
 * Presents the duty-teacher menu for student attendance, showing today's date in Indonesian and
 * opening a separate screen from each of six cards. Every time the screen resumes, it fires two
 * independent Volley requests on the shared AppRequestQueue: one compares the server's version
 * code with the installed one, the other fetches the logged-in teacher's own attendance for today.
 * The four input cards start locked and are enabled only when that status shows the teacher has
 * checked in. Any parse error or failed request leaves them locked.
 */
package com.pelderex.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class AbsensiSiswaPiketActivity : AppCompatActivity() {

    // Deklarasi Tombol
    private lateinit var btnScan: CardView
    /**
     * btnPantau and btnRiwayat are never passed to the lock or unlock helpers, so they stay usable
     * whatever the teacher's status is.
     */
    private lateinit var btnHarian: CardView
    private lateinit var btnKeluar: CardView
    private lateinit var btnPulang: CardView
    private lateinit var btnPantau: CardView
    private lateinit var btnRiwayat: CardView

    // URL API untuk mengecek status absensi (Halaman Guru)
    private val URL_CEK_ABSEN_GURU = "https://sekolah.example/api/guru/api_absen_guru_v2.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. Sembunyikan Judul Bawaan
        supportActionBar?.hide()
        // The layout must be set before the findViewById calls below, or they would find nothing.
        setContentView(R.layout.activity_absensi_siswa_piket)

        // 2. Setting Warna Status Bar Biru Gelap
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        // 3. Inisialisasi Tanggal Hari Ini
        val tvDate = findViewById<TextView>(R.id.tvDateDisplay)
        // The Indonesian locale makes the EEEE and MMMM patterns print full Indonesian day and
        // month names.
        val sdf = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID"))
        tvDate.text = sdf.format(Date())

        // 4. Inisialisasi Tombol UI
        btnScan = findViewById(R.id.btnScanQR)
        btnHarian = findViewById(R.id.btnInputHarian)
        btnKeluar = findViewById(R.id.btnIzinKeluar)
        btnPulang = findViewById(R.id.btnIzinPulang)
        btnPantau = findViewById(R.id.btnPantauIzin)
        btnRiwayat = findViewById(R.id.btnRiwayatHarian)

        // 5. Tombol Scan QR
        btnScan.setOnClickListener {
            startActivity(Intent(this, ScanQRSiswaActivity::class.java))
        }

        // 6. Tombol Input Pengecualian Harian
        btnHarian.setOnClickListener {
            startActivity(Intent(this, InputPengecualianSiswaActivity::class.java))
        }

        // 7. Tombol Izin Keluar Sekolah
        btnKeluar.setOnClickListener {
            startActivity(Intent(this, IzinKeluarSiswaActivity::class.java))
        }

        // 8. Tombol Izin Pulang Cepat
        btnPulang.setOnClickListener {
            startActivity(Intent(this, IzinPulangCepatActivity::class.java))
        }

        // 9. Tombol Pantau Status Izin (Monitoring)
        btnPantau.setOnClickListener {
            startActivity(Intent(this, MonitoringIzinActivity::class.java))
        }

        // 10. Tombol Riwayat Harian
        btnRiwayat.setOnClickListener {
            startActivity(Intent(this, RekapAbsensiPiketActivity::class.java))
        }
    }

    /**
     * Both checks run on every resume, not only in onCreate, so returning from a child screen
     * re-reads today's status and the buttons reflect any change.
     */
    override fun onResume() {
        super.onResume()
        cekUpdateAplikasi()
        cekStatusAbsenPiket()
    }

    /**
     * Locking first means the cards stay disabled while the request is in flight and remain so if
     * no usable answer arrives.
     */
    private fun cekStatusAbsenPiket() {
        // Kunci semua tombol secara default sebelum datanya terverifikasi
        kunciTombolPiket()

        // Tarik sesi guru yang sedang login
        val sp = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // Tries PROFILE_REF first and falls back to NIP_USERNAME, then to an empty string; the
        // elvis covers the nullable platform return type.
        val nipGuru = sp.getString("PROFILE_REF", sp.getString("NIP_USERNAME", "")) ?: ""

        val request = object : StringRequest(
            Request.Method.POST, URL_CEK_ABSEN_GURU,
            { response ->
                try {
                    val json = JSONObject(response)
                    // When status is anything other than "success", no branch runs and no toast
                    // appears, so the cards keep the lock applied before the request.
                    if (json.getString("status") == "success") {
                        // Lowercasing lets "MASUK" match "masuk". A missing status_absen becomes
                        // "belum" and falls to the final branch.
                        val statusHariIni = json.optString("status_absen", "belum").lowercase()

                        // Buka kunci hanya jika guru sudah absen masuk hari ini
                        if (statusHariIni == "pulang" || statusHariIni == "masuk" || statusHariIni == "menunggu_pulang") {
                            bukaTombolPiket()
                        } else if (statusHariIni == "izin" || statusHariIni == "sakit" || statusHariIni == "cuti") {
                            kunciTombolPiket()
                            // Capitalises only the first letter for display, e.g. "sakit" becomes
                            // "Sakit".
                            val teks = statusHariIni.replaceFirstChar { it.uppercase() }
                            Toast.makeText(this, "Status Anda hari ini adalah $teks. Fitur input dikunci.", Toast.LENGTH_LONG).show()
                        } else if (statusHariIni == "terlambat_masuk") {
                            kunciTombolPiket()
                            Toast.makeText(this, "Waktu absen Anda terlewat. Fitur input dikunci.", Toast.LENGTH_LONG).show()
                        } else {
                            kunciTombolPiket()
                            Toast.makeText(this, "Anda belum Absen Masuk. Fitur input dikunci.", Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (_: Exception) {}
            }, {
                Toast.makeText(this, "Gagal mengecek status absen (Offline)", Toast.LENGTH_SHORT).show()
            }) {
            // Volley sends this map as form fields in the POST body.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "cek_status_hari_ini"
                params["nip"] = nipGuru
                return params
            }
        }
        AppRequestQueue.get(this).add(request)
    }

    // Efek Visual (Menjadi Abu-Abu mati)
    private fun kunciTombolPiket() {
        val colorAbu = Color.parseColor("#9CA3AF")
        btnScan.setCardBackgroundColor(colorAbu); btnScan.isEnabled = false
        btnHarian.setCardBackgroundColor(colorAbu); btnHarian.isEnabled = false
        btnKeluar.setCardBackgroundColor(colorAbu); btnKeluar.isEnabled = false
        btnPulang.setCardBackgroundColor(colorAbu); btnPulang.isEnabled = false
    }

    // Efek Visual (Menyala Warna-Warni)
    private fun bukaTombolPiket() {
        btnScan.setCardBackgroundColor(Color.parseColor("#00A65A")); btnScan.isEnabled = true
        btnHarian.setCardBackgroundColor(Color.parseColor("#F39C12")); btnHarian.isEnabled = true
        btnKeluar.setCardBackgroundColor(Color.parseColor("#9C27B0")); btnKeluar.isEnabled = true
        btnPulang.setCardBackgroundColor(Color.parseColor("#3498DB")); btnPulang.isEnabled = true
    }

    // Cek versi aplikasi di server, tanpa cache
    private fun cekUpdateAplikasi(){
        val URL_CHECK_VERSION = "https://sekolah.example/api/version.json"
        val request = object : StringRequest(com.android.volley.Request.Method.GET, URL_CHECK_VERSION, { response ->
            try {
                val json = org.json.JSONObject(response); val serverCode = json.optInt("version_code", 0)
                val pInfo = packageManager.getPackageInfo(packageName, 0)
                // From API 28 the long version code is truncated to Int; older devices use the
                // deprecated versionCode field.
                val appCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt() else pInfo.versionCode
                // For example, server 12 against installed 11 shows the dialog. A missing
                // version_code reads as 0, so any positive installed code is never prompted. The
                // isFinishing and isDestroyed checks stop a late response from showing a dialog on
                // a dead window.
                if (serverCode > appCode && !isFinishing && !isDestroyed) {
                    // With force_update true, the dialog cannot be dismissed by back or an outside
                    // tap.
                    val b = AlertDialog.Builder(this); b.setTitle("Update Tersedia"); b.setMessage(json.optString("message", "Update terbaru tersedia!")); b.setCancelable(!json.optBoolean("force_update", false))
                    // On a forced update, finishAffinity closes the task after the download link
                    // opens. Any exception from startActivity, such as no app to handle the link,
                    // is swallowed.
                    b.setPositiveButton("UPDATE SEKARANG") { _, _ -> try { startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(json.optString("download_url")))); if (json.optBoolean("force_update", false)) finishAffinity() } catch (_: Exception) {} }
                    if (!json.optBoolean("force_update", false)) b.setNegativeButton("Nanti Saja") { d, _ -> d.dismiss() }; b.show()
                }
            } catch (_: Exception) {}
        }, { }) { override fun getCacheEntry() = null }; AppRequestQueue.get(this).add(request)
    }
}
