/*
 * Turns each JSONObject in the list it is given into a row showing a student's name, class,
 * reason, exit and return times and a coloured status label. It keeps no copy of the list.
 * getItemCount and onBindViewHolder read the caller's list directly, so the caller must call a
 * notify method after changing it.
 */
package com.pelderex.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class MonitoringIzinAdapter(private val listData: ArrayList<JSONObject>) :
    RecyclerView.Adapter<MonitoringIzinAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNama: TextView = view.findViewById(R.id.tvNamaSiswa)
        val tvKelas: TextView = view.findViewById(R.id.tvKelas)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
        val tvWaktu: TextView = view.findViewById(R.id.tvWaktu)
        val tvAlasan: TextView = view.findViewById(R.id.tvAlasan)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_monitoring_izin, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listData[position]

        // Set Data Dasar
        holder.tvNama.text = item.optString("nama_siswa", "Siswa")
        holder.tvKelas.text = item.optString("nama_kelas", "-")
        holder.tvAlasan.text = "Alasan: ${item.optString("alasan", "-")}"

        // --- TAMPILAN WAKTU ---
        val jamKeluar = item.optString("jam_keluar", "-").take(5) // Ambil HH:MM
        val jamKembaliRaw = item.optString("jam_kembali", "-")

        // A return time of 00:00:00 and an empty string both show as "-", meaning the student has
        // not come back yet.
        val jamKembali = if (jamKembaliRaw == "00:00:00" || jamKembaliRaw.isEmpty()) {
            "-" // Tampilkan strip jika belum ada jam kembali
        } else {
            jamKembaliRaw.take(5)
        }

        // Format teks: Keluar: HH:MM | Kembali: HH:MM
        holder.tvWaktu.text = "Keluar: $jamKeluar | Kembali: $jamKembali"

        // --- LOGIKA STATUS & WARNA ---
        val status = item.optString("status", "")
        holder.tvStatus.text = status

        // Only the exact text "Di Luar" is shown in red. Any other status, including an empty one,
        // is shown in green. Both branches set both colours, so a recycled row never keeps the
        // previous item's colours.
        if (status == "Di Luar") {
            holder.tvStatus.setTextColor(Color.parseColor("#D32F2F")) // Merah
            holder.tvStatus.setBackgroundColor(Color.parseColor("#FFEBEE")) // Bg Merah Muda
        } else {
            holder.tvStatus.setTextColor(Color.parseColor("#388E3C")) // Hijau
            holder.tvStatus.setBackgroundColor(Color.parseColor("#E8F5E9")) // Bg Hijau Muda
        }
    }

    override fun getItemCount() = listData.size
}
