/*
 * Drives activities under Robolectric against a local HTTPS server, whose replies arrive on the
 * main looper. Every wait goes through idleUntil, which first blocks on serverUp and then idles
 * the looper in 20 ms steps until a condition holds or time runs out. login and loginTo repeat a
 * real login by typing into LoginActivity and clicking, then return the intent it started. follow
 * and texts let a test walk to the next screen and read what it shows.
 */
package com.pelderex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/** Shared steps of the tests: the stand-in server, the main looper, logging in as the app does. */
object AppTest {
    const val PASSWORD = "password123"

    /**
     * Evaluated on first use: up to 100 connect attempts of at most 200 ms each, with 100 ms
     * sleeps between them, so about 30 s at most. If none connects, the error reaches the waiting
     * test.
     */
    private val serverUp by lazy {
        val ip = System.getProperty("stub.ip", "127.0.0.1")
        repeat(100) {
            try { Socket().use { it.connect(InetSocketAddress(ip, 443), 200) }; return@lazy true } catch (e: Exception) { Thread.sleep(100) }
        }
        error("The stand-in school server does not answer on $ip:443")
    }

    /** Idles the main looper until [done] holds (the network answers land on it), for at most [ms]. */
    fun idleUntil(ms: Long = 30000, done: () -> Boolean): Boolean {
        serverUp
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // idle runs every task already queued on the paused main looper, where Volley delivers
            // replies; the sleep between rounds gives network threads time to post.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        // One last idle after the deadline lets a reply that landed during the final sleep still
        // count.
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** Lets requests in flight finish: idles for [ms] however things stand. */
    fun settle(ms: Long = 600) { idleUntil(ms) { false } }

    /** Fixes the stand-in server's clock ("HH:mm" today, or "yyyy-MM-ddTHH:mm"); null gives it the real clock back. */
    fun serverClock(value: String?) {
        val f = File(System.getProperty("stub.dir", "target/stub"), "clock")
        if (value == null) f.delete() else f.writeText(value)
    }

    fun session(): SharedPreferences =
        RuntimeEnvironment.getApplication().getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Types the credentials into LoginActivity, taps login and returns the activity it starts, or null. */
    fun login(username: String, password: String = PASSWORD): Pair<ActivityController<LoginActivity>, Intent?> {
        val c = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val a = c.get()
        a.findViewById<TextInputEditText>(R.id.etUsername).setText(username)
        a.findViewById<TextInputEditText>(R.id.etPassword).setText(password)
        // Counting toasts before the click lets the wait stop on a new error toast, not on one
        // shown earlier in the test.
        val before = ShadowToast.shownToastCount()
        a.findViewById<View>(R.id.btnLogin).performClick()
        idleUntil { shadowOf(a).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > before }
        // nextStartedActivity consumes the intent, so a later call on the same activity returns
        // the next started intent or null.
        return c to shadowOf(a).nextStartedActivity
    }

    /** Logs in and starts the dashboard the login opens, as the app does. */
    fun <T : Activity> loginTo(username: String, cls: Class<T>): ActivityController<T> {
        val next = login(username).second
        assertNotNull("login of $username opened nothing: ${latestToast()}", next)
        return Robolectric.buildActivity(cls, next).setup()
    }

    /** Starts the activity that [from] started last, with its intent. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): ActivityController<T> {
        val next = shadowOf(from).nextStartedActivity
        assertNotNull("${from.javaClass.simpleName} started nothing", next)
        // Fails when the last start was a different screen, naming both classes.
        require(next.component?.className == cls.name) { "started ${next.component?.className}, not ${cls.name}" }
        return Robolectric.buildActivity(cls, next).setup()
    }

    /** The visible texts of a view tree, in order. */
    fun texts(v: View): List<String> = when {
        // An invisible view hides its whole subtree, so nothing below it is collected.
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        // Blank texts are skipped, so empty labels add no lines.
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    fun texts(a: Activity) = texts(a.window.decorView)
}
