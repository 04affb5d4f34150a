/*
 * Menu screen whose four cards each open a report screen through an explicit Intent and set the
 * status bar to the same green used by the detail screen. Only the student attendance card adds an
 * extra, TYPE with the value "siswa".
 */
package com.pelderex.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

class LaporanAbsensiMenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_laporan_absensi_menu)

        // Warna status bar
        window.statusBarColor = Color.parseColor("#00695C")

        // 1. Klik Laporan Absen Guru
        findViewById<CardView>(R.id.btnLapGuru).setOnClickListener {
            val intent = Intent(this, LaporanGuruActivity::class.java)
            startActivity(intent)
        }

        // 2. Klik Laporan Absen Siswa
        findViewById<CardView>(R.id.btnLapSiswa).setOnClickListener {
            val intent = Intent(this, LaporanAbsensiDetailActivity::class.java)
            intent.putExtra("TYPE", "siswa")
            startActivity(intent)
        }

        // Opens the piket monitoring screen with no extras.
        findViewById<CardView>(R.id.btnLapPiket).setOnClickListener {
            val intent = Intent(this, MonitoringPiketKepsekActivity::class.java)
            startActivity(intent)
        }
        // 3. Klik Laporan Kehadiran Siswa
        findViewById<CardView>(R.id.btnLapKehadiranSiswa).setOnClickListener {
            val intent = Intent(this, RekapAbsensiPiketActivity::class.java)
            startActivity(intent)
        }
    }
}
