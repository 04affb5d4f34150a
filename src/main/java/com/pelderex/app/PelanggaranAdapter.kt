/*
 * Binds PelanggaranModel entries to rows that show the name, the NISN and four counts, and opens
 * DetailPelanggaranSiswaActivity for the row that is tapped. tahunId is given once at construction
 * and sent with every click, so all rows open details for the same tahunId. Rows are inflated from
 * item_pelanggaran_siswa and reused by RecyclerView.
 */
package com.pelderex.app

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PelanggaranAdapter(
    private val listPelanggaran: List<PelanggaranModel>,
    private val tahunId: String
) : RecyclerView.Adapter<PelanggaranAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNamaSiswa: TextView = view.findViewById(R.id.tvNamaSiswa)
        val tvNisn: TextView = view.findViewById(R.id.tvNisn)
        val tvRingan: TextView = view.findViewById(R.id.tvRingan)
        val tvSedang: TextView = view.findViewById(R.id.tvSedang)
        val tvBerat: TextView = view.findViewById(R.id.tvBerat)
        val tvLuarBiasa: TextView = view.findViewById(R.id.tvLuarBiasa)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pelanggaran_siswa, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listPelanggaran[position]

        holder.tvNamaSiswa.text = item.namaLengkap
        holder.tvNisn.text = "NISN: ${item.nisn}"

        // Each count is turned into a string with toString because the text property takes a
        // CharSequence.
        holder.tvRingan.text = item.ringan.toString()
        holder.tvSedang.text = item.sedang.toString()
        holder.tvBerat.text = item.berat.toString()
        holder.tvLuarBiasa.text = item.luarBiasa.toString()

        // Klik item membuka detail pelanggaran siswa
        holder.itemView.setOnClickListener {
            val context = it.context
            // The detail screen receives the row's nisn under the NISN key and the adapter's
            // tahunId under the TAHUN_ID key; these keys must match what that activity reads.
            val intent = Intent(context, DetailPelanggaranSiswaActivity::class.java)
            intent.putExtra("NISN", item.nisn)
            intent.putExtra("TAHUN_ID", tahunId)
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = listPelanggaran.size
}
