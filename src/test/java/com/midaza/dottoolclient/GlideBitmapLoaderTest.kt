/*
 * Drives GlideBitmapLoader under Robolectric's native graphics and checks each result by the set
 * of pixel colours it holds. Every finished bitmap comes back through one callback that puts it in
 * a one-slot queue. Load errors are rethrown from that callback instead of being queued. The
 * loader is shared within a test, so its pause, resume and destroy calls decide when later loads
 * are delivered: text requested while paused is held until resume or destroy.
 */
package com.midaza.dottoolclient

import android.graphics.Bitmap
import android.graphics.Color
import com.midaza.gl.cache.TextOption
import com.midaza.gl.plugin.IBitmapLoader
import com.midaza.gl.plugin.glide.GlideBitmapLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlideBitmapLoaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val loader = GlideBitmapLoader(context)
    /**
     * Capacity one: add throws if a second bitmap arrives before the first is polled, so each test
     * takes every result before starting the next load.
     */
    private val loaded = ArrayBlockingQueue<Bitmap>(1)
    private val callBack = object : IBitmapLoader.CallBack {
        override fun onLoadSuccess(bitmap: Bitmap) {
            loaded.add(bitmap)
        }

        override fun onLoadError(exception: Exception) {
            throw exception
        }
    }
    private val option = TextOption().apply { text = "F1"; textSize = 12f; textColor = Color.BLUE; backGroundColor = Color.WHITE }

    /**
     * Every distinct ARGB value in the bitmap, read column by column; a 120x60 bitmap reads 7200
     * pixels into a set that may hold very few colours.
     */
    private fun Bitmap.colours() = (0 until width).flatMap { x -> (0 until height).map { y -> getPixel(x, y) } }.toSet()

    @Test
    fun textIsDrawnIntoABitmapAndHeldWhilePaused() {
        loader.loadWithText(option, callBack)
        // poll returns null after the timeout, so the !! turns a missing result into a test
        // failure instead of a hang.
        val text = loaded.poll(10, TimeUnit.SECONDS)!!
        assertTrue(text.colours().containsAll(listOf(Color.WHITE, Color.BLUE)))

        loader.onPause()
        loader.loadWithText(option, callBack)
        // Nothing may arrive within 300 ms of the paused request; the held load is the one that
        // appears after onResume.
        assertNull(loaded.poll(300, TimeUnit.MILLISECONDS))
        loader.onResume()
        // Only the width is compared, against the first render of the same option.
        assertEquals(text.width, loaded.poll(10, TimeUnit.SECONDS)!!.width)
    }

    @Test
    fun textIsDrawnOnALoadedImageOrInsteadOfIt() {
        // A solid red 120x60 PNG in the cache directory serves as the image file to load.
        val red = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val file = File(context.cacheDir, "icon.png")
        file.outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // No background colour is set, so red can only survive where the image lies under the
        // text.
        val noBackground = TextOption().apply { text = "F1"; textSize = 12f; textColor = Color.BLUE }

        loader.loadIconText(noBackground, file.path, true, 120, 60, callBack)
        idleUntil("icon with text") { loaded.isNotEmpty() }
        val over = loaded.poll()!!.colours()
        assertTrue(over.contains(Color.RED) && over.contains(Color.BLUE))

        // With false, the text replaces the image, so red must be gone while blue stays.
        loader.loadIconText(noBackground, file.path, false, 120, 60, callBack)
        idleUntil("text only") { loaded.isNotEmpty() }
        val instead = loaded.poll()!!.colours()
        assertTrue(instead.contains(Color.BLUE) && !instead.contains(Color.RED))

        // A null option gives the image alone, so red is its only colour.
        loader.loadIconText(null, file.path, true, 120, 60, callBack)
        idleUntil("image without text") { loaded.isNotEmpty() }
        assertEquals(setOf(Color.RED), loaded.poll()!!.colours())
    }

    @Test
    fun destroyDeliversATextLoadWaitingWhilePausedAndEndsTheLoaderThread() {
        // Reads the private loaderThread field by reflection so the worker thread's state and end
        // can be watched.
        val thread = GlideBitmapLoader::class.java.getDeclaredField("loaderThread").apply { isAccessible = true }.get(loader) as Thread
        loader.onPause()
        loader.loadWithText(option, callBack)
        loader.loadWithText(option, callBack)
        // Waits until the worker is blocked inside loader code, so the second paused request is
        // parked before destroy is called.
        idleUntil("text load waiting") { thread.state == Thread.State.WAITING && thread.stackTrace.any { it.className.startsWith(GlideBitmapLoader::class.java.name) } }
        loader.onDestroy()
        // Destroy must still deliver the parked text load before the thread ends.
        assertNotNull(loaded.poll(10, TimeUnit.SECONDS))
        thread.join(10000)
        assertFalse(thread.isAlive)
    }
}
