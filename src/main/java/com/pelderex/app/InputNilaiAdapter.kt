/*
 * Binds a list of students to rows showing name, NISN and an editable score, and writes each edit
 * straight back into the model at the row's current position. Each holder keeps its own
 * TextWatcher, so a recycled row can drop the listener from its previous binding before it gets a
 * new one. getAllData then returns the same list the edits went into.
 */
package com.pelderex.app

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class InputNilaiAdapter(private val listSiswa: ArrayList<SiswaNilaiModel>) :
    RecyclerView.Adapter<InputNilaiAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvNama: TextView = itemView.findViewById(R.id.tvNamaSiswa)
        val tvNisn: TextView = itemView.findViewById(R.id.tvNisnSiswa)
        val etNilai: EditText = itemView.findViewById(R.id.etNilaiSiswa)
        /**
         * The watcher currently attached to etNilai, kept so the next bind can detach it.
         */
        var watcher: TextWatcher? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_input_nilai, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listSiswa[position]
        holder.tvNama.text = item.namaLengkap
        holder.tvNisn.text = "NISN: ${item.nisn}"

        // Replaces any focus listener on the reused field with one that does nothing.
        holder.etNilai.setOnFocusChangeListener { _, _ -> }
        holder.etNilai.setText(item.nilai)

        // Listener saat guru mengetik nilai
        holder.watcher?.let { holder.etNilai.removeTextChangedListener(it) }
        // Removing the previous watcher just above keeps one listener per field; otherwise a
        // recycled row would also keep writing into the student it showed before.
        holder.watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Hanya simpan jika holder masih terikat ke posisi yang valid
                if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                    // During removal or a pending layout the position can be NO_POSITION, and
                    // indexing the list with it would throw.
                    listSiswa[holder.adapterPosition].nilai = s.toString()
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        }
        holder.etNilai.addTextChangedListener(holder.watcher)
    }

    override fun getItemCount(): Int = listSiswa.size

    // Mengambil seluruh data siswa beserta nilainya
    fun getAllData(): ArrayList<SiswaNilaiModel> {
        // Returns the adapter's own list, not a copy, so it already holds every score typed into
        // the rows.
        return listSiswa
    }
}
