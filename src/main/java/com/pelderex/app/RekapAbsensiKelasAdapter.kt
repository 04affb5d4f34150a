/*
 * Shows one row per RekapKelasModel in a RecyclerView, with a name, a total, five coloured count
 * badges and an HTML-styled detail line. onCreateViewHolder inflates the row layout and ViewHolder
 * caches its views. onBindViewHolder then fills those views from listData at the given position.
 * Badge backgrounds come from createBadgeShape, which builds a new rounded drawable on every bind.
 * Status letters in the detail text are wrapped in font tags before Html.fromHtml parses it.
 */
package com.pelderex.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class RekapAbsensiKelasAdapter(private val listData: ArrayList<RekapKelasModel>) :
    RecyclerView.Adapter<RekapAbsensiKelasAdapter.ViewHolder>() {

    /**
     * Looks up each row view once per inflated layout, so rebinding a recycled row skips
     * findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNama: TextView = view.findViewById(R.id.tvItemNamaSiswa)
        val tvTotal: TextView = view.findViewById(R.id.tvBadgeTotal)
        val tvHadir: TextView = view.findViewById(R.id.tvBadgeHadir)
        val tvSakit: TextView = view.findViewById(R.id.tvBadgeSakit)
        val tvIzin: TextView = view.findViewById(R.id.tvBadgeIzin)
        val tvAlpa: TextView = view.findViewById(R.id.tvBadgeAlpa)
        val tvBolos: TextView = view.findViewById(R.id.tvBadgeBolos)
        val tvDetail: TextView = view.findViewById(R.id.tvDetailPertemuan)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_rekap_absensi_kelas, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = listData[position]

        holder.tvNama.text = data.nama

        // Kalkulasi Total
        val total = data.h + data.s + data.i + data.a + data.b
        // The total is the sum of the five counts, so h=10, s=1, i=2, a=0 and b=1 gives "Total:
        // 14".
        holder.tvTotal.text = "Total: ${total}"
        holder.tvHadir.text = "H: ${data.h}"
        holder.tvSakit.text = "S: ${data.s}"
        holder.tvIzin.text  = "I: ${data.i}"
        holder.tvAlpa?.text = "A: ${data.a}"
        holder.tvBolos?.text = "B: ${data.b}"

        // Styling Warna Badge Dinamis
        holder.tvTotal.background = createBadgeShape("#E0E0E0")
        holder.tvTotal.setTextColor(Color.parseColor("#000000"))

        holder.tvHadir?.background = createBadgeShape("#E8F5E9")
        holder.tvHadir?.setTextColor(Color.parseColor("#2E7D32"))

        holder.tvSakit?.background = createBadgeShape("#E3F2FD")
        holder.tvSakit?.setTextColor(Color.parseColor("#1565C0"))

        holder.tvIzin?.background = createBadgeShape("#FFF8E1")
        holder.tvIzin?.setTextColor(Color.parseColor("#E65100"))

        holder.tvAlpa?.background = createBadgeShape("#FFEBEE")
        holder.tvAlpa?.setTextColor(Color.parseColor("#C62828"))

        holder.tvBolos?.background = createBadgeShape("#FFCDD2")
        holder.tvBolos?.setTextColor(Color.parseColor("#D50000"))

        // Coloring Detail Pertemuan
        var strDetail = data.detailPertemuan
        // Only a colon directly followed by a letter matches. Each inserted tag puts "<" after the
        // colon, so later replacements never match earlier output. For example, "P1:H" becomes
        // "P1:<font color='#2E7D32'>H</font>".
        strDetail = strDetail.replace(":H", ":<font color='#2E7D32'>H</font>")
        strDetail = strDetail.replace(":S", ":<font color='#1565C0'>S</font>")
        strDetail = strDetail.replace(":I", ":<font color='#E65100'>I</font>")
        strDetail = strDetail.replace(":A", ":<b><font color='#C62828'>A</font></b>")
        strDetail = strDetail.replace(":B", ":<b><font color='#D50000'>B</font></b>")
        holder.tvDetail.text = Html.fromHtml(strDetail, Html.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Builds a new drawable on each call, so badges never share mutable drawable state. The corner
     * radius is in pixels, and Color.parseColor throws on a malformed string.
     */
    private fun createBadgeShape(colorHex: String): GradientDrawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.cornerRadius = 12f
        shape.setColor(Color.parseColor(colorHex))
        return shape
    }

    /**
     * The list is stored by reference, so the count follows its current size.
     */
    override fun getItemCount(): Int = listData.size
}
