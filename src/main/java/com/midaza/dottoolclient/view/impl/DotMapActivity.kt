/*
 * Hosts a beacon-placing screen over a building map. It reads the dot, map and building ids from
 * the launching intent and closes at once if any is missing; otherwise it binds views, injects the
 * presenter and loads the map, road net and screen size once the map is attached. The presenter
 * reports back through the DotMapView callbacks: a loaded map triggers dot loading, a tapped mark
 * opens the editor, and a saved dot is drawn as a mark. beaconInfo holds the selected beacon that
 * changeDotMapState sets and resetDotMapState clears, and the set, move and delete buttons act on
 * it. Every lifecycle callback is forwarded to the presenter, and the placed-dot count is
 * re-fetched on each resume and after each set press.
 */
package com.midaza.dottoolclient.view.impl

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView

import com.midaza.dottoolclient.R
import com.midaza.dottoolclient.api.DotServiceConfig
import com.midaza.dottoolclient.base.BaseActivity
import com.midaza.dottoolclient.di.DaggerDotMapComponent
import com.midaza.dottoolclient.di.module.DotMapModule
import com.midaza.dottoolclient.factory.ServiceFactory
import com.midaza.dottoolclient.model.ApiResult
import com.midaza.dottoolclient.model.DotTaskDetailsModel
import com.midaza.dottoolclient.utils.ActivityUtils
import com.midaza.dottoolclient.utils.DeviceUtils
import com.midaza.dottoolclient.utils.NetUtils
import com.midaza.dottoolclient.utils.toast
import com.midaza.dottoolclient.view.DotMapView
import com.midaza.dottoolclient.view.DotMapView.DotMapState
import com.midaza.dottoolclient.view.DotMapView.DotMapViewPresenter
import com.midaza.dottoolclient.view.adapter.FloorAdapter
import com.midaza.dottoolclient.view.widget.TitleBarView
import com.midaza.gl.widget.impl.ScaleView
import com.midaza.lib_mapmodule.IBeaconMarkManager
import com.midaza.lib_mapmodule.model.IFloorModel
import com.midaza.model.BeaconInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

/**
 * 打点ImplActivity
 */
class DotMapActivity : BaseActivity(), DotMapView {

    /**
     * Assigned in injectSelf, which runs only when all three ids are present; onDestroy therefore
     * checks isInitialized before using it.
     */
    @Inject
    lateinit var presenter: DotMapViewPresenter
    /**
     * Mirrors the checked state of switchMinor; the presenter reads it back through
     * dotMarkShowMinor().
     */
    private var dotMarkShowMinor = false
    /**
     * Along with mapId and buildingId, null only when onCreate finishes early; every later use
     * asserts non-null with !!.
     */
    private var dotId: String? = null
    private var mapId: String? = null
    private var buildingId: String? = null
    private lateinit var switchMinor: Switch
    private lateinit var floorListView: ListView
    private lateinit var switchAreaText: Switch
    private lateinit var switchRoadNet: Switch
    private lateinit var tvBeaconMajor: TextView
    private lateinit var tvBeaconMajor2: TextView
    private lateinit var tvBeaconMinor: TextView
    private lateinit var tvBeaconMinor2: TextView
    private lateinit var tvBeaconUUID: TextView
    private lateinit var tvBeaconUUID2: TextView
    private lateinit var tvDotCount: TextView
    private lateinit var btnStartBleScan: View
    private lateinit var layoutBeaconInfo: ViewGroup
    private lateinit var layoutDotController: ViewGroup
    private lateinit var layoutDotWindow: ViewGroup
    private var floorAdapter: FloorAdapter? = null
    private lateinit var btnDotSet: Button
    private lateinit var switchRotate: Switch
    private lateinit var layoutMapView: ViewGroup
    private lateinit var editSearchBeacon: EditText
    private lateinit var tvSearchBeacon: TextView
    private lateinit var imageDotSelect: ImageView
    private lateinit var scaleView: ScaleView
    /**
     * Default title, replaced in onCreate by the NAME_MAP extra.
     */
    private var mapName = "地图"
    /**
     * 0 shows the scan button and the dot edit controls; 1 appends "(暂停)" to the title and shows
     * only the read-only beacon info when a mark is tapped.
     */
    private var taskState = 0
    /**
     * Last state passed to changeDotMapState.
     */
    private var dotMapState: DotMapState = DotMapState.Normal
    /**
     * Beacon being placed, moved or edited; null while no dot is selected.
     */
    private var beaconInfo: BeaconInfo? = null
    /**
     * Pending dot-count request from loadData, disposed before a new request and in onDestroy.
     */
    private var disposable: Disposable? = null

    /**
     * Turned on once the server reports more than 2000 placed dots, and passed to the presenter at
     * that point.
     */
    private var isBigData = false
    private var mDotList: List<BeaconInfo> = ArrayList()
    var isLoad = true

    companion object {
        private const val ID_MAP = "ID_MAP"
        private const val ID_BUILDING = "ID_BUILDING"
        private const val ID_DOT = "ID_DOT"
        private const val NAME_MAP = "MAP_NAME"
        private const val TASK_STATE = "TASK_STATE"
        /**
         * Packs the five values under the keys above; state arrives in onCreate as taskState.
         */
        fun startDotMap(
            context: Context, dotId: String, mapId: String, buildingId: String, mapName: String, state: Int
        ) {
            context.startActivity(
                Intent(context, DotMapActivity::class.java).putExtra(ID_DOT, dotId).putExtra(ID_MAP, mapId).putExtra(
                    NAME_MAP, mapName
                ).putExtra(ID_BUILDING, buildingId).putExtra(TASK_STATE, state)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dot_map)

        dotId = intent.getStringExtra(ID_DOT)
        mapId = intent.getStringExtra(ID_MAP)
        buildingId = intent.getStringExtra(ID_BUILDING)
        mapName = intent.getStringExtra(NAME_MAP)
        // A missing TASK_STATE extra reads as 0, the editable mode.
        taskState = intent.getIntExtra(TASK_STATE, 0)
        // Bailing out here skips view binding and injection, so no handler or presenter call can
        // run with a null id.
        if (dotId == null || mapId == null || buildingId == null) {
            finish()
        } else {
            bindView()
            // Injection must come before attachMap below, because the presenter is used
            // immediately afterwards.
            injectSelf()

            // The block runs once the map view is attached: the scale view is wired first, then
            // the map and the building's road net load, and the display size in pixels is handed
            // over.
            presenter.attachMap(layoutMapView, savedInstanceState) {
                presenter.setScaleView(scaleView)
                presenter.loadMap(mapId)
                presenter.initRoadNet(buildingId!!)
                presenter.getWandH(windowManager.defaultDisplay.width, windowManager.defaultDisplay.height)
            }

        }
    }

    private fun injectSelf() {
        DaggerDotMapComponent.builder().dotMapModule(DotMapModule(this)).build().inject(this)
    }

    private fun bindView() {
        floorListView = findViewById(R.id.lvFloor)
        tvBeaconUUID = findViewById(R.id.tvBeaconUUID)
        tvBeaconMajor = findViewById(R.id.tvBeaconMajor)
        tvBeaconMinor = findViewById(R.id.tvBeaconMinor)
        tvBeaconUUID2 = findViewById(R.id.tvBeaconUUID2)
        tvBeaconMajor2 = findViewById(R.id.tvBeaconMajor2)
        tvBeaconMinor2 = findViewById(R.id.tvBeaconMinor2)
        tvDotCount = findViewById(R.id.tvDotCount)
        layoutBeaconInfo = findViewById(R.id.layoutBeaconInfo)
        layoutDotController = findViewById(R.id.layoutDotController)
        layoutDotWindow = findViewById(R.id.layoutDotWindow)
        imageDotSelect = findViewById(R.id.imageDotSelect)
        btnDotSet = findViewById(R.id.btnDotSet)
        switchRotate = findViewById(R.id.switchRotate)
        switchMinor = findViewById(R.id.switchMinor)
        switchAreaText = findViewById(R.id.switchAreaText)
        switchRoadNet = findViewById(R.id.switch_roadnet)
        layoutMapView = findViewById(R.id.layoutMapView)
        editSearchBeacon = findViewById(R.id.editSearchBeacon)
        tvSearchBeacon = findViewById(R.id.tvSearchBeacon)
        scaleView = findViewById(R.id.scaleView)

        // Runs after the extras are read, since the title uses mapName and taskState.
        initTitle()
        floorAdapter = FloorAdapter(this)
        floorListView.setAdapter(floorAdapter!!)
        floorListView.setOnItemClickListener { _, _, position, _ ->
            floorAdapter?.let {
                // The clicked row position is turned into a floor id by the adapter.
                presenter.switchFloor(it.getFloorId(position))
            }
        }

        btnStartBleScan = findViewById(R.id.btnStartBleScan)
        btnStartBleScan.visibility = if (taskState == 0) View.VISIBLE else View.GONE
        btnStartBleScan.setOnClickListener {
            presenter.startScanBLE()
        }
        findViewById<View>(R.id.btnDotCancel).setOnClickListener {
            resetDotMapState()
        }
        btnDotSet.setOnClickListener {
            // An empty floor id means no floor is current yet, so nothing is saved.
            if (presenter.currentFloorId == "") {
                toast(this, "currentFloorId 错误!")
                return@setOnClickListener
            }
            if (beaconInfo != null) {
                val beacon: BeaconInfo = beaconInfo as BeaconInfo
                // the dot is placed at the centre of the map view
                val centerX = layoutMapView.width / 2
                val centerY = layoutMapView.height / 2
                // Screen pixels become map world coordinates; on a 1080×1920 view the centre (540,
                // 960) is converted.
                val worldCoord = presenter.converToWorldCoordinate(centerX.toDouble(), centerY.toDouble())
                beacon.floorName=presenter.currentFloorName
                beacon.locationY = worldCoord.y
                beacon.locationX = worldCoord.x
                beacon.floorId = presenter.currentFloorId.toString()
                beacon.mapId = mapId!!
                beacon.dotId = dotId!!
                beacon.BdId = buildingId!!
                // The label tells the two flows apart: "确定" is set by the DotSelect state (a new
                // dot) and passes true; "移动完成" from DotMove passes false.
                presenter.saveDot(beacon, if (btnDotSet.text == "确定") true else false)
            }
            // The count is re-fetched after every press, including one with no beacon selected.
            loadData()
        }
        findViewById<View>(R.id.btnDelDot).setOnClickListener {
            beaconInfo?.let {
                // Deletion happens only after the user confirms; the beacon's state is set to 0
                // before it is sent.
                AlertDialog.Builder(this).setTitle("提示").setMessage("确定删除 " + it.minor + " 吗 ??")
                    .setPositiveButton("确定") { d, _ ->
                        it.state = 0
                        presenter.deleteDot(it)
                        d.dismiss()
                    }.setNegativeButton("取消") { d, _ ->
                        d.dismiss()
                    }.create().show()
            }
        }
        findViewById<View>(R.id.btnMoveDot).setOnClickListener {
            beaconInfo?.let {
                // State 1 is set on the beacon before it enters move mode.
                it.state = 1
                changeDotMapState(DotMapState.DotMove, it)
            }
        }

        findViewById<View>(R.id.tvRefreshDot).setOnClickListener {
            if (!NetUtils.isNetworkAvailable(this@DotMapActivity)){
                showMsg("当前没有网络连接，请检查网络")
            }else{
                presenter.loadBLEDot(true)
            }
        }

        tvSearchBeacon.setOnClickListener {

            ActivityUtils.hideInputWindow( this);
            val beaconMinor = editSearchBeacon.getText().toString()
            // An empty field is ignored; otherwise the text is read as a beacon minor number, and
            // text that is none finds no device.
            if (!TextUtils.isEmpty(beaconMinor)) {
                beaconMinor.toIntOrNull()?.let { presenter.moveToBeacon(it) } ?: showMsg("没有找到对应的设备")
            }
        }
        editSearchBeacon.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Done hides the keyboard and returns false, leaving the event unconsumed; any
                // other action returns true.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ActivityUtils.hideInputWindow( this@DotMapActivity);
                    return false
                }
                return true
            }

        })

        // A checked switch locks rotation.
        switchRotate.setOnCheckedChangeListener { _, isChecked ->

            presenter.lockMapRotate(isChecked)
        }

        // The switch is inverted: checked hides minors in the presenter, while dotMarkShowMinor
        // stores the raw checked value.
        switchMinor.setOnCheckedChangeListener { _, isChecked ->
            presenter.showMinor(!isChecked)
            dotMarkShowMinor = isChecked
        }
        // Also inverted: checked hides the area text.
        switchAreaText.setOnCheckedChangeListener { _, isChecked ->
            presenter.showMapAreaText(!isChecked)
        }
        // Not inverted; the road net is shown for the current floor while checked.
        switchRoadNet.setOnCheckedChangeListener { _, isChecked ->
            presenter.showRoadNet(isChecked,presenter.currentFloorId)
        }
    }

    private fun initTitle() {
        val titleBar: TitleBarView? = findViewById(R.id.titleBar)
        titleBar?.run {
            // For example, mapName "地图" with taskState 1 gives "地图(暂停)".
            setTitle(mapName + if (taskState == 1) "(暂停)" else "")
            setOnGoBackClick {
                onBackPressed()
            }
        }
    }

    private fun loadData() {
        if (!NetUtils.isNetworkAvailable(this@DotMapActivity)){
            showMsg("当前没有网络连接，请检查网络")

        }else{
            val service = ServiceFactory.create(DotServiceConfig::class.java)
            // The request runs off the main thread, and results are delivered on the main thread
            // so the views can be updated. A request still pending is disposed first.
            disposable?.dispose()
            disposable = service.getDotTaskInfoByDotid(dotId!!).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ApiResult<DotTaskDetailsModel>> {
                        if (it.checkSelf()) {
                            // Only the first table row is used, and an empty table leaves the
                            // label as it is.
                            if (it.data.tableinfo.isNotEmpty())
                            {
                                val tableInfo = it.data.tableinfo[0]
                                tvDotCount.setText("已打点位: " + tableInfo.count)
                                // The count arrives as text; "2500" sets the flag, "2000" does
                                // not. Nothing here sets it back to false.
                                if (Integer.parseInt(tableInfo.count) > 2000) {
                                    isBigData = true
                                    presenter.isBigData(isBigData)
                                }
                            }

                        } else toast(this, it.message)
                    }, Consumer<Throwable> { toast(this, "访问服务器错误") })
        }
    }

    /**
     * Each return to the screen refreshes the placed-dot count.
     */
    override fun onResume() {
        super.onResume()
        presenter.onResume()
        loadData()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun onDestroy() {
        // The presenter is torn down before the activity's own destruction, and the pending count
        // request is disposed afterwards. Without the ids onCreate finished before injection.
        if (::presenter.isInitialized) presenter.onDestroy()
        super.onDestroy()
        disposable?.run {
            dispose()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 100 carries the chosen beacon under "selectedBeacon". A beacon not yet on
        // the map is placed; one that checkDotExists finds is refused.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // A RESULT_OK reply must carry the beacon; both the intent and the extra are asserted
            // non-null.
            val beacon = data!!.getParcelableExtra<BeaconInfo>("selectedBeacon")!!
            if (!presenter.checkDotExists(beacon)) {
                changeDotMapState(DotMapState.DotSelect, beacon)
            } else {
                toast(this, "该beacon已经添加过了！！！")
            }
        }
    }

    override fun onFloorChange(oldFloorId: String, newFloorId: String) {
    }

    /**
     * The list always ends up visible after the floors are loaded.
     */
    override fun rendererFloorData(allFloorModel: List<IFloorModel>) {
        floorAdapter?.setFloorData(allFloorModel)
        val count = floorAdapter?.getCount()!!
        // With fewer than five floors the list shrinks to 40dp per row, so 3 floors give 120dp
        // converted to pixels; five or more keep the layout height.
        if (count < 5) {
            val layoutParams: ViewGroup.LayoutParams = floorListView.getLayoutParams()
            val dip2px: Int = DeviceUtils.dip2px(this@DotMapActivity, 40.0f)
            layoutParams.height = count * dip2px
            floorListView.setLayoutParams(layoutParams)
        }
        floorListView.visibility = View.VISIBLE
    }

    /**
     * The id getters rely on onCreate having continued only with all three ids present.
     */
    override fun getDotId(): String {
        return dotId!!
    }

    override fun getMapId(): String {
        return mapId!!
    }

    override fun getBdId(): String {
        return buildingId!!
    }

    /**
     * The saved beacon is drawn as a Normal mark before the panels are reset.
     */
    override fun onDotSaveSuccess(beacon: BeaconInfo) {
        hideLoading()
        presenter.addDotMark(beacon, IBeaconMarkManager.State.Normal)
        resetDotMapState()
    }

    override fun onDelDotError(error: Throwable, beacon: BeaconInfo) {
        // The Throwable's message is shown if present, otherwise a fixed server error text.
        error.message?.run {
            toast(this@DotMapActivity, this)
        } ?: toast(this@DotMapActivity, "访问服务器出错")
    }

    /**
     * 上传数据失败 回调
     *
     * @param beacon 当前保存的 Beacon
     * @param result ApiResult
     */
    override fun onDotSaveError(beacon: BeaconInfo, result: ApiResult<*>) {
        // Shows the message from the server's ApiResult.
        toast(this, result.message)
    }

    /**
     * 上传数据失败 回调
     *
     * @param beacon 当前保存的 Beacon
     * @param error  Throwable
     */
    override fun onDotSaveError(beacon: BeaconInfo, error: Throwable) {
        hideLoading()
        toast(this, "访问服务器出错")
    }

    override fun getMapOverLayerContainer(): ViewGroup {
        // Looked up on every call rather than cached.
        return findViewById(R.id.layoutOverlayer)
    }

    override fun onDotMarkClick(beacon: BeaconInfo) {
        // Tapping a mark always opens the editor state for that beacon.
        changeDotMapState(DotMapState.DotEditor, beacon)
    }

    /**
     * Returns the screen to browsing: every dot panel is hidden, the floor list is shown, and the
     * scan button is shown again only when taskState is 0.
     */
    override fun resetDotMapState() {
        layoutBeaconInfo.visibility = View.GONE
        layoutDotWindow.visibility = View.GONE
        imageDotSelect.visibility = View.GONE
        btnStartBleScan.visibility = if (taskState == 0) View.VISIBLE else View.GONE
        floorListView.visibility = View.VISIBLE
        layoutDotController.visibility = View.GONE
        // The previous selection, possibly null, is passed to the presenter before the field is
        // cleared.
        presenter.reSelectDotMark(beaconInfo)
        beaconInfo = null
    }

    fun isBigData(): Boolean {
        return isBigData
    }

    fun setBigData(isBigData: Boolean) {
        this.isBigData = isBigData
    }

    override fun scaleMap(zoom: Double) {
        Log.d("dotmap", zoom.toString())
    }

    override fun changeDotMapState(state: DotMapState, beacon: BeaconInfo) {
        // Both info rows are filled from the beacon before the state decides which panel shows
        // them.
        tvBeaconUUID.text = beacon.uuid
        tvBeaconMajor.text = beacon.major.toString()
        tvBeaconMinor.text = beacon.minor.toString()
        tvBeaconUUID2.text = beacon.uuid
        tvBeaconMajor2.text = beacon.major.toString()
        tvBeaconMinor2.text = beacon.minor.toString()

        when (state) {
            // Each branch resets first, which releases the previous selection before the new
            // beacon is stored.
            DotMapState.DotEditor -> {
                resetDotMapState()
                beaconInfo = beacon
                presenter.selectDotMark(beacon)
                // taskState 0 gets the edit controls; any other value gets only the info panel.
                if (taskState == 0) {
                    layoutDotController.visibility = View.VISIBLE
                    layoutBeaconInfo.visibility = View.GONE
                } else {
                    layoutDotController.visibility = View.GONE
                    layoutBeaconInfo.visibility = View.VISIBLE
                }
                btnStartBleScan.visibility = View.GONE
                floorListView.visibility = View.GONE
            }
            // Move mode shows the centre pointer and the set button, relabelled so the save call
            // passes false.
            DotMapState.DotMove -> {
                resetDotMapState()
                beaconInfo = beacon
                presenter.selectDotMark(beacon)
                floorListView.visibility = View.GONE
                imageDotSelect.visibility = View.VISIBLE
                btnStartBleScan.visibility = View.GONE
                layoutBeaconInfo.visibility = View.VISIBLE
                layoutDotController.visibility = View.GONE
                layoutDotWindow.visibility = View.VISIBLE
                btnDotSet.text = "移动完成"
            }
            // A new beacon is not on the map yet, so no mark is selected; the set button is
            // labelled so the save call passes true.
            DotMapState.DotSelect -> {
                resetDotMapState()
                beaconInfo = beacon
                layoutBeaconInfo.visibility = View.VISIBLE
                layoutDotWindow.visibility = View.VISIBLE
                imageDotSelect.visibility = View.VISIBLE
                btnStartBleScan.visibility = View.GONE
                layoutDotController.visibility = View.GONE
                floorListView.visibility = View.GONE
                btnDotSet.text = "确定"
            }
            else -> resetDotMapState()
        }
        dotMapState = state
    }

    override fun onMapLoadError() {
        hideLoading()
        runOnUiThread {
            // The dialog is posted to the main thread, and its only button closes the screen.
            AlertDialog.Builder(this).setTitle("提示").setMessage("网络错误，加载地图失败！").setPositiveButton("退出") { d, _ ->
                d.dismiss()
                finish()
            }.create().show()
        }


    }

    /**
     * Dots are loaded only after the map itself has loaded and the network is available.
     */
    override fun onMapLoadSuccess() {
        hideLoading()
        if (!NetUtils.isNetworkAvailable(this@DotMapActivity)){
            showMsg("当前没有网络连接，请检查网络")

        }else{
            presenter.loadBLEDot()
        }
    }

    override fun renderBleDotCount(size: Int) {
    }


    /**
     * Returns the raw checked state of switchMinor.
     */
    override fun dotMarkShowMinor(): Boolean {
        return dotMarkShowMinor
    }

    /**
     * This and the other lifecycle overrides forward each event to the presenter after calling
     * super.
     */
    override fun onStart() {
        super.onStart()
        presenter.onStart()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // The presenter writes its own state into the same bundle after the activity has saved its
        // state.
        presenter.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        presenter.onLowMemory()
    }

    override fun onStop() {
        super.onStop()
        presenter.onStop()
    }


    /**
     * Every touch event goes on to the default dispatch unchanged.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if(ev!!.getAction()==MotionEvent.ACTION_UP){
        }
        return super.dispatchTouchEvent(ev)
    }
}
