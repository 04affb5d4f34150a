/*
 * Volley POST for today's attendance state: sends mode check_status and the NIP, which is empty
 * when null, and passes the raw reply on.
 */
package com.pelderex.app

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class CheckStatusRequest(
    private val nip: String?,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Method.POST, url, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        return mapOf(
            "mode" to "check_status",
            "nip" to (nip ?: "")
        )
    }
}
