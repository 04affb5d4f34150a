/*
 * Robolectric tests of a teacher's settings screen and of the school archive. The profile tests
 * open PengaturanActivity from the dashboard, wait for the server's profile to fill the fields,
 * and then save through btnSimpan, reading the outcome from the next toast. The photo arrives as a
 * faked gallery result and is fetched back from the server. The password test puts the seeded
 * password back in a finally block so other tests can still log in. The archive test captures the
 * PDF written to MediaStore Downloads and checks the completion notification.
 */
package com.pelderex.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import com.pelderex.app.AppTest.idleUntil
import com.pelderex.app.AppTest.latestToast
import com.pelderex.app.AppTest.session
import com.pelderex.app.Guru.text

@RunWith(RobolectricTestRunner::class)
class GuruProfilArsipTest {
    /**
     * By default this opens a fresh dashboard for the subject teacher; it returns once the NIP
     * field shows that account, which marks the end of the profile load.
     */
    private fun pengaturan(d: Activity = Guru.dash(Accounts.guruMapel)) =
        Guru.buka(d, R.id.layoutProfilRight, PengaturanActivity::class.java).also { p ->
            assertTrue(idleUntil { text(p, R.id.etNip) == Accounts.guruMapel })
        }
    private fun isi(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    /**
     * Counting toasts before the click makes the wait end only on a new toast, not on one left
     * from an earlier save; the latest toast is also the failure message on timeout.
     */
    private fun simpan(a: Activity, toast: String) {
        val n = ShadowToast.shownToastCount()
        Guru.tap(a, R.id.btnSimpan)
        assertTrue(latestToast(), idleUntil { ShadowToast.shownToastCount() > n })
        assertEquals(toast, latestToast())
    }
    /**
     * The confirmation defaults to the new password.
     */
    private fun sandi(a: Activity, l: String, b: String, k: String = b) { isi(a, R.id.etPassLama, l); isi(a, R.id.etPassBaru, b); isi(a, R.id.etPassKonfirm, k) }

    @Test
    fun profileIsShownAndSavedWithANewPhoto() {
        val d = Guru.dash(Accounts.guruMapel)
        val p = pengaturan(d)
        assertEquals("Ahmad Fauzi, S.Pd.", text(p, R.id.etNamaLengkap))
        assertEquals("1985-07-22", text(p, R.id.etTanggalLahir))
        assertEquals(0, p.findViewById<Spinner>(R.id.spJenisKelamin).selectedItemPosition)
        val telp = text(p, R.id.etNoTelp)

        // a photo from the gallery
        Guru.tap(p, R.id.btnGantiFoto)
        val pick = shadowOf(p).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // A real 4x4 PNG, so the bytes the server sends back can be compared exactly.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://media/external/images/media/77")
        // The resolver answers the picked URI with those bytes, and the faked result then hands
        // that URI to the screen.
        shadowOf(p.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))

        isi(p, R.id.etNamaLengkap, "")
        simpan(p, "Nama Lengkap wajib diisi")
        isi(p, R.id.etNamaLengkap, "Ahmad Fauzi, S.Pd.")
        isi(p, R.id.etNoTelp, "081299990004")
        simpan(p, "Profil Berhasil Diperbarui!")
        // the stored photo is served back under assets/user_photos/; the profile reads back from the server
        val foto = session().getString("FOTO_PROFIL", "")!!
        assertTrue(foto, foto.startsWith("https://sekolah.example/assets/user_photos/${Accounts.guruMapel}_"))
        // The uploaded file must come back byte for byte.
        assertArrayEquals(png, Guru.fetch(foto))
        val q = pengaturan(d)
        assertEquals("081299990004", text(q, R.id.etNoTelp))
        // Restores the original phone number so other tests still see the seed data.
        isi(q, R.id.etNoTelp, telp)
        simpan(q, "Profil Berhasil Diperbarui!")
    }

    @Test
    fun passwordChangeChecksTheOldPassword() {
        val p = pengaturan()
        val pw = AppTest.PASSWORD
        // Each case is old password, new password, confirmation and expected toast; the first four
        // are rejected and the last one changes the password.
        listOf(listOf("", "rahasia99", "rahasia99", "Masukkan sandi lama"), listOf(pw, "abc", "abc", "Sandi baru min 6 karakter"),
            listOf(pw, "rahasia99", "rahasia98", "Konfirmasi sandi tidak cocok"), listOf("salah123", "rahasia99", "rahasia99", "Sandi lama salah"),
            listOf(pw, "rahasia99", "rahasia99", "Profil Berhasil Diperbarui!")).forEach { (l, b, k, t) -> sandi(p, l, b, k); simpan(p, t) }
        // A successful save clears the password fields.
        assertEquals("", text(p, R.id.etPassBaru))
        try {
            session().edit().clear().commit()
            // With a cleared session, the old password no longer logs in (login gives null) and
            // the new one does.
            assertNull(AppTest.login(Accounts.guruMapel).second)
            session().edit().clear().commit()
            assertNotNull(AppTest.login(Accounts.guruMapel, "rahasia99").second)
        } finally {
            // The logins above cleared the session, so the NIP is put back before the seeded
            // password is restored.
            session().edit().putString("NIP_USERNAME", Accounts.guruMapel).commit()
            sandi(p, "rahasia99", AppTest.PASSWORD)
            simpan(p, "Profil Berhasil Diperbarui!")
        }
    }

    @Test
    fun archiveListsSemestersAndDownloadsOneAsPdf() {
        // Granted so that the download's completion notification can be posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val d = Guru.dash()
        val a = Guru.buka(d, R.id.menuArsip, ArsipSekolahActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.rvArsip)
        // The seed has three archived semesters.
        assertTrue(idleUntil { rv.adapter?.itemCount == 3 })
        val first = Guru.row(rv, 0)
        val sem = text(first, R.id.tvNamaSemester).removePrefix("Arsip ")
        assertTrue(sem, sem.matches(Regex("(Ganjil|Genap) \\d{4}/\\d{4}")))
        assertTrue(text(first, R.id.tvTglArsip).startsWith("Diarsipkan pada: "))

        val pdf = ByteArrayOutputStream()
        // Pins the id of the next insert so the download's output URI is known in advance; bytes
        // written there land in pdf.
        shadowOf(a.contentResolver).setNextDatabaseIdForInserts(0)
        shadowOf(a.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), pdf)
        Guru.tap(first, R.id.btnDownload)
        assertEquals("Memulai unduhan arsip $sem...", latestToast())
        // Waits for the start toast to be replaced by the result toast.
        assertTrue(idleUntil { latestToast() != "Memulai unduhan arsip $sem..." })
        assertEquals("Arsip $sem Berhasil Diunduh! ✅", latestToast())
        val t = Guru.pdfText(pdf.toByteArray())
        assertTrue(t, t.contains("ARSIP SEMESTER ${sem.uppercase()}") && t.contains("Budi Santoso, S.Pd."))
        val values = shadowOf(a.contentResolver).insertStatements.last().contentValues
        // The file name turns spaces into underscores and slashes into hyphens: "Ganjil YYYY/YYYY"
        // becomes "Arsip_Ganjil_YYYY-YYYY.pdf".
        assertEquals("Arsip_${sem.replace(" ", "_").replace("/", "-")}.pdf", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        val nm = a.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The finished download is reported through notification id 505.
        assertEquals("Download Selesai", shadowOf(nm).getNotification(505).extras.getString("android.text"))
    }
}
