/*
 * Shows and edits the signed-in user's profile, identified by the NIP stored under NIP_USERNAME in
 * the USER_SESSION preferences. On start it posts a get_data request and fills the form from the
 * JSON reply. On save it checks the input, then posts update_data with every field, the password
 * pair when a new password is typed, and the picked photo as Base64 when one was chosen. A
 * successful save updates the local session values and reloads the form from the server. A global
 * layout listener pads the scroll view so the fields stay reachable while the soft keyboard is
 * open.
 */
package com.pelderex.app

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Base64
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import org.json.JSONObject

class PengaturanActivity : AppCompatActivity() {

    // --- VIEW ---
    private lateinit var imgFoto: ImageView
    private lateinit var btnGantiFoto: TextView
    private lateinit var etNama: EditText
    private lateinit var etNip: EditText
    private lateinit var etTempat: EditText
    private lateinit var etTanggal: EditText
    private lateinit var spKelamin: Spinner
    private lateinit var etAlamat: EditText
    private lateinit var etTelp: EditText
    private lateinit var etPendidikan: EditText
    private lateinit var etPassLama: EditText
    private lateinit var etPassBaru: EditText
    private lateinit var etPassKonfirm: EditText
    private lateinit var btnSimpan: Button
    /**
     * Assigned in onCreate before the layout listener is added, because that listener writes its
     * padding on every layout pass.
     */
    private lateinit var scrollView: ScrollView // Scrollview Utama

    private var selectedImageUri: Uri? = null
    /**
     * Filled when a gallery pick succeeds and sent by simpanPerubahan whenever non-null; nothing
     * here clears it, so later saves send the same photo again.
     */
    private var selectedImageBytes: ByteArray? = null

    // Launcher Galeri
    private val imagePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // Only a RESULT_OK result with a data URI changes the preview or the bytes; a
            // cancelled pick keeps the previous selection.
            result.data?.data?.let { uri ->
                selectedImageUri = uri
                Glide.with(this).load(uri).circleCrop().into(imgFoto)
                val inputStream = contentResolver.openInputStream(uri)!!
                // use closes the stream after getBytes has read it to the end, so the whole image
                // sits in memory until the next save.
                selectedImageBytes = inputStream.use { it.getBytes() }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide() // Hilangkan toolbar bawaan Android
        setContentView(R.layout.activity_pengaturan)

        // Set Status Bar Menjadi Biru Tua
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1") // Biru Tua

        scrollView = findViewById(R.id.settingsScrollView)
        val rootView = window.decorView
        // At density 2.0 this gives 30 px, the padding kept on all four sides when no keyboard is
        // shown.
        val padding15dp = (15 * resources.displayMetrics.density).toInt() // Konversi 15dp ke pixel

        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            rootView.getWindowVisibleDisplayFrame(r)
            val screenHeight = rootView.rootView.height
            // The visible frame ends where the keyboard begins. With a 2000 px root and a visible
            // bottom at 1200, keypadHeight is 800, which is above 300 (15%), so the bottom padding
            // becomes 800.
            val keypadHeight = screenHeight - r.bottom

            if (keypadHeight > screenHeight * 0.15) { // Jika keyboard muncul (> 15% layar)
                // Berikan padding bawah sebesar tinggi keyboard agar konten bisa naik
                scrollView.setPadding(padding15dp, padding15dp, padding15dp, keypadHeight)
            } else {
                // Jika keyboard hilang, kembalikan padding ke 15dp biasa
                scrollView.setPadding(padding15dp, padding15dp, padding15dp, padding15dp)
            }
        }

        // initViews must run first, because the listener setup and the load callbacks use the
        // lateinit views it assigns.
        initViews()
        setupListeners()
        loadDataProfil()
    }

    private fun initViews() {
        imgFoto = findViewById(R.id.imgFotoProfil)
        btnGantiFoto = findViewById(R.id.btnGantiFoto)
        etNama = findViewById(R.id.etNamaLengkap)
        etNip = findViewById(R.id.etNip)
        etTempat = findViewById(R.id.etTempatLahir)
        etTanggal = findViewById(R.id.etTanggalLahir)
        spKelamin = findViewById(R.id.spJenisKelamin)
        etAlamat = findViewById(R.id.etAlamat)
        etTelp = findViewById(R.id.etNoTelp)
        etPendidikan = findViewById(R.id.etPendidikan)
        etPassLama = findViewById(R.id.etPassLama)
        etPassBaru = findViewById(R.id.etPassBaru)
        etPassKonfirm = findViewById(R.id.etPassKonfirm)
        btnSimpan = findViewById(R.id.btnSimpan)

        // Spinner Data
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrayOf("Laki-laki", "Perempuan"))
        // Positions 0 and 1 match the L and P codes used in loadDataProfil and in the save
        // parameters.
        spKelamin.adapter = adapter
    }

    private fun setupListeners() {
        // Ganti Foto
        btnGantiFoto.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            imagePickerLauncher.launch(intent)
        }

        // Tanggal Lahir
        etTanggal.setOnClickListener {
            val calendar = Calendar.getInstance()
            // The picker opens on today's date, not on the date already in the field.
            val datePicker = DatePickerDialog(this, { _, year, month, day ->
                // Format YYYY-MM-DD
                val dateStr = String.format("%d-%02d-%02d", year, month + 1, day)
                etTanggal.setText(dateStr)
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            datePicker.show()
        }

        // Simpan
        btnSimpan.setOnClickListener {
            simpanPerubahan()
        }

        // Fitur Lihat Password (Drawable Right Click)
        setupPasswordToggle(etPassLama)
        setupPasswordToggle(etPassBaru)
        setupPasswordToggle(etPassKonfirm)
    }

    /**
     * Makes a tap on the right-hand icon switch the field between masked and plain text and swap
     * the icon to match.
     */
    private fun setupPasswordToggle(editText: EditText) {
        editText.setOnTouchListener { v, event ->
            val DRAWABLE_RIGHT = 2
            if (event.action == MotionEvent.ACTION_UP) {
                if (editText.compoundDrawables[DRAWABLE_RIGHT] != null) {
                    // A tap counts only when its X is within the icon width plus the end padding
                    // of the field's right edge. Taps elsewhere fall through to normal editing.
                    if (event.rawX >= (editText.right - editText.compoundDrawables[DRAWABLE_RIGHT].bounds.width() - editText.paddingEnd)) {
                        // The caret position is saved so it can be put back after the text is
                        // shown again under the new transformation.
                        val savedPos = editText.selectionEnd
                        if (editText.transformationMethod is PasswordTransformationMethod) {
                            editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                            // Ganti icon ke 'Show'
                            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_view, 0)
                        } else {
                            editText.transformationMethod = PasswordTransformationMethod.getInstance()
                            // Ganti icon ke 'Hide'
                            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_secure, 0)
                        }
                        editText.setSelection(savedPos)
                        v.performClick()
                        // Returning true consumes the touch so the field does not also handle it
                        // as an ordinary tap. performClick before it keeps click semantics for
                        // accessibility.
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }
    }

    private fun loadDataProfil() {
        // NIP diambil dari SharedPreferences
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // A missing value becomes an empty string, and the request is still sent with it.
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: "" 

        val url = "https://sekolah.example/api/guru/api_pengaturan.php"

        // Volley sends the map from getParams as a form-encoded POST body.
        val request = object : StringRequest(Method.POST, url,
            { response ->
                try {
                    val json = JSONObject(response)
                    // Any status other than success shows the server's message. A missing key or a
                    // non-JSON reply throws and falls to the generic error toast below.
                    if (json.getString("status") == "success") {
                        val d = json.getJSONObject("data")
                        etNip.setText(d.getString("nip"))
                        etNama.setText(d.getString("nama_lengkap"))
                        etTempat.setText(d.getString("tempat_lahir"))
                        etTanggal.setText(d.getString("tanggal_lahir"))
                        etAlamat.setText(d.getString("alamat"))
                        etTelp.setText(d.getString("nomor_telepon"))
                        etPendidikan.setText(d.getString("pendidikan_terakhir"))
                        
                        // Set Gender
                        if (d.getString("jenis_kelamin").equals("P", true)) spKelamin.setSelection(1) else spKelamin.setSelection(0)

                        // Load Foto (With Cache Disabled)
                        val fotoUrl = "https://sekolah.example/" + d.getString("foto_profil")
                        // Skipping both the disk cache and the memory cache means the image shown
                        // after a save is fetched again, not taken from an older cached copy.
                        Glide.with(this).load(fotoUrl).placeholder(R.drawable.ic_users_solid).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).circleCrop().into(imgFoto)
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error memuat data", Toast.LENGTH_SHORT).show()
                }
            },
            { Toast.makeText(this, "Gagal koneksi ke server", Toast.LENGTH_SHORT).show() }
        ) {
            override fun getParams(): Map<String, String> {
                return mapOf("mode" to "get_data", "nip" to nip)
            }
        }
        AppRequestQueue.get(this).add(request)
    }

    /**
     * Checks the form, then posts every field. On success it updates the local session and calls
     * loadDataProfil, so the form shows what the server now holds.
     */
    private fun simpanPerubahan() {
        val nama = etNama.text.toString().trim()
        val passLama = etPassLama.text.toString().trim()
        val passBaru = etPassBaru.text.toString().trim()
        val passKonf = etPassKonfirm.text.toString().trim()

        if (nama.isEmpty()) {
            Toast.makeText(this, "Nama Lengkap wajib diisi", Toast.LENGTH_SHORT).show()
            return
        }

        // Validasi Password Logic
        if (passBaru.isNotEmpty()) {
            if (passLama.isEmpty()) {
                Toast.makeText(this, "Masukkan sandi lama", Toast.LENGTH_SHORT).show()
                return
            }
            // For example, "abc12" has 5 characters and is rejected before any request is made.
            if (passBaru.length < 6) {
                Toast.makeText(this, "Sandi baru min 6 karakter", Toast.LENGTH_SHORT).show()
                return
            }
            if (passBaru != passKonf) {
                Toast.makeText(this, "Konfirmasi sandi tidak cocok", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // The button stays disabled while the request is in flight, which blocks repeat submits.
        // Both the success and the error callbacks enable it again.
        btnSimpan.isEnabled = false
        btnSimpan.text = "MENYIMPAN..."

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""
        val url = "https://sekolah.example/api/guru/api_pengaturan.php"

        val request = object : StringRequest(Method.POST, url,
            { response ->
                btnSimpan.isEnabled = true
                btnSimpan.text = "SIMPAN PERUBAHAN"
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        Toast.makeText(this, "Profil Berhasil Diperbarui!", Toast.LENGTH_LONG).show()
                        
                        // Update SharedPreferences Lokal
                        val editor = sharedPref.edit()
                        // The name is stored from the submitted form value, not from the server
                        // reply.
                        editor.putString("SESSION_NAME", nama)

                        // 1. Ambil nama file baru dari API
                        if (json.has("new_photo")) {
                            val newPhoto = json.getString("new_photo") // Contoh: sadsa.jpg

                            // 2. Susun URL lengkap
                            val newUrl = "https://sekolah.example/assets/user_photos/$newPhoto"

                            // 3. Simpan ke Memori HP
                            editor.putString("FOTO_PROFIL", newUrl)
                        }

                        // apply writes the preferences in the background. The new values are
                        // readable from sharedPref at once.
                        editor.apply()

                        // Kosongkan form sandi
                        etPassLama.setText("")
                        etPassBaru.setText("")
                        etPassKonfirm.setText("")
                        
                        // Reload Data untuk melihat perubahan
                        loadDataProfil()

                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error format response", Toast.LENGTH_SHORT).show()
                }
            },
            {
                btnSimpan.isEnabled = true
                btnSimpan.text = "SIMPAN PERUBAHAN"
                Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show()
            }
        ) {
            // Volley calls this when it builds the request body, so these field texts are read
            // then. The name and passwords were captured when the button was pressed.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "update_data"
                params["nip"] = nip
                params["nama_lengkap"] = nama
                params["tempat_lahir"] = etTempat.text.toString().trim()
                params["tanggal_lahir"] = etTanggal.text.toString().trim()
                // Mirrors the loading code: position 0 sends L and any other position sends P.
                params["jenis_kelamin"] = if (spKelamin.selectedItemPosition == 0) "L" else "P"
                params["alamat"] = etAlamat.text.toString().trim()
                params["nomor_telepon"] = etTelp.text.toString().trim()
                params["pendidikan_terakhir"] = etPendidikan.text.toString().trim()

                if (passBaru.isNotEmpty()) {
                    params["password_lama"] = passLama
                    params["password_baru"] = passBaru
                }

                if (selectedImageBytes != null) {
                    // Base64.DEFAULT breaks the output into lines, so the field holds multi-line
                    // text for the server to decode.
                    val base64 = Base64.encodeToString(selectedImageBytes, Base64.DEFAULT)
                    params["foto_profil_base64"] = base64
                }
                return params
            }
        }
        
        // Timeout 20 detik, tanpa percobaan ulang
        request.retryPolicy = DefaultRetryPolicy(20000, 0, 1.0f)
        AppRequestQueue.get(this).add(request)
    }

    @Throws(IOException::class)
    private fun InputStream.getBytes(): ByteArray {
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len: Int
        // also stores the count from read in len before the comparison. -1 marks the end of the
        // stream, and it is never written.
        while (read(buffer).also { len = it } != -1) {
            byteBuffer.write(buffer, 0, len)
        }
        return byteBuffer.toByteArray()
    }
}
