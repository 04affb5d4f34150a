/*
 * Runs the app headless under Robolectric to show where a given login leads. It logs in through
 * AppTest.login, then starts the activity the login intent names, or keeps the login screen if
 * none was started. After three seconds of idling for network replies, it prints the screen's
 * class, the last toast and the visible texts. Last, it lays the window out at a fixed 1080 by
 * 2280 pixels and writes a PNG named after the activity.
 */
package com.pelderex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): under Robolectric, outside the test run, starts LoginActivity, types the username and password
 * given on the command line (-Dstart.username, -Dstart.password), taps login and prints the screen that opens: its
 * activity and visible texts, with a screenshot PNG when Robolectric's native graphics run on this machine.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val username = System.getProperty("start.username", "")
        val password = System.getProperty("start.password", "")
        val (login, next) = AppTest.login(username, password)
        // Class.forName on the intent's component starts an activity of the exact class the login
        // chose, whichever screen the account opens.
        @Suppress("UNCHECKED_CAST")
        val screen: Activity = if (next == null) login.get()
        else Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        AppTest.settle(3000)
        println("\n== ${screen.javaClass.simpleName}")
        AppTest.latestToast()?.let { println("(toast) $it") }
        AppTest.texts(screen).forEach { println("  $it") }
        try {
            val root = screen.window.decorView
            // EXACTLY specs force the fixed size regardless of the window's own size, so every
            // screenshot has the same dimensions.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 2280)
            val bmp = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File(System.getProperty("start.out", "target/start"), "${screen.javaClass.simpleName}.png")
            out.parentFile.mkdirs()
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $out")
        } catch (e: Throwable) {
            // Throwable is caught, not just Exception, so errors from loading native graphics also
            // end in this note instead of failing the run.
            println("no screenshot: native graphics do not run here (${e.message})")
        }
    }
}
