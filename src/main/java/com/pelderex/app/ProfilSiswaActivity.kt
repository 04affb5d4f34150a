/*
 * Shows the logged-in student's profile and a bottom navigation bar, with the window drawn edge to
 * edge. onCreate makes the status bar transparent before inflating the layout, pads the navigation
 * bar above the system bars from the insets callback, then wires the tabs and starts loadProfil.
 * loadProfil keeps the card hidden behind a progress bar, posts the NISN stored in the session,
 * and reveals the card only after a success reply has filled every field.
 */
package com.pelderex.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import org.json.JSONObject

class ProfilSiswaActivity : AppCompatActivity() {

    private lateinit var cardProfil: CardView
    private lateinit var progressBar: ProgressBar
    private lateinit var imgSiswa: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTransparentStatusBar()
        supportActionBar?.hide()
        setContentView(R.layout.activity_profil_siswa)

        val navContainer = findViewById<View>(R.id.bottomNavContainer)
        // Captured once, so repeated inset passes reuse the layout's own top padding instead of
        // adding to it.
        val originalTopPadding = navContainer.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainRoot)) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Bottom padding is the system bar height plus 15 px, so a 48 px bar gives 63. Left
            // and right padding are forced to 0.
            navContainer.setPadding(0, originalTopPadding, 0, systemBars.bottom + 15)
            // Returning the insets unconsumed lets the root still pass them on to its children.
            insets
        }

        cardProfil = findViewById(R.id.cardProfilSiswa)
        progressBar = findViewById(R.id.progressBar)
        imgSiswa = findViewById(R.id.imgProfilSiswa)

        setupBottomNav()
        loadProfil()
    }

    /**
     * Clearing the translucent flag and enabling system bar backgrounds lets statusBarColor take
     * effect. The layout flags let content extend under the status bar.
     */
    private fun setTransparentStatusBar() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }

    private fun setupBottomNav() {
        // Alpha 0x80 makes inactive tabs half-transparent white; the current tab is opaque white.
        val colorInactive = Color.parseColor("#80FFFFFF")
        val colorActive = Color.parseColor("#FFFFFF")

        findViewById<ImageView>(R.id.ivNavHome).setColorFilter(colorInactive)
        findViewById<TextView>(R.id.tvNavHome).setTextColor(colorInactive)
        findViewById<ImageView>(R.id.ivNavProfil).setColorFilter(colorActive)
        findViewById<TextView>(R.id.tvNavProfil).setTextColor(colorActive)

        // CLEAR_TOP with SINGLE_TOP returns to an existing dashboard rather than stacking a new
        // one. finish plus the zero transition makes the tab switch instant.
        findViewById<View>(R.id.navHome).setOnClickListener {
            val intent = Intent(this, DashboardSiswaActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
        // Other tabs open a fresh activity and finish this one, so this screen is not left on the
        // back stack.
        findViewById<View>(R.id.navPengumuman).setOnClickListener {
            startActivity(Intent(this, PengumumanActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION) })
            overridePendingTransition(0, 0)
            finish()
        }
        findViewById<View>(R.id.navProfil).setOnClickListener { /* Stay */ }
        findViewById<View>(R.id.navPengaturan).setOnClickListener {
            startActivity(Intent(this, PengaturanSiswaActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION) })
            overridePendingTransition(0, 0)
            finish()
        }
    }

    // --- AMBIL DATA PROFIL SISWA ---
    private fun loadProfil() {
        progressBar.visibility = View.VISIBLE
        cardProfil.visibility = View.GONE
        // The student's NISN is stored under the same session key teachers use for their NIP; it
        // is empty when absent.
        val nisn = getSharedPreferences("USER_SESSION", MODE_PRIVATE).getString("NIP_USERNAME", "") ?: ""
        val url = "https://school.example/api/siswa/api_profil_siswa.php"

        val request = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                progressBar.visibility = View.GONE
                // The spinner hides on every reply, but the card only reappears on success, so a
                // failure leaves just a toast.
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        val d = json.getJSONObject("data")
                        findViewById<TextView>(R.id.tvNamaLengkap).text = d.optString("nama_lengkap", "-")
                        findViewById<TextView>(R.id.tvNisn).text = "NISN: ${d.optString("nisn", "-")}  |  NIS: ${d.optString("nis", "-")}"
                        findViewById<TextView>(R.id.tvKelas).text = "Kelas ${d.optString("kelas", "-")}"
                        findViewById<TextView>(R.id.tvTtl).text = "${d.optString("tempat_lahir", "-")}, ${d.optString("tanggal_lahir", "-")}"
                        findViewById<TextView>(R.id.tvJk).text = d.optString("jenis_kelamin", "-")
                        findViewById<TextView>(R.id.tvAlamat).text = d.optString("alamat", "-")
                        findViewById<TextView>(R.id.tvHp).text = d.optString("nomor_telepon", "-")
                        findViewById<TextView>(R.id.tvEmail).text = d.optString("email", "-")
                        findViewById<TextView>(R.id.tvOrtu).text = "Ayah: ${d.optString("nama_ayah", "-")}\nIbu: ${d.optString("nama_ibu", "-")}"
                        // Glide ties the image load to this activity's lifecycle; the launcher
                        // icon shows while the photo loads.
                        Glide.with(this).load(d.optString("foto_url", ""))
                            .placeholder(R.mipmap.ic_launcher_round).centerCrop().into(imgSiswa)
                        cardProfil.visibility = View.VISIBLE
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Gagal memproses data", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
            }
        ) {
            // nisn was captured when loadProfil ran, and getParams reads it when Volley sends the
            // request.
            override fun getParams(): Map<String, String> = mapOf("mode" to "get_profil", "nisn" to nisn)
        }
        AppRequestQueue.get(this).add(request)
    }
}
