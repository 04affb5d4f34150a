/*
 * Signs a user in against a PHP backend and routes them to a dashboard chosen by role. onCreate
 * first checks the USER_SESSION preferences. If LOGGED_IN is set, it rebuilds a UserData from the
 * stored keys and hands it to pindahHalaman without inflating the login layout. Otherwise it shows
 * the form, starts an asynchronous logo request and, when the button is pressed, posts the
 * credentials through Retrofit. On a successful reply, saveSession writes the data before
 * pindahHalaman runs, and pindahHalaman then either starts a dashboard and finishes this activity
 * or wipes the whole session.
 */
package com.pelderex.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.annotations.SerializedName
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

class LoginActivity : AppCompatActivity() {

    /**
     * Gson fills these fields from the JSON keys named in SerializedName; data is nullable because
     * a non-success reply may omit it, so prosesLogin checks both status and data before using it.
     */
    data class LoginResponse(
        @SerializedName("status") val status: String,
        @SerializedName("message") val message: String,
        @SerializedName("data") val data: UserData?
    )

    /**
     * Flags arrive as integers: role_id selects the dashboard in pindahHalaman and is_walikelas
     * counts as true when greater than zero; only the last two fields are nullable, and
     * saveSession supplies defaults for them.
     */
    data class UserData(
        @SerializedName("user_id") val user_id: Int,
        @SerializedName("username") val username: String,
        @SerializedName("profile_type") val profile_type: String,
        @SerializedName("profile_ref") val profile_ref: String,
        @SerializedName("role_id") val role_id: Int,
        @SerializedName("is_walikelas") val is_walikelas: Int,
        @SerializedName("nama_pengguna_asli") val nama_pengguna_asli: String?,
        @SerializedName("foto_profil") val foto_profil: String?
    )

    // MODEL LOGO SEKOLAH
    data class LogoResponse(
        @SerializedName("status") val status: String,
        @SerializedName("logo_file") val logo_file: String?
    )

    /**
     * Retrofit builds an implementation of this interface from its annotations, with each path
     * resolved against the base URL given to the builder.
     */
    interface ApiService {
        /**
         * Sends the two credentials as a form-encoded request body under the keys username and
         * password.
         */
        @FormUrlEncoded
        @POST("api/login.php")
        fun login(
            @Field("username") username: String,
            @Field("password") password: String
        ): Call<LoginResponse>

        // ENDPOINT LOGO SEKOLAH
        @GET("api/api_get_logo.php")
        fun getSchoolLogo(): Call<LogoResponse>
    }

    /**
     * The session check runs before the night mode, action bar and setContentView calls, so a
     * returning user never gets the login layout, while the transparent status bar is set on both
     * paths.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTransparentStatusBar()

        // CEK SESI: Jika sudah login, langsung lempar ke dashboard sesuai role
        val sp = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        // LOGGED_IN is only set by saveSession after a successful login, and the role 1 and
        // unknown-role branches in pindahHalaman clear it again.
        if (sp.getBoolean("LOGGED_IN", false)) {
            // A missing key gives 0, which pindahHalaman treats as an unknown role, so it clears
            // the session.
            val roleId = sp.getInt("ROLE_ID", 0)

            // Rekonstruksi data sementara untuk fungsi pindahHalaman, termasuk FOTO_PROFIL
            val savedUser = UserData(
                0, // user_id (tidak disimpan di sesi)
                sp.getString("NIP_USERNAME", "") ?: "",
                "",  // profile_type (tidak digunakan untuk navigasi)
                sp.getString("PROFILE_REF", "") ?: "",
                roleId,
                if (sp.getBoolean("IS_WALI_KELAS", false)) 1 else 0,
                sp.getString("SESSION_NAME", ""),
                sp.getString("FOTO_PROFIL", "user_default_photo.png") // PENGAMBILAN NAMA FILE FOTO DARI SESI
            )
            // pindahHalaman reads only role_id, so the placeholder user_id and profile_type above
            // do not affect where the user is sent.
            pindahHalaman(savedUser)
            return // Stop eksekusi onCreate di sini agar tidak render UI login
        }

        // 1. FORCE LIGHT MODE
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // 2. SEMBUNYIKAN TOOLBAR
        supportActionBar?.hide()

        // The layout must be set before fetchSchoolLogo and the findViewById calls below, since
        // they look up views inside it.
        setContentView(R.layout.activity_login)

        fetchSchoolLogo() // Ambil Logo dinamis segera setelah layout dimuat

        val etUser = findViewById<TextInputEditText>(R.id.etUsername)
        val etPass = findViewById<TextInputEditText>(R.id.etPassword)
        val btnLogin = findViewById<Button>(R.id.btnLogin)

        btnLogin.setOnClickListener {
            // Both values are trimmed, so input made only of spaces counts as empty and shows the
            // prompt instead of sending a request; leading and trailing spaces are also stripped
            // from the password before it is sent.
            val u = etUser.text.toString().trim()
            val p = etPass.text.toString().trim()
            if (u.isNotEmpty() && p.isNotEmpty()) {
                prosesLogin(u, p)
            } else {
                Toast.makeText(this, "Silakan isi data login", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A transparent statusBarColor only shows when the window draws the system bar background
     * itself and is not translucent, and the two layout flags let the content extend under the
     * status bar.
     */
    private fun setTransparentStatusBar() {
        window.run {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    )
            statusBarColor = Color.TRANSPARENT
        }
    }

    // MENGAMBIL LOGO SEKOLAH DINAMIS DENGAN GLIDE
    private fun fetchSchoolLogo() {
        val ivLogo = findViewById<ImageView>(R.id.ivLogo)
        val retrofit = Retrofit.Builder()
            .baseUrl("https://school.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val service = retrofit.create(ApiService::class.java)

        // enqueue runs the request in the background, and Retrofit on Android calls back on the
        // main thread, so Glide and the views can be used directly in the callback.
        service.getSchoolLogo().enqueue(object : Callback<LogoResponse> {
            override fun onResponse(call: Call<LogoResponse>, response: Response<LogoResponse>) {
                if (response.isSuccessful) {
                    val res = response.body()
                    // A null body makes res?.status null, so the check fails and the logo from the
                    // layout stays; an empty or null logo_file is skipped the same way.
                    if (res?.status == "success" && !res.logo_file.isNullOrEmpty()) {
                        // The file name from the reply is appended to the profil_sekolah images
                        // folder on the same host as the API.
                        val logoUrl = "https://school.example/assets/images/profil_sekolah/${res.logo_file}"

                        // MEMUAT LOGO SEKOLAH DARI SERVER DENGAN GLIDE
                        Glide.with(this@LoginActivity)
                            .load(logoUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL) // Cache di perangkat
                            .placeholder(R.drawable.logo_sekolah)     // Logo default dari internal (drawable)
                            .error(R.drawable.logo_sekolah)           // Gambar pengganti jika gambar gagal dimuat
                            .into(ivLogo)
                    }
                }
            }
            override fun onFailure(call: Call<LogoResponse>, t: Throwable) {
                // Biarkan logo default tetap tampil jika gagal koneksi
            }
        })
    }

    private fun prosesLogin(u: String, p: String) {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://school.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val service = retrofit.create(ApiService::class.java)

        // An HTTP success whose status is success and whose data is present is saved and routed.
        // Any other HTTP success shows the server message, or Login Gagal if the body is null. Any
        // other HTTP code shows that code, and network or parsing errors reach onFailure.
        service.login(u, p).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                if (response.isSuccessful) {
                    val res = response.body()
                    if (res?.status == "success" && res.data != null) {
                        // The session is saved first, so if pindahHalaman then rejects role 1 or
                        // an unknown role, its clear removes everything this login just wrote.
                        saveSession(res.data)
                        pindahHalaman(res.data)
                    } else {
                        Toast.makeText(this@LoginActivity, res?.message ?: "Login Gagal", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@LoginActivity, "Server Error: ${response.code()}", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Toast.makeText(this@LoginActivity, "Koneksi Bermasalah: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so
     * reads in this process that follow see the new values.
     */
    private fun saveSession(d: UserData) {
        val sp = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        sp.edit().apply {
            putString("NIP_USERNAME", d.username)
            // Fallback ke username jika nama kosong
            putString("SESSION_NAME", d.nama_pengguna_asli ?: d.username)
            putString("PROFILE_REF", d.profile_ref)
            putInt("USER_ID", d.user_id)
            putString("PROFILE_TYPE", d.profile_type)
            putInt("ROLE_ID", d.role_id)
            // Values 1 and 2 both become true, and onCreate turns true back into 1, so the exact
            // value above 1 is not kept.
            putBoolean("IS_WALI_KELAS", d.is_walikelas > 0) // Status Wali Kelas
            putString("FOTO_PROFIL", d.foto_profil ?: "user_default_photo.png") // Simpan Nama File Foto
            putBoolean("LOGGED_IN", true)
            apply()
        }
    }

    /**
     * Role 1 is turned away before the when, so it never reaches the else branch; both rejection
     * paths clear every key in USER_SESSION and return without finishing this activity.
     */
    private fun pindahHalaman(data: UserData) {
        // FITUR PROTEKSI: Role 1 (Admin) dilarang masuk dari Android
        if (data.role_id == 1) {
            Toast.makeText(this, "Akses Ditolak: Admin silakan login menggunakan PC/Laptop.", Toast.LENGTH_LONG).show()

            // Hapus sesi agar tidak tersangkut login di halaman ini
            val sp = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
            sp.edit().clear().apply()
            return
        }

        // LOGIKA ROUTING BERDASARKAN ROLE (Tanpa Class Khusus WaliKelas)
        val targetIntent = when (data.role_id) {
            // For example, role_id 3 from the server opens DashboardGuruActivity; is_walikelas
            // plays no part in the choice.
            2 -> Intent(this, DashboardKepsekActivity::class.java)
            3 -> Intent(this, DashboardGuruActivity::class.java)
            4 -> Intent(this, DashboardBKActivity::class.java)
            5 -> Intent(this, DashboardSiswaActivity::class.java)
            6 -> Intent(this, DashboardOrtuActivity::class.java)
            else -> {
                Toast.makeText(this, "Role tidak dikenali!", Toast.LENGTH_SHORT).show()
                getSharedPreferences("USER_SESSION", MODE_PRIVATE).edit().clear().apply()
                return
            }
        }
        startActivity(targetIntent)
        // finish takes the login screen off the back stack, so pressing Back from the dashboard
        // does not return here.
        finish()
    }
}
