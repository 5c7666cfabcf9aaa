/*
 * Opens the task details screen for a dot id and a map id against stub servers, with the map
 * memory cache cleared and a user logged in before each test. Details load asynchronously, so
 * tests wait until the map name field is filled. Downloading the map through the screen's button
 * fills the map cache. Only a successful download enables the dot map and inspection buttons.
 */
package com.midaza.dottoolclient

import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.midaza.dottoolclient.view.impl.BleInspectionActivity
import com.midaza.dottoolclient.view.impl.DotMapActivity
import com.midaza.dottoolclient.view.impl.DotTaskDetailsActivity
import com.midaza.gl.MapEngine
import com.midaza.stub.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskDetailsTest {
    private lateinit var stubs: StubServers

    @Before
    fun setUp() {
        stubs = startStubs()
        // Cleared so a map downloaded in an earlier test cannot enable the buttons at start.
        MapEngine.clearMemoryCache()
        startLoggedIn()
    }

    @After
    fun tearDown() = stubs.stop()

    /**
     * Defaults to dot 1 with map M101, which the stubs know.
     */
    private fun openDetails(dotId: String = "1", mapId: String = "M101") = Robolectric.buildActivity(DotTaskDetailsActivity::class.java,
            android.content.Intent().putExtra(DotTaskDetailsActivity.ID_DOT, dotId).putExtra(DotTaskDetailsActivity.ID_MAP, mapId)).setup().get()

    private fun DotTaskDetailsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheTaskAndItsParticipants() {
        val details = openDetails()
        idleUntil("details") { details.text(R.id.tvMapName).isNotEmpty() }
        assertEquals("万达广场打点", details.text(R.id.tvMapName))
        // Map id and building id, joined by two spaces.
        assertEquals("M101  (B1001)", details.text(R.id.tvMapId))
        assertEquals(details.getString(R.string.normal), details.text(R.id.tvTaskState))
        assertEquals("3", details.text(R.id.tvDotProgress))
        assertEquals("张三", details.text(R.id.tvDotAdmin))
        // The participants grid holds two entries.
        assertEquals(2, details.findViewById<GridView>(R.id.patisPateGridView).adapter.count)
    }

    @Test
    fun downloadingTheMapEnablesTheDotMapAndInspection() {
        val details = openDetails()
        idleUntil("details") { details.text(R.id.tvMapName).isNotEmpty() }
        val goDot = details.findViewById<View>(R.id.btnGoDot)
        val download = details.findViewById<View>(R.id.proBtnDownLoadMap)
        assertFalse(goDot.isEnabled)
        download.performClick()
        idleUntil("map downloaded") { goDot.isEnabled }
        // The map data source must now have M101 cached.
        assertTrue(MapEngine.createDataSource().hasCache("M101"))
        assertTrue(details.findViewById<View>(R.id.btnGoInspection).isEnabled)
        // The download button is hidden once the download is done.
        assertEquals(View.GONE, download.visibility)

        goDot.performClick()
        val dotMap = nextStarted()!!
        assertEquals(DotMapActivity::class.java.name, dotMap.component!!.className)
        // DotMapActivity receives the building id, not the map id.
        assertEquals("B1001", dotMap.getStringExtra("ID_BUILDING"))
        details.findViewById<View>(R.id.btnGoInspection).performClick()
        assertEquals(BleInspectionActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun aMapTheServiceDoesNotKnowIsReportedAndCanBeRetried() {
        // Map M404 is unknown to the service; a toast reports the failure and the button stays
        // enabled for another try.
        val details = openDetails("4", "M404")
        val download = details.findViewById<View>(R.id.proBtnDownLoadMap)
        download.performClick()
        toastShown("地图下载失败")
        assertTrue(download.isEnabled)
        assertFalse(details.findViewById<View>(R.id.btnGoDot).isEnabled)
    }
}
