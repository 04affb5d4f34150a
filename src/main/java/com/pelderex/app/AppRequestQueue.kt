package com.pelderex.app

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * The app's one Volley request queue. Every screen adds its requests here, so the queue's cache and dispatcher
 * threads start once for the whole app instead of once per load, and it holds only the application context.
 */
object AppRequestQueue {

    private var queue: RequestQueue? = null

    @Synchronized
    fun get(context: Context): RequestQueue =
        queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }
}
