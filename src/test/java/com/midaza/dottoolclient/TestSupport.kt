package com.midaza.dottoolclient

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.midaza.dottoolclient.repo.UserInfoLocalRepo
import com.midaza.dottoolclient.view.impl.UserLoginActivity
import com.midaza.stub.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

fun startStubs(): StubServers = StubServers.start(File("stubs/data.json"))

/** Runs the main looper (answers of the stub servers arrive there) until [condition] holds. */
fun idleUntil(what: String = "condition", timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out waiting for $what (latest toast: ${latestToast()})", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Clicks a dialog's button; its listener runs from the main looper. */
fun clickDialogButton(which: Int) {
    org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()!!.getButton(which).performClick()
    idleFor(0)
}

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

/** The back key pressed and let go; cancelling the quit dialog keeps [activity] open, confirming it closes it. */
fun assertBackAsksToQuit(activity: Activity) {
    for (button in listOf(android.content.DialogInterface.BUTTON_NEGATIVE, android.content.DialogInterface.BUTTON_POSITIVE)) {
        listOf(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(android.view.KeyEvent(it, android.view.KeyEvent.KEYCODE_BACK)) }
        clickDialogButton(button)
        assertEquals(button == android.content.DialogInterface.BUTTON_POSITIVE, activity.isFinishing)
    }
}

fun toastShown(text: String) = idleUntil("toast '$text'") { latestToast() == text }

/** The intent of the next activity the app started, or null. */
fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

fun <T : Activity> launch(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

/**
 * Opens the app as a user still logged in (saved locally, as the login screen saves it): the login
 * screen skips itself and starts the main screen.
 */
fun startLoggedIn(userId: String = "1", name: String = "张三", tel: String = "13800000001"): Intent {
    UserInfoLocalRepo.saveUserInfo(userId, name, "000000", tel, 0, true, System.currentTimeMillis())
    val login = Robolectric.buildActivity(UserLoginActivity::class.java).setup().get()
    assertTrue(login.isFinishing)
    return nextStarted()!!
}

/** A pull on a SwipeRefreshLayout: its listener is what the gesture calls. */
fun pullToRefresh(layout: android.support.v4.widget.SwipeRefreshLayout) {
    val listener = android.support.v4.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener")
    listener.isAccessible = true
    (listener.get(layout) as android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** Puts a map's floors into the map cache the way the task details screen downloads it. */
fun downloadMap(mapId: String) {
    var done = false
    com.midaza.mapmodule.MapModuleFactory.createNewIMapDataSource(RuntimeEnvironment.getApplication(), "")
            .requestMapData(mapId, { done = true }, { throw it })
    idleUntil("map $mapId downloaded") { done }
}

/** The Bluetooth radio, on (Robolectric's shadow stands in for it). */
fun bluetoothOn(): android.bluetooth.BluetoothAdapter {
    val adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setEnabled(true)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
    return adapter
}

/** An iBeacon advertisement (Apple's company id, 0x02 0x15, uuid, major, minor, power at 1 m -59) heard with [rssi]. */
fun heard(minor: Int, rssi: Int, major: Int = 10001, uuid: String = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825") {
    val id = java.util.UUID.fromString(uuid)
    val data = java.nio.ByteBuffer.allocate(30).put(byteArrayOf(2, 1, 6, 26, 0xFF.toByte(), 0x4C, 0, 2, 0x15))
            .putLong(id.mostSignificantBits).putLong(id.leastSignificantBits)
            .putShort(major.toShort()).putShort(minor.toShort()).put((-59).toByte()).array()
    val adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
    val result = android.bluetooth.le.ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
            android.bluetooth.le.ScanRecord.parseFromBytes(data), rssi, 0L)
    shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    idleFor(0)
}
