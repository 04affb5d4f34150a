/*
 * Shows a student settings screen where a password change is entered, checked on the device and
 * sent to a server with Volley. onCreate makes the window draw edge to edge, binds the views,
 * wires the bottom navigation and adds a layout listener that pads the scroll area while the soft
 * keyboard is open. Saving validates the three fields, shows a loading overlay, reads the student
 * id from the USER_SESSION preferences and queues a POST. Both of that request's listeners hide
 * the overlay and report the outcome in a toast.
 */
package com.pelderex.app

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

class PengaturanSiswaActivity : AppCompatActivity() {

    /**
     * Root view whose visible display frame is measured to detect the soft keyboard.
     */
    private lateinit var mainRoot: View
    private lateinit var scrollView: ScrollView
    private lateinit var etPassLama: TextInputEditText
    private lateinit var etPassBaru: TextInputEditText
    private lateinit var etKonfirmasiPass: TextInputEditText
    private lateinit var btnSimpan: Button
    /**
     * Overlay shown while the password request is in flight; the success and error listeners both
     * hide it again.
     */
    private lateinit var layoutLoading: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTransparentStatusBar()
        supportActionBar?.hide()
        setContentView(R.layout.activity_pengaturan_siswa)

        // Must run before setupKeyboardListener, because that listener reads the lateinit mainRoot
        // and scrollView fields and would throw if they were not yet bound.
        initViews()
        setupBottomNav()
        setupKeyboardListener()
    }

    /**
     * LAYOUT_FULLSCREEN with LAYOUT_STABLE lays content out behind the transparent status bar, so
     * the layout itself has to leave room for the top inset.
     */
    private fun setTransparentStatusBar() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }

    private fun initViews() {
        mainRoot = findViewById(R.id.mainRoot)
        scrollView = findViewById(R.id.scrollViewPengaturan)

        etPassLama = findViewById(R.id.etPassLama)
        etPassBaru = findViewById(R.id.etPassBaru)
        etKonfirmasiPass = findViewById(R.id.etKonfirmasiPass)
        btnSimpan = findViewById(R.id.btnSimpanPass)
        layoutLoading = findViewById(R.id.layoutLoading)

        btnSimpan.setOnClickListener {
            prosesGantiPassword()
        }
    }

    private fun setupKeyboardListener() {
        // Runs on every layout pass; r.bottom is the lowest visible pixel of the window, so the
        // rest of the root height is taken as the keyboard height.
        mainRoot.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            mainRoot.getWindowVisibleDisplayFrame(r)
            val screenHeight = mainRoot.rootView.height
            val keypadHeight = screenHeight - r.bottom

            // Example: root 2000 px and visible bottom 1200 gives 800 > 300, so the bottom padding
            // becomes 850 and the fields can scroll above the keyboard; a gap of 100 stays under
            // the threshold and resets the padding.
            if (keypadHeight > screenHeight * 0.15) {
                scrollView.setPadding(0, 0, 0, keypadHeight + 50)
            } else {
                scrollView.setPadding(0, 0, 0, 0)
            }
        }
    }

    private fun setupBottomNav() {
        val navContainer = findViewById<View>(R.id.bottomNavContainer)
        // Read once, so each insets pass reapplies the layout's own top padding instead of adding
        // to it.
        val originalTopPadding = navContainer.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainRoot)) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Bottom padding is the system bar inset plus 15 raw pixels, e.g. an inset of 48 gives
            // 63.
            navContainer.setPadding(0, originalTopPadding, 0, systemBars.bottom + 15)
            // Insets are returned unconsumed so child views still receive them.
            insets
        }

        val colorInactive = Color.parseColor("#80FFFFFF")
        val colorActive = Color.parseColor("#FFFFFF")

        val ivHome = findViewById<ImageView>(R.id.ivNavHome)
        val tvHome = findViewById<TextView>(R.id.tvNavHome)
        val ivSetting = findViewById<ImageView>(R.id.ivNavSetting)
        val tvSetting = findViewById<TextView>(R.id.tvNavSetting)

        // This screen is the settings tab, so its icon and label are highlighted and home is
        // dimmed.
        ivHome.setColorFilter(colorInactive)
        tvHome.setTextColor(colorInactive)
        ivSetting.setColorFilter(colorActive)
        tvSetting.setTextColor(colorActive)

        findViewById<View>(R.id.navHome).setOnClickListener {
            // CLEAR_TOP with SINGLE_TOP reuses a dashboard already in the back stack instead of
            // stacking a new one, and finish removes this screen.
            val intent = Intent(this, DashboardSiswaActivity::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
        findViewById<View>(R.id.navPengumuman).setOnClickListener {
            // The other tabs also finish this activity, so Back does not return to settings.
            val intent = Intent(this, PengumumanActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
        findViewById<View>(R.id.navProfil).setOnClickListener {
            val intent = Intent(this, ProfilSiswaActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
        findViewById<View>(R.id.navPengaturan).setOnClickListener { /* Stay */ }
    }

    private fun prosesGantiPassword() {
        // Values are trimmed, so an entry made only of spaces counts as empty, and edge spaces
        // never reach the server.
        val oldPass = etPassLama.text.toString().trim()
        val newPass = etPassBaru.text.toString().trim()
        val confirmPass = etKonfirmasiPass.text.toString().trim()

        if (oldPass.isEmpty() || newPass.isEmpty() || confirmPass.isEmpty()) {
            Toast.makeText(this, "Semua kolom harus diisi!", Toast.LENGTH_SHORT).show()
            return
        }

        // The length rule applies to the trimmed value: " abc12 " becomes "abc12", length 5, and
        // is rejected.
        if (newPass.length < 6) {
            Toast.makeText(this, "Password baru minimal 6 karakter", Toast.LENGTH_SHORT).show()
            return
        }

        // The checks run in order and each returns early, so only the first failing rule shows a
        // toast and no request is sent.
        if (newPass != confirmPass) {
            Toast.makeText(this, "Konfirmasi password tidak cocok", Toast.LENGTH_SHORT).show()
            return
        }

        layoutLoading.visibility = View.VISIBLE

        val sharedPref = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        val nisnSiswa = sharedPref.getString("NIP_USERNAME", "") ?: ""

        val url = "https://school.example/api/siswa/api_ganti_password.php"

        // Anonymous subclass so that getParams can supply the form fields that Volley encodes into
        // the POST body.
        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                layoutLoading.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    // getString throws if "status" (or "message" below) is missing or the body is
                    // not JSON; the catch turns that into a generic failure toast.
                    val status = json.getString("status")
                    if (status == "success") {
                        Toast.makeText(this, "Password Berhasil Diubah!", Toast.LENGTH_LONG).show()
                        // Kosongkan form
                        etPassLama.setText("")
                        etPassBaru.setText("")
                        etKonfirmasiPass.setText("")
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Gagal memproses respon server", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                // Any request failure ends here, including HTTP error responses, and is reported
                // as a connection problem.
                layoutLoading.visibility = View.GONE
                Toast.makeText(this, "Gagal koneksi internet", Toast.LENGTH_SHORT).show()
            }
        ) {
            // Sends the values captured when the button was pressed; later edits to the fields do
            // not change this request.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "nisn" to nisnSiswa,
                    "old_password" to oldPass,
                    "new_password" to newPass
                )
            }
        }

        // Adds the request to the queue returned by AppRequestQueue.get(this); the listeners above
        // run when it completes.
        AppRequestQueue.get(this).add(stringRequest)
    }
}
