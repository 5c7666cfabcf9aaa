/*
 * Robolectric tests drive the dot map, the BLE scan screen and the inspection screen against stub
 * servers and the map engine. Before each test, setUp starts fresh stubs, empties the engine's
 * memory cache and the shared dot list, logs in and downloads map M101. Screens are opened through
 * the activities' own start methods, and the fired intent is rebuilt into a real activity. Helpers
 * find the single Midaza view in the map container and read the MidazaDotMark children of its
 * MapView, so assertions look at real mark views. The dots property re-reads building B1001 from
 * the server on each access.
 */
package com.midaza.dottoolclient

import android.app.Activity
import android.content.DialogInterface
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.midaza.dottoolclient.api.DotServiceConfig
import com.midaza.dottoolclient.factory.ServiceFactory
import com.midaza.dottoolclient.model.BatchUploadDotDto
import com.midaza.dottoolclient.presenter.DotMapViewPresenterImpl
import com.midaza.dottoolclient.view.impl.BleInspectionActivity
import com.midaza.dottoolclient.view.impl.DotMapActivity
import com.midaza.dottoolclient.view.impl.ShowBeaconInfoActivity
import com.midaza.gl.GLContext
import com.midaza.gl.MapEngine
import com.midaza.gl.geometry.Coordinate
import com.midaza.gl.maps.Midaza
import com.midaza.gl.view.MapView
import com.midaza.lib_mapmodule.IBeaconMarkManager
import com.midaza.lib_palmapsdk.MidazaDotMark
import com.midaza.model.BeaconInfo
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The dot map, the BLE scan screen and inspection, on the map engine. */
@RunWith(RobolectricTestRunner::class)
class DotMapTest {
    /**
     * This is reassigned when a test restarts the servers, so tearDown stops the instance that is
     * running.
     */
    private lateinit var stubs: StubServers
    /** The screen the map screens are started from. */
    private val app by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    /**
     * A getter, not a stored value: every read makes a blocking request to the stub dot service,
     * so assertions see the server's state after each change.
     */
    private val dots get() = ServiceFactory.create(DotServiceConfig::class.java).getDotInfosByBdid("B1001").blockingFirst().data

    @Before
    fun setUp() {
        stubs = startStubs()
        // The stubs start first because login and download talk to them. The static dot list
        // outlives each activity, so it is cleared to keep dots from a previous test out.
        MapEngine.clearMemoryCache()
        DotMapViewPresenterImpl.list.dotList.clear()
        startLoggedIn()
        downloadMap("M101")
    }

    @After
    fun tearDown() = stubs.stop()

    /**
     * The default of 3 is the number of dots the stubs hold for B1001 before a test adds any.
     * marks() counts mark views on all floors, hidden ones included.
     */
    private fun openDotMap(dotCount: Int = 3): DotMapActivity {
        DotMapActivity.startDotMap(app, "1", "M101", "B1001", "万达广场打点", 0)
        // The intent that startDotMap fired from app becomes a real activity here.
        val activity = Robolectric.buildActivity(DotMapActivity::class.java, nextStarted()).setup().visible().get()
        // Marks appear asynchronously, so the test idles until the expected count is reached.
        idleUntil("dots on the map") { marks(activity).size == dotCount }
        return activity
    }

    private fun mapView(activity: Activity): MapView {
        // Either container id is accepted, whichever the activity's layout has. single() fails
        // unless exactly one Midaza child is present.
        val layout = activity.findViewById<ViewGroup>(R.id.layoutMapView) ?: activity.findViewById(R.id.layoutMap)
        return (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<Midaza>().single().mapView
    }

    private fun marks(activity: Activity): List<MidazaDotMark> {
        val map = mapView(activity)
        return (0 until map.childCount).map { map.getChildAt(it) }.filterIsInstance<MidazaDotMark>()
    }

    /**
     * single() also fails if two mark views share the minor.
     */
    private fun mark(activity: Activity, minor: Int) = marks(activity).single { it.beaconInfo.minor == minor }

    /**
     * Returns the sorted minors of visible marks only, e.g. [1, 2] on the first floor.
     */
    private fun shown(activity: Activity) = marks(activity).filter { it.visibility == View.VISIBLE }.map { it.beaconInfo.minor }.sorted()

    /** World coordinate at the centre of the map view. */
    private fun centre(activity: DotMapActivity): Coordinate {
        val map = activity.findViewById<View>(R.id.layoutMapView)
        // Converts the pixel centre of layoutMapView to map coordinates, which is where a placed
        // or moved dot is expected to land.
        return mapView(activity).screenCoordinate2WorldCoordinate(map.width / 2f, map.height / 2f)
    }

    /**
     * Allows 0.05 either way, e.g. 20.04 passes for 20.0.
     */
    private fun assertNear(expected: Double, actual: Double) = assertEquals(expected, actual, 0.05)

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun floorRows(activity: Activity) = activity.findViewById<ListView>(R.id.lvFloor)

    @Test
    fun opensOnTheFirstFloorWithItsDotsAndSwitchesFloor() {
        val activity = openDotMap()
        assertEquals("B1001-F1", activity.presenter.currentFloorId)
        assertEquals(listOf(1, 2), shown(activity))
        // Dot 1's world point (12.5, 8.0) is projected to the screen. The mark's top-left sits 15
        // px up and left of that point, checked to within 1 px.
        val screen = mapView(activity).worldCoordinate2ScreenCoordinate(Coordinate(12.5, 8.0))
        assertEquals(screen.x - 15, mark(activity, 1).x.toDouble(), 1.0)
        assertEquals(screen.y - 15, mark(activity, 1).y.toDouble(), 1.0)
        // The counter is polled because it updates only after the dots load.
        idleUntil("dot count") { activity.findViewById<TextView>(R.id.tvDotCount).text == "已打点位: 3" }

        val floors = floorRows(activity)
        // The floor list runs F2 then F1, so row 0 is the second floor.
        assertEquals(listOf("F2", "F1"), (0 until floors.adapter.count).map { (floors.adapter.getItem(it) as com.midaza.lib_mapmodule.model.IFloorModel).floorName })
        floors.performItemClick(null, 0, 0)
        // Lets work posted by the click run before the floor is checked.
        idleFor(0)
        assertEquals("B1001-F2", activity.presenter.currentFloorId)
        assertEquals("F2", activity.presenter.currentFloorName)
        // Only dot 3 lives on F2.
        assertEquals(listOf(3), shown(activity))
    }

    @Test
    fun scanScreenListsNearBeaconsStrongestFirstAndHandsOneBack() {
        bluetoothOn()
        val activity = openDotMap()
        click(activity, R.id.btnStartBleScan)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ShowBeaconInfoActivity::class.java.name, request.intent.component!!.className)
        val scan = Robolectric.buildActivity(ShowBeaconInfoActivity::class.java, request.intent).setup().get()
        val list = scan.findViewById<ListView>(R.id.beacon_list_view)
        // The expected order is [9, 8], because -48 is stronger than -52; the beacon at -80 is
        // left out entirely.
        heard(minor = 8, rssi = -52)
        heard(minor = 9, rssi = -48)
        heard(minor = 7, rssi = -80)
        assertEquals(listOf(9, 8), (0 until list.adapter.count).map { (list.adapter.getItem(it) as BeaconInfo).minor })
        // Pulling to refresh empties the list, and the next beacon heard fills it again.
        pullToRefresh(scan.findViewById<SwipeRefreshLayout>(R.id.refreshLayout))
        assertEquals(0, list.adapter.count)
        heard(minor = 9, rssi = -48)
        list.performItemClick(null, 0, 0)
        assertTrue(scan.isFinishing)
        // The scan screen finishes and returns its choice under the selectedBeacon extra.
        val picked = shadowOf(scan).resultIntent.getParcelableExtra<BeaconInfo>("selectedBeacon")!!
        assertEquals(9 to 10001, picked.minor to picked.major)
    }

    /**
     * Skips the scan screen itself: the click starts it, and a result carrying a beacon with the
     * given minor and major 10001 is fed straight back to the dot map.
     */
    private fun pick(activity: DotMapActivity, minor: Int) {
        click(activity, R.id.btnStartBleScan)
        val request = shadowOf(activity).nextStartedActivityForResult
        val beacon = BeaconInfo().apply { uuid = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825"; major = 10001; this.minor = minor }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, android.content.Intent().putExtra("selectedBeacon", beacon))
    }

    @Test
    fun aPickedBeaconIsPlacedAtTheMapCentreAndSaved() {
        val activity = openDotMap()
        pick(activity, 1)
        // Minor 1 is already a dot, so picking it only shows the duplicate toast.
        assertEquals("该beacon已经添加过了！！！", latestToast())

        pick(activity, 9)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutDotWindow).visibility)
        assertEquals("确定", activity.findViewById<Button>(R.id.btnDotSet).text.toString())
        // The centre is read before confirming, because the new dot is placed at the centre at
        // that moment.
        val centre = centre(activity)
        click(activity, R.id.btnDotSet)
        idleUntil("mark placed") { marks(activity).size == 4 }
        val saved = dots.single { it.minor == 9 }
        assertNear(centre.x, saved.locationX)
        assertNear(centre.y, saved.locationY)
        // The saved dot carries the current floor and the user id "1" that was passed to
        // startDotMap.
        assertEquals("B1001-F1" to "1", saved.floorId to saved.userId)
        assertEquals(View.VISIBLE, mark(activity, 9).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutDotWindow).visibility)
    }

    @Test
    fun aTappedMarkShowsItsBeaconThenMovesAndIsDeleted() {
        val activity = openDotMap()
        mark(activity, 1).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutDotController).visibility)
        assertEquals("1", activity.findViewById<TextView>(R.id.tvBeaconMinor).text.toString())
        assertEquals(IBeaconMarkManager.State.Select, mark(activity, 1).state)

        click(activity, R.id.btnMoveDot)
        // After the move button, the confirm button carries a different label, which shows that
        // move mode is on.
        assertEquals("移动完成", activity.findViewById<Button>(R.id.btnDotSet).text.toString())
        val centre = centre(activity)
        click(activity, R.id.btnDotSet)
        // The move is saved asynchronously, so the wait polls the server until x is within 0.05 of
        // the centre.
        idleUntil("moved on the server") { Math.abs(dots.single { it.minor == 1 }.locationX - centre.x) < 0.05 }
        assertNear(centre.y, dots.single { it.minor == 1 }.locationY)
        // Moving updates the existing mark instead of adding one.
        assertEquals(3, marks(activity).size)

        mark(activity, 1).performClick()
        click(activity, R.id.btnDelDot)
        // The dot is deleted only after the positive button of the confirm dialog is pressed.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        idleUntil("mark removed") { marks(activity).size == 2 }
        assertTrue(dots.none { it.minor == 1 })
    }

    @Test
    fun findsADotByItsMinorSwitchingFloorFirst() {
        val activity = openDotMap()
        activity.findViewById<EditText>(R.id.editSearchBeacon).setText("3")
        click(activity, R.id.tvSearchBeacon)
        // Dot 3 is on F2, so the search names that floor in a toast and then switches to it.
        assertEquals("该设备在F2", latestToast())
        idleFor(0)
        assertEquals("B1001-F2", activity.presenter.currentFloorId)
        val centre = centre(activity)
        assertNear(20.0, centre.x)
        // After the switch, the map centre lies at (20.0, 15.5).
        assertNear(15.5, centre.y)

        activity.findViewById<EditText>(R.id.editSearchBeacon).setText("99")
        click(activity, R.id.tvSearchBeacon)
        assertEquals("没有找到对应的设备", latestToast())
        // A minor beyond the Int range must give the same not-found toast instead of failing.
        activity.findViewById<EditText>(R.id.editSearchBeacon).setText("99999999999")
        // The toast shadow is reset first, because the previous toast has the same text and would
        // otherwise pass the assertion by itself.
        ShadowToast.reset()
        click(activity, R.id.tvSearchBeacon)
        assertEquals("没有找到对应的设备", latestToast())
    }

    @Test
    fun switchesLockRotationShowMinorsHideAreaTextAndShowTheRoadNet() {
        val activity = openDotMap()
        val map = mapView(activity)
        activity.findViewById<Switch>(R.id.switchRotate).isChecked = true
        // Checking the lock switch turns rotation off.
        assertFalse(map.mapViewOption.enableRotate)
        activity.findViewById<Switch>(R.id.switchMinor).isChecked = true
        assertTrue(marks(activity).all { it.showMinor })
        activity.findViewById<Switch>(R.id.switchAreaText).isChecked = true
        // glContext is private in MapView, so it is read by reflection to reach the scene's
        // areaText layer.
        val context = MapView::class.java.getDeclaredField("glContext").apply { isAccessible = true }.get(map) as GLContext
        assertFalse(context.scene.layers.single { it.name == "areaText" }.isVisible)

        val midaza = map.parent as Midaza
        val roadNet = activity.findViewById<Switch>(R.id.switch_roadnet)
        // The road net arrives asynchronously, so each pass switches it off and on again until
        // renders exist.
        idleUntil("road net fetched") {
            roadNet.isChecked = false
            roadNet.isChecked = true
            midaza.roadNetRenders.isNotEmpty()
        }
        // There are two renders, holding 2 and 1 features.
        assertEquals(listOf(2, 1), midaza.roadNetRenders.map { it.featureCollection.features.size })
        roadNet.isChecked = false
        assertTrue(midaza.roadNetRenders.isEmpty())
    }

    @Test
    fun refreshLoadsDotsAddedSince() {
        val activity = openDotMap()
        val beacon = BeaconInfo().apply {
            uuid = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825"; major = 10001; minor = 5; BdId = "B1001"; floorId = "B1001-F1"; locationX = 40.0; locationY = 20.0
        }
        // The dot is posted straight to the server, so the map can learn of dot 5 only through the
        // refresh button.
        ServiceFactory.create(DotServiceConfig::class.java).postBeaconInfo("1", beacon).blockingFirst()
        click(activity, R.id.tvRefreshDot)
        idleUntil("new dot") { marks(activity).size == 4 }
        // Dot 5 is on F1, so it shows next to 1 and 2.
        assertEquals(listOf(1, 2, 5), shown(activity))
    }

    /** Uploads [count] dots far outside the first floor's view. */
    private fun uploadFarDots(count: Int) {
        // The far dots use major 20000 and minors 1..count, so their minors overlap the stub dots'
        // 1, 2 and 3. Their x runs 5001, 5002 and so on at y 5000, all on F1.
        val far = (1..count).map { BeaconInfo().apply { uuid = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825"; major = 20000; minor = it; floorId = "B1001-F1"; locationX = 5000.0 + it; locationY = 5000.0 } }
        ServiceFactory.create(DotServiceConfig::class.java).postUploadDots(listOf(BatchUploadDotDto("1", "M101", far))).blockingFirst()
    }

    /** A finger dragged across the map. */
    private fun pan(activity: Activity) {
        val map = mapView(activity)
        val time = SystemClock.uptimeMillis()
        // Drags from (100, 100) to (140, 120) over 100 ms, sent as down, move and up events.
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 140f, 120f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 140f, 120f, 0))
        idleFor(0)
    }

    @Test
    fun withOver2000DotsOnlyVisibleMarksAreDrawnAfterAMove() {
        uploadFarDots(2000)
        DotMapActivity.startDotMap(app, "1", "M101", "B1001", "万达广场打点", 0)
        val activity = Robolectric.buildActivity(DotMapActivity::class.java, nextStarted()).setup().visible().get()
        idleUntil("big data") { activity.isBigData() }
        // 2000 far dots plus the 3 stub dots make 2003.
        idleUntil("dots loaded") { DotMapViewPresenterImpl.list.dotList.size == 2003 }

        var moveStarts = 0
        (activity.presenter as DotMapViewPresenterImpl).mapViewController.setOnMoveStartListener { moveStarts++ }
        pan(activity)
        // After the pan only the three stub dots have mark views, and none of the far ones do.
        assertEquals(listOf(1, 2, 3), marks(activity).map { it.beaconInfo.minor }.sorted())
        assertEquals(1, moveStarts)

        mark(activity, 1).performClick()
        click(activity, R.id.btnDelDot)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        idleUntil("mark removed") { marks(activity).size == 2 }
        pan(activity)
        // The deleted dot does not come back when the next pan redraws the visible marks.
        assertEquals(listOf(2, 3), marks(activity).map { it.beaconInfo.minor }.sorted())
    }

    @Test
    fun inspectionOfOver500DotsDrawsVisibleMarksAfterAMoveAndKeepsHeardOnesGreen() {
        // 600 far dots take the total over 500.
        uploadFarDots(600)
        bluetoothOn()
        BleInspectionActivity.startBleInspection(app, "M101", "B1001", "万达广场打点")
        val activity = Robolectric.buildActivity(BleInspectionActivity::class.java, nextStarted()).setup().visible().get()
        val button = activity.findViewById<Button>(R.id.btnBleScan)
        idleUntil("dots loaded") { button.isEnabled }
        pan(activity)
        // Because no far dot gets a mark view, mark(activity, 2) below finds only the stub dot,
        // although a far dot shares minor 2.
        assertEquals(listOf(1, 2, 3), marks(activity).map { it.beaconInfo.minor }.sorted())
        button.performClick()
        heard(minor = 2, rssi = -70)
        pan(activity)
        // The heard dot 2 stays Normal across the pan, while the unheard dot 1 stays Error.
        assertEquals(IBeaconMarkManager.State.Normal, mark(activity, 2).state)
        assertEquals(IBeaconMarkManager.State.Error, mark(activity, 1).state)
    }

    @Test
    fun inspectionDrawsDotsRedAndTurnsHeardBeaconsGreen() {
        bluetoothOn()
        BleInspectionActivity.startBleInspection(app, "M101", "B1001", "万达广场打点")
        val activity = Robolectric.buildActivity(BleInspectionActivity::class.java, nextStarted()).setup().visible().get()
        val button = activity.findViewById<Button>(R.id.btnBleScan)
        idleUntil("dots loaded") { button.isEnabled }
        // Before the scan starts, every dot is in the Error state.
        assertTrue(marks(activity).all { it.state == IBeaconMarkManager.State.Error })
        button.performClick()
        assertEquals("正在巡检", button.text.toString())
        heard(minor = 2, rssi = -70)
        assertEquals(IBeaconMarkManager.State.Normal, mark(activity, 2).state)
        assertEquals(IBeaconMarkManager.State.Error, mark(activity, 1).state)
        button.performClick()
        assertEquals("开始巡检", button.text.toString())
        // Stopping the inspection leaves no BLE scan callback registered.
        assertTrue(shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun aMapNotInTheCacheOrFailingToLoadShowsTheErrorDialogThatCloses() {
        // Without map and building ids, the activity finishes during create.
        val noIds = Robolectric.buildActivity(DotMapActivity::class.java, android.content.Intent().putExtra("MAP_NAME", "万达广场打点")).create()
        assertTrue(noIds.get().isFinishing)
        noIds.destroy()
        // After the memory cache is cleared, opening the dot map shows the error dialog, and its
        // positive button finishes the activity.
        MapEngine.clearMemoryCache()
        DotMapActivity.startDotMap(app, "1", "M101", "B1001", "万达广场打点", 0)
        val dotMap = Robolectric.buildActivity(DotMapActivity::class.java, nextStarted()).setup().get()
        idleFor(0)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(dotMap.isFinishing)

        BleInspectionActivity.startBleInspection(app, "M101", "B1001", "万达广场打点")
        val inspection = Robolectric.buildActivity(BleInspectionActivity::class.java, nextStarted()).setup().get()
        // The inspection screen behaves the same way.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(inspection.isFinishing)

        downloadMap("M101")
        val activity = openDotMap()
        MapEngine.clearMemoryCache()
        // With the cache cleared and the servers stopped, switching floor has to load the map and
        // fails, which shows the dialog.
        stubs.stop()
        floorRows(activity).performItemClick(null, 0, 0)
        idleUntil("error dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        // The stubs are restarted so that tearDown stops a live instance.
        stubs = startStubs()
    }
}
