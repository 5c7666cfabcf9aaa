/*
 * A Robolectric run that boots the app from its manifest and opens whichever activity the launch
 * intent names. It prints the visible texts on that screen and saves a PNG of it. The stub servers
 * start before the app is touched and are stopped in finally, so a failing step still shuts them
 * down.
 */
package com.midaza.dottoolclient

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: the stub servers and the app under Robolectric (its host here). The app is
 * created from its manifest, its launcher screen is opened, the texts on it are printed and a
 * screenshot is written to target/screenshots/launcher.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val stubs = startStubs()
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // asSubclass throws ClassCastException if the launcher class is not an Activity.
            val type = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
            // visible() attaches the window, so the decor view has a laid-out width and height for
            // the bitmap below.
            val activity = Robolectric.buildActivity(type, launch).setup().visible().get()
            println("Launcher screen: ${type.simpleName}")
            printTexts(activity.window.decorView)
            val decor = activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            // The NATIVE graphics mode on the class is what makes this draw produce real pixels.
            decor.draw(Canvas(bitmap))
            val out = File("target/screenshots/launcher.png")
            out.parentFile.mkdirs()
            // Quality 100 is passed, but PNG is lossless, so the value has no effect.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        } finally {
            stubs.stop()
        }
    }

    private fun printTexts(view: View) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // An empty EditText prints its hint in brackets instead, so empty input fields still
            // show up in the output.
            val text = if (view is EditText && view.text.isEmpty()) "[${view.hint}]" else view.text.toString()
            if (text.isNotEmpty()) println("  ${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
