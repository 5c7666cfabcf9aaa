/*
 * Shows a building's map for beacon inspection: it loads the cached map, lists its floors, fetches
 * the building's beacon dots and marks them, then turns marks Normal as a BLE scan hears them.
 * onCreate reads the intent extras, binds the views and attaches the map. Only once the map is
 * attached and its cache is found does it register the floor listener, fill the floor list and
 * request the dots. Above 500 dots, the dots are kept in dotList and drawn only on move end, and
 * only those on screen; otherwise all are marked at once. heardDots is shared by the scan callback
 * and that redraw, so heard dots keep their Normal state.
 */
package com.midaza.dottoolclient.view.impl

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView

import com.midaza.dottoolclient.R
import com.midaza.dottoolclient.api.DotServiceConfig
import com.midaza.dottoolclient.base.BaseActivity
import com.midaza.dottoolclient.factory.ServiceFactory
import com.midaza.dottoolclient.utils.BLEController
import com.midaza.dottoolclient.utils.DeviceUtils
import com.midaza.dottoolclient.view.adapter.FloorAdapter
import com.midaza.dottoolclient.view.widget.TitleBarView
import com.midaza.lib_mapmodule.IBeaconMarkManager
import com.midaza.lib_mapmodule.IMapController
import com.midaza.lib_mapmodule.model.IFloorModel
import com.midaza.mapmodule.MapModuleFactory
import com.midaza.model.BeaconInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class BleInspectionActivity : BaseActivity() {
    companion object {
        /**
         * The extra keys must match the ID_MAP, ID_BUILDING and NAME_MAP values that onCreate
         * reads back.
         */
        fun startBleInspection(context: Context, mapId: String, buildingId: String, mapName: String) {
            context.startActivity(
                Intent(context, BleInspectionActivity::class.java)
                    .putExtra("ID_MAP", mapId)
                    .putExtra("ID_BUILDING", buildingId)
                    .putExtra("MAP_NAME", mapName)
            )
        }
    }

    private val ID_BUILDING = "ID_BUILDING"
    private val ID_MAP = "ID_MAP"
    private val NAME_MAP = "MAP_NAME"
    private var mapId: String? = null
    private var buildingId: String? = null
    private var mapName: String = "地图预览"
    private lateinit var floorListView: ListView
    private lateinit var layoutMap: ViewGroup
    private lateinit var btnBleScan: Button
    private var floorAdapter: FloorAdapter? = null
    private lateinit var mapViewController: IMapController
    private lateinit var beaconMarkManager: IBeaconMarkManager
    private var requestBLEDisposable: Disposable? = null
    /**
     * Filled only when the building has more than 500 dots; the move-end listener redraws marks
     * from this list.
     */
    private val dotList = ArrayList<BeaconInfo>()
    /**
     * Beacons reported by the scanner. As a HashSet, its membership depends on BeaconInfo
     * equality.
     */
    private val heardDots = HashSet<BeaconInfo>()

    /**
     * Starting at 2.0 keeps the move-end redraw off until the scale listener reports a zoom below
     * 2.0, as the map does when a floor loads.
     */
    private var mZoom: Double? = 2.0
    /**
     * Covers the whole display and serves as the visible area in the move-end test.
     */
    private var mRect: Rect? = null
    /**
     * Stays false until dots load, so the move-end redraw does nothing before then.
     */
    private var isBigData: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inspection_map)
        mapId = intent.getStringExtra(ID_MAP)
        buildingId = intent.getStringExtra(ID_BUILDING)
        mapName = intent.getStringExtra(NAME_MAP)
        // Both ids are required; without them the activity closes before any view or map setup.
        if (mapId == null || buildingId == null) {
            finish()
            return
        }
        bindView()
        loadMap()
    }

    private fun loadMap() {
        // Built from the display size in pixels, so a 1080x1920 display gives Rect(0, 0, 1080,
        // 1920).
        mRect = Rect(0, 0, windowManager.defaultDisplay.width, windowManager.defaultDisplay.height)
        mapViewController = MapModuleFactory.createNewIMapController(this)
        // beaconMarkManager is created only inside this callback, and loadBLEDot runs after that,
        // so dots are never marked before the manager exists.
        mapViewController.attachMap(layoutMap, null) {
            mapViewController.setOverlayContainer(findViewById<ViewGroup>(R.id.layoutOverlayer))
            beaconMarkManager = MapModuleFactory.createBeaconMarkManager(this, mapViewController)
            mapId?.let { id ->
                val success = mapViewController.checkCache(id)
                if (success) {
                    mapViewController.compassEnable(false)
                    mapViewController.loadMapFromCache(id)
                    registerMapEvent()
                    rendererFloorData(mapViewController.getAllFloorModel())
                    loadBLEDot()
                } else onMapLoadError()
            }
        }
        // Keeps the latest zoom for the move-end check below.
        mapViewController.setOnMapScaleChangeListener {
            mZoom = it
        }
        mapViewController.setOnMoveEndListener {
            // With many dots, only the ones inside the screen are drawn, below zoom 2.0 as on the
            // dot map
            if (isBigData!! && mZoom!! < 2.0) {
                beaconMarkManager.removeAll()
                dotList.forEach {
                    val point = mapViewController.worldCoorToScreenCoor(
                        it.locationX,
                        it.locationY)
                    // Screen coordinates are truncated to ints. Rect.contains excludes the right
                    // and bottom edges, so a dot exactly on them is skipped. A dot already heard
                    // keeps its Normal state.
                    if (mRect!!.contains(point.x.toInt(), point.y.toInt())) addDotMark(it, if (heardDots.contains(it)) IBeaconMarkManager.State.Normal else IBeaconMarkManager.State.Error)
                }
            }
        }
    }

    /**
     * The dialog's only button dismisses it and finishes the activity.
     */
    private fun onMapLoadError() {
        hideLoading()
        AlertDialog.Builder(this)
            .setTitle("提示").setMessage("网络错误，加载地图失败！")
            .setPositiveButton("退出") { dialog, _ ->
                dialog.dismiss()
                finish()
            }.create().show()
    }

    /**
     * The scan button is enabled only after the dots arrive.
     */
    private fun loadBLEDot(isShowLoading: Boolean = true) {
        if (isShowLoading) showLoading()
        val service = ServiceFactory.create(DotServiceConfig::class.java)
        requestBLEDisposable = service.getDotInfosByBdid(buildingId!!)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Throwing inside the success lambda makes RxJava dispose the subscription and
                // call the error lambda, so a rejected response also shows the retry dialog.
                if (!it.checkSelf()) {
                    throw RuntimeException(it.message)
                }
                Log.d("zrl", it.data.size.toString())
                // For example, 600 dots go into dotList and appear only after a move end at zoom
                // under 2.0. With 300 dots, every dot is marked Error at once.
                if (it.data.size > 500) {
                    isBigData = true
                    it.data.forEach {
                        dotList.add(it)
                    }
                } else {
                    isBigData = false
                    it.data.forEach {
                        addDotMark(it, IBeaconMarkManager.State.Error)
                    }
                }
                if (isShowLoading) hideLoading()
                btnBleScan.isEnabled = true
            }, {
                if (isShowLoading) hideLoading()
                // Retry calls loadBLEDot with its default, so the loading indicator shows again.
                showDialog(msg = "加载蓝牙点位失败,请退出重试",
                    txt2 = "取消", click2 = {
                        it.dismiss()
                    }, txt1 = "重试", click = { loadBLEDot() })
            })
    }

    private fun addDotMark(beacon: BeaconInfo, state: IBeaconMarkManager.State) {
        beaconMarkManager.addDotMark(beacon, state, dotMarkShowMinor)
    }

    private var dotMarkShowMinor = true

    private fun renderBleDotCount(size: Int) {

    }

    private fun initTitle() {
        val titleBar: TitleBarView? = findViewById(R.id.titleBar)
        titleBar?.run {
            this.setTitle("$mapName(巡检)")
            this.setOnGoBackClick {
                onBackPressed()
            }
        }
    }

    private fun bindView() {
        floorListView = findViewById(R.id.lvFloor)
        layoutMap = findViewById(R.id.layoutMap)
        btnBleScan = findViewById(R.id.btnBleScan)
        initTitle()

        floorAdapter = FloorAdapter(this)
        floorListView.adapter = this.floorAdapter!!
        // Tapping a row only switches the map floor; the highlighted row follows through the
        // listener set in registerMapEvent.
        floorListView.setOnItemClickListener { _, _, position, _ ->
            floorAdapter?.run {
                mapViewController.switchFloor(getItem(position).floorId)
            }
        }
        btnBleScan.setOnClickListener {
            // The inspection state is kept in the button text, so this string must match the one
            // set in startInspection.
            if (btnBleScan.text.toString() == "正在巡检") {
                showMsg("关闭巡检!")
                btnBleScan.text = "开始巡检"
                // The scan listener stays set, and marks already turned Normal keep that state.
                BLEController.getInstance().stop()
            } else {
                startInspection()
            }
        }
    }

    private fun startInspection() {
        btnBleScan.text = "正在巡检"
        // Each scan report adds beacons to heardDots and marks them Normal. On a big map, the next
        // move-end redraw rebuilds the marks and keeps these as Normal.
        BLEController.getInstance().setOnScanBeaconNumberListener { beaconList ->
            beaconList.forEach {
                heardDots.add(it)
                beaconMarkManager.setDotMarkState(it, IBeaconMarkManager.State.Normal)
            }
        }
        BLEController.getInstance().setBeaconDistance(15.0f)
        BLEController.getInstance().start()
    }

    /**
     * 渲染楼层数据
     */
    private fun rendererFloorData(allFloorModel: List<IFloorModel>) {
        floorAdapter?.setFloorData(allFloorModel)
        // With fewer than 5 floors, the list height becomes count times 40dp, so 3 floors give
        // 120dp. With 5 or more, the layout height is kept.
        if (floorAdapter?.count!! < 5) {//根据数量修改高度
            val layoutParams = floorListView.layoutParams
            val dip2px = DeviceUtils.dip2px(this@BleInspectionActivity, 40f)
            layoutParams.height = dip2px * floorAdapter?.count!!
            floorListView.layoutParams = layoutParams
        }
        floorListView.visibility = View.VISIBLE
    }

    /**
     * 地图切换楼层事件
     */
    private fun registerMapEvent() {
        // Keeps the adapter's current floor in step with the map, whether the floor changed from
        // the list or from the map itself.
        mapViewController.addOnChangePlanarGraph { _, newFloorId ->
            floorAdapter?.setCurFloorId(newFloorId)
        }
    }

    override fun onResume() {
        super.onResume()
        mapViewController.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapViewController.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing first stops a pending dot response from touching views after destroy. The scan
        // listener is then cleared before stopping, so a late report cannot reach this activity's
        // marks.
        requestBLEDisposable?.dispose()
        mapViewController.onDestroy()
        BLEController.getInstance().setOnScanBeaconNumberListener(null)
        BLEController.getInstance().clearBeacons()
        BLEController.getInstance().stop()
    }
}
