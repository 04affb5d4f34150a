/*
 * Volley POST that submits attendance: the form carries mode submit_absen, the NIP (empty if
 * null), the spinner's status and coordinates.
 */
package com.pelderex.app

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class KirimDataRequest(
    private val nip: String?,
    private val activity: AbsenKepsekActivity, // Butuh referensi untuk akses lat/long
    private val statusAbsen: String,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Method.POST, url, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["mode"] = "submit_absen"
        params["nip"] = nip ?: ""
        // Akses variabel dari Activity
        params["latitude"] = activity.currentLat.toString()
        params["longitude"] = activity.currentLon.toString()
        params["status_absensi"] = statusAbsen // Pilihan dari spinner
        return params
    }
}
