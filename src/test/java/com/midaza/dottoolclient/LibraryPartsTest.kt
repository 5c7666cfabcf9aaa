/*
 * Calls parts of the app and its map library directly, as their callers would, against stub HTTP
 * servers started before each test and stopped after it. Answers that come on other threads
 * through callbacks go into one-slot queues polled with a timeout, so a missing answer fails the
 * test instead of hanging it. Some tests stop the stubs or run another server partway through,
 * then start the stubs again at the end so that tearDown has a running instance to stop.
 */
package com.midaza.dottoolclient

import android.content.Context
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import com.midaza.dottoolclient.api.DotServiceConfig
import com.midaza.dottoolclient.factory.ServiceFactory
import com.midaza.dottoolclient.view.impl.MyClickListener
import com.midaza.dottoolclient.view.impl.WalMartMainActivity
import com.midaza.gl.MapEngine
import com.midaza.gl.data.CallBack
import com.midaza.gl.exception.DataException
import com.midaza.gl.navigation.exception.NavigateException
import com.midaza.gl.plugin.IBitmapLoader
import com.midaza.gl.plugin.IBitmapLoaderProvider
import com.midaza.gl.plugin.glide.GlideBitmapLoader
import com.midaza.gl.roadnet.RoadNetDataImpl
import com.midaza.gl.roadnet.RoadNetManager
import com.midaza.model.BeaconInfo
import com.midaza.stub.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/** Parts with no screen of their own, called as their callers would. */
@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    /**
     * Reassigned by tests that stop and restart the stubs, so tearDown stops whichever instance is
     * current.
     */
    private lateinit var stubs: StubServers
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        stubs = startStubs()
    }

    @After
    fun tearDown() = stubs.stop()

    /**
     * Clicks a MyClickListener on a plain View whose tag carries the building id, and returns the
     * Boolean the listener reports; a second report before the poll would throw, because the queue
     * holds one.
     */
    private fun saveVersion(bdId: String): Boolean {
        val results = ArrayBlockingQueue<Boolean>(1)
        MyClickListener { results.add(it) }.onClick(View(context).apply { tag = bdId })
        return results.poll(15, TimeUnit.SECONDS)!!
    }

    @Test
    fun aClickSavesTheBuildingsVersionAndReportsTheServersStatus() {
        assertTrue(saveVersion("B1001"))
        // The stub's task detail for dot 1 must now show the version that the click saved.
        val details = ServiceFactory.create(DotServiceConfig::class.java).getDotTaskInfoByDotid("1").blockingFirst()
        assertEquals("V2.0", details.data.tableinfo[0].tempdotName)
        // An unknown building: the server answers, but the save is reported as false.
        assertEquals(false, saveVersion("B9999"))
        stubs.stop()
        // With the stubs down, the network failure is also reported as false.
        assertEquals(false, saveVersion("B1001"))
        // A bare HttpServer on port 8066 answers 200 with a six-byte HTML body, to check that a
        // body which is not JSON also reports false.
        val notJson = HttpServer.create(InetSocketAddress(8066), 0)
        notJson.createContext("/") { it.sendResponseHeaders(200, 6); it.responseBody.use { body -> body.write("<html>".toByteArray()) } }
        notJson.start()
        assertEquals(false, saveVersion("B1001"))
        notJson.stop(0)
        // Restarted so tearDown finds stubs to stop.
        stubs = startStubs()
    }

    /** What RoadNetDataImpl hands its callback: the json, or the failure. */
    private fun roadNetData(bdId: String): Any {
        // Holds either the json string or the exception, whichever callback fires.
        val results = ArrayBlockingQueue<Any>(1)
        RoadNetDataImpl(bdId).getRoadNetData(context, object : CallBack<String> {
            override fun onResponse(data: String) {
                results.add(data)
            }

            override fun onFailure(exception: Exception) {
                results.add(exception)
            }
        })
        return results.poll(15, TimeUnit.SECONDS)!!
    }

    @Test
    fun roadNetDataIsFetchedForTheBuildingOrFails() {
        assertTrue((roadNetData("B1001") as String).contains("\"roads\""))
        // An empty id must fail with IllegalArgumentException.
        assertTrue(roadNetData("") is IllegalArgumentException)
        // DataExceptions are compared by message, not identity: B9999 gives the empty-body one and
        // B1003 the format one.
        assertEquals(DataException.serviceBodyNull().message, (roadNetData("B9999") as DataException).message)
        assertEquals(DataException.dataFormatError().message, (roadNetData("B1003") as DataException).message)
    }

    @Test
    fun roadNetManagerGivesEachFloorsVertexesAndPaths() {
        // The manager loads in the background, so the loop idles the main looper until floor F1
        // has vertices.
        val manager = RoadNetManager(context, RoadNetDataImpl("B1001"))
        idleUntil("road net") { manager.getRoadNetPointFeatureCollection("B1001-F1") != null }
        val vertexes = manager.getRoadNetPointFeatureCollection("B1001-F1").features
        // Floor F1 holds two Point vertices, and the second one's x is 55.
        assertEquals(listOf("Point", "Point"), vertexes.map { it.geometry.geometryType })
        assertEquals(55.0, vertexes[1].geometry.coordinate.x, 0.0)
        assertEquals(listOf("LineString"), manager.getRoadNetLineFeatureCollection("B1001-F1").features.map { it.geometry.geometryType })
        // A floor without paths, or one absent from the data, gives an empty collection rather
        // than null.
        assertEquals(0, manager.getRoadNetLineFeatureCollection("B1001-F2").features.size)
        assertEquals(0, manager.getRoadNetPointFeatureCollection("B1001-F9").features.size)
    }

    @Test
    fun roadNetManagerGivesNothingWithoutRoadsOrAfterAFailure() {
        // Each manager gets a lambda data source that answers at once: no roads key, a failure,
        // text that is not JSON, then a road without paths. The first three give null collections,
        // while the last gives an empty one.
        val noRoads = RoadNetManager(context) { _, callBack -> callBack.onResponse("{}") }
        assertNull(noRoads.getRoadNetLineFeatureCollection("B1002-F1"))
        val failed = RoadNetManager(context) { _, callBack -> callBack.onFailure(DataException.serviceBodyNull()) }
        assertNull(failed.getRoadNetPointFeatureCollection("B1001-F1"))
        val notJson = RoadNetManager(context) { _, callBack -> callBack.onResponse("<html>") }
        assertNull(notJson.getRoadNetPointFeatureCollection("B1001-F1"))
        val noPaths = RoadNetManager(context) { _, callBack -> callBack.onResponse("""{"roads":[{"floorId":"B1001-F1"}]}""") }
        assertEquals(0, noPaths.getRoadNetLineFeatureCollection("B1001-F1").features.size)
    }

    @Test
    fun mapEngineKeepsItsKeyStylesAndBitmapLoaderProvider() {
        // MapEngine keeps its key, styles and loader provider in static state, so these values
        // outlive the test.
        MapEngine.start(context, "key-1")
        assertEquals("key-1", MapEngine.appKey())
        val style = MapEngine.getStyleManager(MapEngine.DEFAULT_STYLE_NAME)
        assertNotNull(style)
        // Loading a missing file under the default name keeps the registered style, while under a
        // new name it registers nothing.
        MapEngine.loadStyle(context, MapEngine.DEFAULT_STYLE_NAME, "missing.json")
        assertSame(style, MapEngine.getStyleManager(MapEngine.DEFAULT_STYLE_NAME))
        MapEngine.loadStyle(context, "other", "missing.json")
        assertNull(MapEngine.getStyleManager("other"))

        // A dynamic proxy whose every method returns null; it is used only to check identity.
        val own = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IBitmapLoader::class.java)) { _, _, _ -> null } as IBitmapLoader
        MapEngine.setBitmapLoaderProvider(IBitmapLoaderProvider { own })
        assertSame(own, MapEngine.createBitmapLoader(context))
        // After the reset, the default Glide loader comes back.
        MapEngine.resetBitmapLoader()
        assertTrue(MapEngine.createBitmapLoader(context) is GlideBitmapLoader)
        // Null must throw NullPointerException and leave the default provider in place.
        try {
            MapEngine.setBitmapLoaderProvider(null)
            throw AssertionError("null was taken")
        } catch (expected: NullPointerException) {
        }
        assertTrue(MapEngine.createBitmapLoader(context) is GlideBitmapLoader)
    }

    @Test
    fun navigateExceptionTellsEachCodesMessage() {
        // Codes 0 to 7 each have a message; 42 lies outside them and gives null.
        val messages = (0..7).map { NavigateException(it).msg }
        assertEquals(listOf("unknown error", "from floor id is invalid", "to floor id is invalid", "internet error",
                "server error", "not found target route", "analytic route data failed", "route error"), messages)
        assertEquals(NavigateException.NO_ROUTE_ERROR, NavigateException(NavigateException.NO_ROUTE_ERROR).code)
        assertNull(NavigateException(42).msg)
    }

    @Test
    fun aBeaconKeepsItsShelfAndPoiThroughAParcelAndHashesAsItEquals() {
        // The shelf and poi fields must survive writeToParcel followed by CREATOR.
        val beacon = BeaconInfo().apply { uuid = "U"; major = 1; minor = 2; paiMain = "M"; shelfCode = "S"; shelfEslid = "E"; poiId = "P" }
        val parcel = Parcel.obtain()
        beacon.writeToParcel(parcel, 0)
        // Rewinds the parcel, since reading starts at the current position, which is the end after
        // writing.
        parcel.setDataPosition(0)
        val copy = BeaconInfo.CREATOR.createFromParcel(parcel)
        assertEquals(listOf("M", "S", "E", "P"), listOf(copy.paiMain, copy.shelfCode, copy.shelfEslid, copy.poiId))
        // rssi and locationX differ after the copy, yet the set keeps one entry, so equals and
        // hashCode leave these fields out.
        copy.rssi = -70
        copy.locationX = 3.0
        assertEquals(1, hashSetOf(beacon, copy).size)
    }

    @Test
    fun walMartMainActivityShowsItsLayout() {
        // setup runs the activity through create, start and resume and makes it visible; the
        // content frame must then hold one visible child.
        val activity = Robolectric.buildActivity(WalMartMainActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertEquals(1, content.childCount)
        assertEquals(View.VISIBLE, content.getChildAt(0).visibility)
    }
}
