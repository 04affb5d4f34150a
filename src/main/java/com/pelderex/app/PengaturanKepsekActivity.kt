/*
 * Shows and edits one user's profile against a single server endpoint, where a "mode" form field
 * tells the server whether to load or update. On creation the views are bound, then spinners, date
 * pickers and keyboard padding are set up, and loadProfil posts the NIP stored in the USER_SESSION
 * preferences and fills the fields from the JSON reply. Saving first runs validateAndSave, then
 * uploadData builds a multipart body by hand on a background executor, adding the picked photo
 * from selectedImageUri if there is one. On success the password fields are cleared and loadProfil
 * runs again.
 */
package com.pelderex.app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import de.hdodenhof.circleimageview.CircleImageView
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Scanner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class PengaturanKepsekActivity : AppCompatActivity() {

    /**
     * Used for both loading and saving; only the "mode" parameter tells the two apart.
     */
    private val URL_API = "https://school.example/api/kepsek/api_pengaturan_kepsek.php"
    /**
     * A single thread runs uploads one at a time, off the main thread; onDestroy shuts it down so
     * it accepts no new tasks.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    // Views
    private lateinit var scrollView: NestedScrollView
    private lateinit var imgProfil: CircleImageView
    private lateinit var btnGantiFoto: ImageView
    private lateinit var tvNip: TextView
    private lateinit var btnSimpan: Button

    // Input Views (Data Dasar)
    private lateinit var etNama: TextInputEditText
    private lateinit var etNuptk: TextInputEditText
    private lateinit var etTempatLahir: TextInputEditText
    private lateinit var etTglLahir: TextInputEditText
    private lateinit var spJk: Spinner
    private lateinit var spAgama: Spinner

    // Data Kepegawaian
    private lateinit var etJabatan: TextInputEditText
    private lateinit var spPangkat: Spinner // Dropdown
    private lateinit var etTmt: TextInputEditText
    private lateinit var etKarpeg: TextInputEditText
    private lateinit var etNpwp: TextInputEditText

    // Data Kontak
    private lateinit var etAlamat: TextInputEditText
    private lateinit var etNoHp: TextInputEditText
    private lateinit var etEmail: TextInputEditText

    // Data Pendidikan
    private lateinit var etPendidikan: TextInputEditText
    private lateinit var etJurusan: TextInputEditText

    // Input Views (Keamanan)
    private lateinit var etPassLama: TextInputEditText
    private lateinit var etPassBaru: TextInputEditText

    // Data Spinners
    private val listJk = arrayOf("L", "P")
    private val listAgama = arrayOf("Islam", "Kristen", "Katolik", "Hindu", "Budha", "Konghucu")
    /**
     * The selected string is sent verbatim as pangkat_golongan, so a loaded value must match one
     * entry, ignoring case, to be shown.
     */
    private val listPangkat = arrayOf(
        "Pembina Utama (IV/e)",
        "Pembina Utama Madya (IV/d)",
        "Pembina Utama Muda (IV/c)",
        "Pembina Tingkat I (IV/b)",
        "Pembina (IV/a)",
        "Penata Tingkat I (III/d)",
        "Penata (III/c)",
        "Penata Muda Tingkat I (III/b)",
        "Penata Muda (III/a)",
        "IX (PNS Golongan II)",
        "- (Honorer/Non-PNS)"
    )

    /**
     * Null until an image is picked; when it is set, uploadData appends a foto_baru file part.
     */
    private var selectedImageUri: Uri? = null

    // Image Picker Launcher (Modern Way)
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            selectedImageUri = data?.data
            imgProfil.setImageURI(selectedImageUri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        // The layout must be set before initViews, and initViews must run before the other setup
        // calls, because they all touch lateinit views.
        setContentView(R.layout.activity_pengaturan_kepsek)
        window.statusBarColor = Color.parseColor("#00695C")

        initViews()
        setupSpinners()
        setupDatePickers()
        setupKeyboardFix()
        loadProfil()

        // Listeners
        btnGantiFoto.setOnClickListener {
            // ACTION_PICK with an image MIME type opens a gallery chooser, and its result comes
            // back through pickImageLauncher.
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            pickImageLauncher.launch(intent) // Menggunakan Launcher modern
        }

        btnSimpan.setOnClickListener {
            validateAndSave()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
    }

    private fun initViews() {
        scrollView = findViewById(R.id.mainScrollView)
        imgProfil = findViewById(R.id.imgProfil)
        btnGantiFoto = findViewById(R.id.btnGantiFoto)
        tvNip = findViewById(R.id.tvNipDisplay)
        btnSimpan = findViewById(R.id.btnSimpan)

        // Data Pribadi
        etNama = findViewById(R.id.etNama)
        etNuptk = findViewById(R.id.etNuptk)
        etTempatLahir = findViewById(R.id.etTempatLahir)
        etTglLahir = findViewById(R.id.etTglLahir)
        spJk = findViewById(R.id.spJk)
        spAgama = findViewById(R.id.spAgama)

        // Data Kepegawaian
        etJabatan = findViewById(R.id.etJabatan)
        spPangkat = findViewById(R.id.spPangkat)
        etTmt = findViewById(R.id.etTmt)
        etKarpeg = findViewById(R.id.etKarpeg)
        etNpwp = findViewById(R.id.etNpwp)

        // Kontak
        etAlamat = findViewById(R.id.etAlamat)
        etNoHp = findViewById(R.id.etNoHp)
        etEmail = findViewById(R.id.etEmail)

        // Pendidikan
        etPendidikan = findViewById(R.id.etPendidikan)
        etJurusan = findViewById(R.id.etJurusan)

        // Keamanan
        etPassLama = findViewById(R.id.etPassLama)
        etPassBaru = findViewById(R.id.etPassBaru)
    }

    // --- HELPER CREATE ADAPTER ---
    private fun createAdapter(list: Array<String>): ArrayAdapter<String> {
        return object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                view.setTextColor(Color.parseColor("#333333"))
                return view
            }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent) as TextView
                view.setTextColor(Color.parseColor("#333333"))
                view.setPadding(30,30,30,30)
                return view
            }
        }
    }

    private fun setupSpinners() {
        spJk.adapter = createAdapter(listJk)
        spAgama.adapter = createAdapter(listAgama)
        spPangkat.adapter = createAdapter(listPangkat)
    }

    /**
     * Each picker opens at today's date, not at the field's current value, and writes the date as
     * year-month-day. The listener's month is zero-based, so index 0 becomes "01" and day 9
     * becomes "09".
     */
    private fun setupDatePickers() {
        // Helper lambda untuk menghindari copy-paste kode date picker
        val dateListener: (TextInputEditText) -> Unit = { editText ->
            val c = Calendar.getInstance()
            DatePickerDialog(this, { _, y, m, d ->
                editText.setText(String.format("%d-%02d-%02d", y, m + 1, d))
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }

        // Terapkan pada field tanggal
        etTglLahir.setOnClickListener { dateListener(etTglLahir) }
        etTmt.setOnClickListener { dateListener(etTmt) }
    }

    /**
     * Runs on every global layout pass and treats anything covering more than 15% of the root
     * height as the soft keyboard. For example, with a root of 2000 px and a visible frame ending
     * at 1200 px, 800 px is above 300 px, so the scroll view gets 800 px of bottom padding. A 100
     * px gap, such as a navigation bar, resets the padding to 0.
     */
    private fun setupKeyboardFix() {
        val rootView = window.decorView
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            rootView.getWindowVisibleDisplayFrame(r)
            val screenHeight = rootView.rootView.height
            val keypadHeight = screenHeight - r.bottom
            if (keypadHeight > screenHeight * 0.15) {
                // The bottom padding lets the scroll view scroll its lower fields above the
                // keyboard.
                scrollView.setPadding(0, 0, 0, keypadHeight)
            } else {
                scrollView.setPadding(0, 0, 0, 0)
            }
        }
    }

    private fun loadProfil() {
        val session = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        // A missing NIP becomes an empty string and is still sent.
        val nip = session.getString("NIP_USERNAME", "") ?: ""

        val req = object : StringRequest(Method.POST, URL_API,
            Response.Listener { res ->
                try {
                    val json = JSONObject(res)
                    // A reply with any other status is ignored without a message, and parse errors
                    // are only printed.
                    if (json.getString("status") == "success") {
                        val data = json.getJSONObject("data")

                        // Populate Data Dasar
                        tvNip.text = "NIP. ${data.getString("nip")}"
                        etNama.setText(data.getString("nama_lengkap"))
                        etNuptk.setText(data.optString("nuptk"))
                        etTempatLahir.setText(data.optString("tempat_lahir"))
                        etTglLahir.setText(data.optString("tanggal_lahir"))

                        // Populate Data Kepegawaian, Kontak, Pendidikan
                        etJabatan.setText(data.optString("jabatan"))
                        etTmt.setText(data.optString("tmt_pengangkatan"))
                        etKarpeg.setText(data.optString("karpeg"))
                        etNpwp.setText(data.optString("npwp"))
                        etAlamat.setText(data.optString("alamat"))
                        etNoHp.setText(data.optString("nomor_telepon"))
                        etEmail.setText(data.optString("email_akun"))
                        etPendidikan.setText(data.optString("pendidikan_terakhir"))
                        etJurusan.setText(data.optString("jurusan_perguruan_tinggi"))

                        // Set Spinner Selections
                        setSpinnerSelection(spJk, listJk, data.optString("jenis_kelamin"))
                        setSpinnerSelection(spAgama, listAgama, data.optString("agama"))
                        setSpinnerSelection(spPangkat, listPangkat, data.optString("pangkat_golongan"))

                        // Load Foto
                        val imgId = resources.getIdentifier("ic_teacher", "drawable", packageName)
                        val ph = if(imgId!=0) imgId else android.R.drawable.ic_menu_report_image

                        // Glide.with(this) ties the load to this activity's lifecycle.
                        Glide.with(this)
                            .load(data.getString("foto_url"))
                            .placeholder(ph)
                            .into(imgProfil)
                    }
                } catch (e: Exception) { e.printStackTrace() }
            },
            Response.ErrorListener {
                Toast.makeText(this, "Gagal memuat profil", Toast.LENGTH_SHORT).show()
            }
        ) { override fun getParams() = mapOf("mode" to "get_profil", "nip" to nip) }

        AppRequestQueue.get(this).add(req)
    }

    // Helper kecil untuk set Spinner berdasarkan String Value
    private fun setSpinnerSelection(spinner: Spinner, list: Array<String>, value: String) {
        val pos = list.indexOfFirst { it.equals(value, ignoreCase = true) }
        if (pos >= 0) spinner.setSelection(pos)
    }

    /**
     * The name check does not trim, so a name of only spaces passes. The passwords are optional
     * together: if both are empty, the checks are skipped. If either one is filled, the old
     * password must be non-empty and the new one at least 6 characters after trimming, so an old
     * "abc" with a new "12345" stops at the new-password error.
     */
    private fun validateAndSave() {
        val pLama = etPassLama.text.toString().trim()
        val pBaru = etPassBaru.text.toString().trim()

        // Validasi Minimal
        if (etNama.text.toString().isEmpty()) { etNama.error = "Nama wajib diisi"; return }

        if (pLama.isNotEmpty() || pBaru.isNotEmpty()) {
            if (pLama.isEmpty()) { etPassLama.error = "Isi password lama"; return }
            if (pBaru.length < 6) { etPassBaru.error = "Min 6 karakter"; return }
        }
        uploadData()
    }

    private fun uploadData() {
        // The button stays disabled while the upload runs, so it cannot be submitted twice; every
        // result path below re-enables it on the UI thread.
        btnSimpan.isEnabled = false
        btnSimpan.text = "MENYIMPAN..."

        val session = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        val nip = session.getString("NIP_USERNAME", "") ?: ""
        // The boundary separates the multipart parts and must not appear inside any value.
        val boundary = "Boundary-" + System.currentTimeMillis()

        executor.execute {
            try {
                val url = URL(URL_API)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

                val dos = DataOutputStream(conn.outputStream)

                // Helper lambda kirim parameter
                val addParam = { k: String, v: String ->
                    dos.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n")
                }

                // --- KIRIM DATA ---
                addParam("mode", "update_profil")
                addParam("nip", nip)

                // Dasar
                addParam("nama_lengkap", etNama.text.toString())
                addParam("nuptk", etNuptk.text.toString())
                addParam("tempat_lahir", etTempatLahir.text.toString())
                addParam("tanggal_lahir", etTglLahir.text.toString())
                addParam("jenis_kelamin", spJk.selectedItem.toString())
                addParam("agama", spAgama.selectedItem.toString())

                // Kepegawaian
                addParam("jabatan", etJabatan.text.toString())
                addParam("pangkat_golongan", spPangkat.selectedItem.toString())
                addParam("tmt_pengangkatan", etTmt.text.toString())
                addParam("karpeg", etKarpeg.text.toString())
                addParam("npwp", etNpwp.text.toString())

                // Kontak
                addParam("alamat", etAlamat.text.toString())
                // These keys differ from the ones loadProfil reads for the same fields
                // (nomor_telepon and email_akun).
                addParam("no_hp", etNoHp.text.toString())
                addParam("email", etEmail.text.toString())

                // Pendidikan
                addParam("pendidikan_terakhir", etPendidikan.text.toString())
                addParam("jurusan_perguruan_tinggi", etJurusan.text.toString())

                // Password
                if (etPassLama.text.toString().isNotBlank()) {
                    addParam("pass_lama", etPassLama.text.toString())
                    addParam("pass_baru", etPassBaru.text.toString())
                }

                // File Foto
                selectedImageUri?.let { uri ->
                    val inputStream = contentResolver.openInputStream(uri)
                    // The part always declares foto.jpg and image/jpeg, whatever the picked file's
                    // real type.
                    dos.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"foto_baru\"; filename=\"foto.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                    val buffer = ByteArray(4096); var len: Int
                    // Copies the image in 4096-byte chunks until read returns -1 at end of stream.
                    while (inputStream!!.read(buffer).also { len = it } != -1) dos.write(buffer, 0, len)
                    dos.writeBytes("\r\n")
                    inputStream.close()
                }

                // The closing boundary ends with "--" and must come after every part, or the
                // server cannot tell where the body ends.
                dos.writeBytes("--$boundary--\r\n")
                dos.flush(); dos.close()

                // Any status other than 200 is reported only as a generic server error.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    // The "\A" delimiter matches only the start of input, so next() returns the
                    // whole body. An empty body becomes "", JSONObject throws, and the catch below
                    // shows the error.
                    val sc = Scanner(conn.inputStream).useDelimiter("\\A")
                    val res = if (sc.hasNext()) sc.next() else ""
                    val json = JSONObject(res)
                    // Views may only be changed on the main thread, so all UI updates are posted
                    // there.
                    runOnUiThread {
                        btnSimpan.isEnabled = true
                        btnSimpan.text = "SIMPAN PERUBAHAN"
                        if (json.getString("status") == "success") {
                            Toast.makeText(this, "Berhasil disimpan!", Toast.LENGTH_SHORT).show()
                            etPassLama.text?.clear(); etPassBaru.text?.clear()
                            // Reloading shows the values as the server now stores them.
                            loadProfil() // Refresh data
                        } else {
                            Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    runOnUiThread { btnSimpan.isEnabled = true; btnSimpan.text = "SIMPAN PERUBAHAN"; Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show() }
                }

            } catch (e: Exception) {
                // Network, stream and JSON failures all end here and show the exception message.
                runOnUiThread { btnSimpan.isEnabled = true; btnSimpan.text = "SIMPAN PERUBAHAN"; Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
