/*
 * Holds a single Volley queue for the whole process. `get` builds it from the application context
 * on the first call and returns that same queue afterwards. `addLatest` tags each request with its
 * owning Context, so `cancelAll` on that tag removes only that owner's pending requests.
 */
package com.pelderex.app

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * The app's one Volley request queue. Every screen adds its requests here, so the queue's cache and dispatcher
 * threads start once for the whole app instead of once per load, and it holds only the application context.
 */
object AppRequestQueue {

    private var queue: RequestQueue? = null

    /**
     * Synchronized so that two first calls on different threads cannot each build a queue and
     * overwrite one another's result.
     */
    @Synchronized
    fun get(context: Context): RequestQueue =
        queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }

    /**
     * Adds [request] as [owner]'s newest load: the owner's earlier requests still in flight are cancelled first, so
     * Volley delivers nothing of them and an older answer can't land over the newer one.
     */
    fun addLatest(owner: Context, request: Request<*>) {
        request.tag = owner
        get(owner).apply { cancelAll(owner); add(request) }
    }
}
