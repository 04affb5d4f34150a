/*
 * Detail screen for one ekskul entry passed in by intent. It shows the name, the role and an
 * optional group, and has buttons for attendance, history and members. The attendance button first
 * asks the server whether an activity session is already running for this ekskul and group. The
 * reply sets activeKegiatanId and activeMateri, and then a bottom sheet offers scan or manual
 * entry. prosesNavigasi either resumes the found session or starts a new one, depending on whether
 * activeKegiatanId is set. Every outcome of the check, whether found, not found, a parse error or
 * a network error, ends by showing the sheet.
 */
package com.pelderex.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.bottomsheet.BottomSheetDialog

import org.json.JSONObject

class DetailEkskulActivity : AppCompatActivity() {

    /**
     * Filled from the intent in onCreate, defaulting to "". They are forwarded unchanged in every
     * outgoing intent, and ekskulId and namaKelompok also go into the session check.
     */
    private var ekskulId = ""
    private var namaEkskul = ""
    private var peran = ""
    private var namaKelompok = ""

    // Variabel Penampung Sesi
    private var activeKegiatanId: String? = null
    private var activeMateri: String? = null

    // Endpoint Cek Sesi
    private val URL_CHECK_SESSION = "https://sekolah.example/api/guru/api_check_kegiatan_aktif.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_detail_ekskul)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        // 1. Terima Data Intent
        ekskulId = intent.getStringExtra("EKSKUL_ID") ?: ""
        namaEkskul = intent.getStringExtra("NAMA_EKSKUL") ?: ""
        peran = intent.getStringExtra("PERAN") ?: ""
        namaKelompok = intent.getStringExtra("KELOMPOK") ?: ""

        // 2. Tampilkan ke UI
        val tvNama = findViewById<TextView>(R.id.tvNamaEkskulDetail)
        val tvPeran = findViewById<TextView>(R.id.tvPeranDetail)
        val tvKelompok = findViewById<TextView>(R.id.tvKelompokDetail)

        tvNama.text = namaEkskul
        tvPeran.text = peran

        // Logika Tampilan Kelompok
        if (namaKelompok.isNotEmpty() && namaKelompok != "null") {
            tvKelompok.visibility = View.VISIBLE
            tvKelompok.text = " | $namaKelompok"
        } else {
            tvKelompok.visibility = View.GONE
        }

        // 3. Setup Tombol-Tombol
        val btnMulaiAbsen = findViewById<CardView>(R.id.btnMulaiAbsen)
        val btnRiwayat = findViewById<CardView>(R.id.btnRiwayatEkskul)
        val btnAnggota = findViewById<CardView>(R.id.btnDataAnggota)

        // Each tap sends a fresh session check, and the sheet opens only after its reply or error
        // arrives, so the fields are current when a method is chosen.
        btnMulaiAbsen.setOnClickListener {
            cekSesiAktifDanBukaMenu()
        }

        // Both secondary buttons forward the same three extras: EKSKUL_ID, NAMA_EKSKUL and
        // KELOMPOK.
        btnRiwayat.setOnClickListener {
            Toast.makeText(this, "Riwayat segera hadir", Toast.LENGTH_SHORT).show()
            val intent = Intent(this, RiwayatEkskulActivity::class.java)
            intent.putExtra("EKSKUL_ID", ekskulId)
            intent.putExtra("NAMA_EKSKUL", namaEkskul)
            intent.putExtra("KELOMPOK", namaKelompok)
            startActivity(intent)
        }

        btnAnggota.setOnClickListener {
            Toast.makeText(this, "Data anggota segera hadir", Toast.LENGTH_SHORT).show()
            val intent = Intent(this, DataAnggotaActivity::class.java)
            intent.putExtra("EKSKUL_ID", ekskulId)
            intent.putExtra("NAMA_EKSKUL", namaEkskul)
            intent.putExtra("KELOMPOK", namaKelompok)
            startActivity(intent)
        }
    }

    // --- LOGIKA UTAMA ---
    private fun cekSesiAktifDanBukaMenu() {
        val request = object : StringRequest(Method.POST, URL_CHECK_SESSION,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    // A missing "status" throws into the catch block, and any value other than
                    // "found" is treated as no active session.
                    if (json.getString("status") == "found") {
                        val data = json.getJSONObject("data")
                        // If "kegiatan_id" or "materi" is missing, getString throws and the catch
                        // block clears activeKegiatanId, so a partial session is never resumed.
                        activeKegiatanId = data.getString("kegiatan_id")
                        activeMateri = data.getString("materi")
                        Toast.makeText(this, "Melanjutkan sesi: $activeMateri", Toast.LENGTH_SHORT).show()
                    } else {
                        activeKegiatanId = null
                        activeMateri = null
                    }
                    showBottomSheetPilihAbsen()
                } catch (e: Exception) {
                    e.printStackTrace()
                    activeKegiatanId = null
                    showBottomSheetPilihAbsen()
                }
            },
            Response.ErrorListener { error ->
                val errorMessage = if (error.networkResponse == null) "Timeout / Internet Mati" else "${error.networkResponse.statusCode}"
                Toast.makeText(this, "Gagal cek sesi (Kode Error: $errorMessage)", Toast.LENGTH_LONG).show()
                // A failed check does not block the user; it falls through to the new-session
                // path.
                activeKegiatanId = null
                showBottomSheetPilihAbsen()
            }
        ) {
            override fun getParams(): Map<String, String> {
                return mapOf("ekskul_id" to ekskulId, "nama_kelompok" to namaKelompok)
            }
        }
        AppRequestQueue.get(this).add(request)
    }

    /**
     * A new dialog is inflated on each call. Each card dismisses it before navigating, so only one
     * target activity is started per choice.
     */
    private fun showBottomSheetPilihAbsen() {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_absen, null)
        dialog.setContentView(view)

        val cardScan = view.findViewById<CardView>(R.id.btnPilihScanQR)
        val cardManual = view.findViewById<CardView>(R.id.btnPilihManual)

        cardScan.setOnClickListener {
            dialog.dismiss()
            prosesNavigasi("SCAN")
        }
        cardManual.setOnClickListener {
            dialog.dismiss()
            prosesNavigasi("MANUAL")
        }
        dialog.show()
    }

    /**
     * metode comes from the sheet as "SCAN" or "MANUAL". On the resume path, any value other than
     * "SCAN" opens the manual screen.
     */
    private fun prosesNavigasi(metode: String) {
        if (activeKegiatanId != null) {
            // KONDISI 1: Ada Sesi -> Masuk ke Scanner/Manual dengan Data Lengkap
            Toast.makeText(this, "Akan membuka: Input Sesi yang ada", Toast.LENGTH_SHORT).show()

            val targetClass = if (metode == "SCAN") InputAbsenScanActivity::class.java else InputAbsenManualActivity::class.java
            val intent = Intent(this, targetClass).apply {
                putExtra("KEGIATAN_ID", activeKegiatanId)
                putExtra("EKSKUL_ID", ekskulId)
                putExtra("NAMA_EKSKUL", namaEkskul)
                putExtra("KELOMPOK", namaKelompok)
                putExtra("MATERI", activeMateri ?: "Kegiatan Rutin")
            }
            startActivity(intent)

        } else {
            // KONDISI 2: Baru Mulai -> Masuk Input Menu Kegiatan
            Toast.makeText(this, "Akan membuka: Buat Sesi Baru", Toast.LENGTH_SHORT).show()

            val intent = Intent(this, InputKegiatanEkskulActivity::class.java).apply {
                putExtra("EKSKUL_ID", ekskulId)
                putExtra("NAMA_EKSKUL", namaEkskul)
                putExtra("KELOMPOK", namaKelompok)
                // Only the new-session path carries the chosen method. The existing-session path
                // instead carries KEGIATAN_ID and MATERI.
                putExtra("METODE_ABSEN", metode)
            }
            startActivity(intent)
        }
    }
}
