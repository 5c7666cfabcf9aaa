/*
 * Drives a map screen for placing and deleting beacon dots, joining a map controller from
 * MapModuleFactory, a beacon marker manager and a remote dot service. attachMap has to finish
 * first, because it creates beaconMarkManager inside its callback, and most other methods use that
 * manager. loadMap loads a cached map and registers listeners for floor change, taps, zoom and
 * move end. loadBLEDot fetches the dots for the building and either draws them at once or, in
 * big-data mode, only stores them in the shared list.dotList, which the move-end handler redraws.
 * saveDot and deleteDot post changes to the service and keep bleDotCount in step with what the
 * view shows.
 */
package com.midaza.dottoolclient.presenter

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup

import com.midaza.dottoolclient.App
import com.midaza.dottoolclient.api.DotServiceConfig
import com.midaza.dottoolclient.view.DotMapView
import com.midaza.dottoolclient.view.impl.ShowBeaconInfoActivity
import com.midaza.lib_mapmodule.IBeaconMarkManager
import com.midaza.lib_mapmodule.model.IPoint
import com.midaza.mapmodule.MapModuleFactory
import com.midaza.model.BeaconInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

/**
 * Every call into the view and into the service goes through the two constructor objects; the view
 * also supplies the context and the dot, map and building ids.
 */
class DotMapViewPresenterImpl(val dotServiceConfig: DotServiceConfig, val view: DotMapView) : DotMapView.DotMapViewPresenter {
    /**
     * 地图操作对象
     */
    internal val mapViewController = MapModuleFactory.createNewIMapController(view.context())

    /**
     * Marker 管理器
     */
    internal lateinit var beaconMarkManager: IBeaconMarkManager

    /**
     * Holds at most one pending action, set by moveToBeacon; a newer call replaces any earlier one
     * before it runs.
     */
    private var changeFloorTask:Runnable?=null

    /**
     * Starts from the size of the server list, goes up on a successful add-save and down on a
     * successful delete.
     */
    internal var bleDotCount:Int=0

    /**
     * Each of these three fields keeps only the latest subscription for its request, and onDestroy
     * disposes it.
     */
    private var requestBLEDisposable:Disposable? = null

    private var deleteDotDisposable: Disposable? = null

    internal var saveDotDisposable: Disposable? = null

    /**
     * 是否是大数据
     */
    private var isBigData: Boolean? = false

    /**
     * 屏幕的宽和高
     */
    private var mRect: Rect? = null

    /**
     * 缩放级别
     */
    private var mZoom: Double? = null

    private var worldCoorToScreenCoor: IPoint? = null

    /**
     * A singleton object, so its list is shared by every presenter instance and outlives any one
     * of them.
     */
    object list{
        val dotList=ArrayList<BeaconInfo>()
    }

    override fun disposeAll(vararg args: Disposable?) {
        super.disposeAll(*args)
    }

    override fun isBigData(bigData:Boolean) {
        isBigData=bigData
    }

    /**
     * Width 1080 and height 1920 give Rect(0, 0, 1080, 1920), so contains accepts x from 0 to 1079
     * and y from 0 to 1919.
     */
    override fun getWandH(width: Int, height: Int) {
        mRect = Rect(0, 0, width, height)
    }

    override fun removeAll() {
        beaconMarkManager.removeAll()
    }
    //初始化地图
    override fun attachMap(rootLayout: ViewGroup, savedInstanceState: Bundle?, callBack: () -> Unit) {
        // Inside the attach callback the marker manager is created before callBack runs, so code
        // in callBack can already use beaconMarkManager.
        mapViewController.attachMap(rootLayout, savedInstanceState) {
            mapViewController.setOverlayContainer(view.getMapOverLayerContainer())
            mapViewController.setLoadMapErrorListener {
                // 地图加载失败
                view.onMapLoadError()
            }
            mapViewController.compassEnable(false)
            beaconMarkManager = MapModuleFactory.createBeaconMarkManager(view.context(), mapViewController)
            callBack()
        }
    }

    override fun setScaleView(scaleView: View) {
        mapViewController.setScaleView(scaleView)
    }

    //加载地图
    override fun loadMap(mapId: String?) {
        // A null mapId does nothing, and no loading indicator is shown.
        mapId?.let {
            view.showLoading()
            //检查布图是否在缓存
            if (mapViewController.checkCache(it)) {
                //在缓存中则加载地图，不在缓存中则提示加载失败
                mapViewController.loadMapFromCache(it)
                registerMapEvent()
                // Floor data is handed to the view straight after the cache load, while
                // onMapLoadSuccess waits for the first floor-change callback.
                view.rendererFloorData(mapViewController.getAllFloorModel())
            } else {
                view.onMapLoadError()
            }
        }
    }

    private fun registerMapEvent() {
        // The pending floor task runs last, so a move queued by moveToBeacon happens only after
        // the new floor is reported.
        mapViewController.addOnChangePlanarGraph { oldFloorId, newFloorId ->
            // 楼层切换后,地图加载完成
            view.onMapLoadSuccess()
            view.onFloorChange(oldFloorId,newFloorId)
            runChangeFloorTask()
        }
        //地图点击回调
        mapViewController.setOnSingleTapListener { _, _ -> view.resetDotMapState() }
        //地图缩放级别改变地图回调
        mapViewController.setOnMapScaleChangeListener {
            mZoom = it
            Log.d("zrl","zoom"+mZoom)
            view.scaleMap(it)
        }
        //地图滚动结束时回调
        mapViewController.setOnMoveEndListener {
            // In big-data mode, zoomed out below 2.0, only dots whose screen position falls inside
            // mRect are redrawn after each move, once a zoom level has been reported. isBigData and
            // mRect must be set before this runs, since they are force-unwrapped.
            if(isBigData!!&&mZoom!=null&&mZoom!!<2.0){
                // All marks are cleared first; adding them back leaves list.dotList unchanged,
                // because each dot is already in it.
                removeAll()
                list.dotList.forEach {
                    val point=mapViewController.worldCoorToScreenCoor(it.locationX,it.locationY)
                    // toInt truncates toward zero, so a screen point of (-0.5, 300.7) becomes (0,
                    // 300) and still counts as inside the rectangle.
                    if(mRect!!.contains(point.x.toInt(),point.y.toInt())) {
                        addDotMark(it, IBeaconMarkManager.State.Normal)
                    }
                }
            }
        }
        //点位标记点击事件
        beaconMarkManager.setMarkClickListener {
            view.onDotMarkClick(it)
        }
    }

    override fun removeDotMark(beacon: BeaconInfo) {
         beaconMarkManager.removeDotMark(beacon)
        // Taken out of the shared list too, so the move-end redraw does not bring it back.
        list.dotList.remove(beacon)
    }

    override fun addDotMark(beacon: BeaconInfo, state: IBeaconMarkManager.State) {
        beaconMarkManager.addDotMark(beacon, state, view.dotMarkShowMinor())
        // contains uses BeaconInfo equality, so an equal dot is drawn again but never stored
        // twice.
        if(list.dotList.contains(beacon)==false){
            list.dotList.add(beacon)
        }
    }

    override fun onDestroy() {
        mapViewController.onDestroy()

        disposeAll(requestBLEDisposable, deleteDotDisposable, saveDotDisposable)
    }

    override fun onResume() {
        mapViewController.onResume()
    }

    override fun onPause() {
        mapViewController.onPause()
    }

    override fun deleteDot(beacon: BeaconInfo) {
        // The beacon is changed in place before the request: state 0, ids taken from the view, and
        // uploadSuccess cleared.
        beacon.state = 0
        beacon.dotId = view.getDotId()
        beacon.mapId = view.getMapId()
        beacon.BdId = view.getBdId()
        beacon.uploadSuccess = false
        // The old userId is kept so that both failure paths can put it back on the beacon.
        val userId = beacon.userId
        App.instance?.getUserId {
            beacon.userId = it
        }
        deleteDotDisposable = dotServiceConfig.postDelBeaconInfo(view.getDotId(), beacon)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    view.showLoading()
                }
                .subscribe({
                    view.hideLoading()
                    if (!it.checkSelf()) {
                        beacon.userId = userId
                        // RxJava passes an exception thrown here to the error handler below, which
                        // puts the userId back again and reports the delete error.
                        throw RuntimeException(it.message)
                    }
                    removeDotMark(beacon)
                    view.resetDotMapState()
                    bleDotCount--
                    view.renderBleDotCount(bleDotCount)
                }, {
                    beacon.userId = userId
                    view.hideLoading()
                    view.onDelDotError(it, beacon)
                })
    }

    override fun switchFloor(floorId: String) {
            mapViewController.switchFloor(floorId)
    }

    override val currentFloorName: String? get() {
       return mapViewController.getCurrentFloorName()
    }

    override val currentFloorId: String get() {
        return mapViewController.getCurrentFloorId()
    }

    override fun startScanBLE() {
        // An empty current floor id is taken as a failed map load.
        if ("" == currentFloorId) {
            view.showMsg("地图加载错误..")
        } else {
            // Only an Activity can start another activity for a result; any other context returns
            // without a message, and the result comes back with request code 100.
            if (view.context() !is Activity) {
                return
            }
            (view.context() as Activity).startActivityForResult(Intent(view.context(), ShowBeaconInfoActivity::class.java), 100)
        }
    }

    /**
     * All the work runs inside the user id callback, so nothing is posted until an id arrives, and
     * nothing at all if App.instance is null.
     */
    override fun saveDot(beacon: BeaconInfo, isAdd: Boolean) {
        App.instance?.getUserId {userId->
            view.showLoading()
            beacon.userId = userId
            beacon.dotId = view.getDotId()
            beacon.BdId = view.getBdId()
            saveDotDisposable = dotServiceConfig.postBeaconInfo(view.getDotId(), beacon)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it.checkSelf()) {
                            view.onDotSaveSuccess(beacon)
                            beacon.uploadSuccess = true
                            // Only a new dot raises the count; saving an existing dot leaves it as
                            // it is.
                            if (isAdd) {
                                bleDotCount++
                                view.renderBleDotCount(bleDotCount)
                            }
                        } else {
                            view.onDotSaveError(beacon, it)
                        }
                    }, {
                        view.onDotSaveError(beacon, it)
                    })
        }
    }

    override fun lockMapRotate(lock: Boolean) {
        mapViewController.lockMapRotate(lock)
    }


    override fun converToWorldCoordinate(x: Double, y: Double): IPoint {
        return mapViewController.converToWorldCoordinate(x,y)
    }

    override fun checkDotExists(beacon: BeaconInfo): Boolean{
        return beaconMarkManager.checkBeaconExists(beacon)
    }

    /**
     * The flag is inverted: true hides the minor labels and false shows them.
     */
    override fun showMinor(hide: Boolean) {
       if (!hide){
           beaconMarkManager.showMinor()
       }else{
           beaconMarkManager.hideMinor()
       }
    }

    override fun showMapAreaText(visible: Boolean) {
        mapViewController.setLayerVisibility("areaText", visible)
    }

    override fun initRoadNet(bdid: String) {
        mapViewController.initRoadNet(bdid)
    }

    override fun showRoadNet(enable: Boolean, floorId: String) {
        mapViewController.showRoadNet(enable, floorId)
    }

    override fun selectDotMark(beacon: BeaconInfo) {
        beaconMarkManager.setDotMarkState(beacon, IBeaconMarkManager.State.Select)
    }

    /**
     * A null beacon is ignored.
     */
    override fun reSelectDotMark(beaconInfo: BeaconInfo?) {
        beaconInfo?.let {
            beaconMarkManager.reSetDotMarkState(it)
        }
    }
    /**
     * Runs the pending task once and then clears it, so later floor changes do not repeat the
     * move.
     */
    private fun runChangeFloorTask(){
        changeFloorTask?.let {
            it.run()
            changeFloorTask=null
        }
    }

    override fun moveToBeacon(beaconMinor: Int) {
        // The search covers only dots held by the marker manager, so a dot that was never drawn is
        // reported as not found.
        val beaconInfo=beaconMarkManager.findBeaconByMinor(beaconMinor)
        if(beaconInfo==null){
            view.showMsg("没有找到对应的设备")
        }else{
            val locationX=beaconInfo.locationX
            val locationY=beaconInfo.locationY
            // The coordinates are captured now, so the move uses the position found at lookup
            // time.
            this.changeFloorTask= Runnable {
                mapViewController.moveToPoint(locationX, locationY)
            }
            if(beaconInfo.floorId==mapViewController.getCurrentFloorId()){
                runChangeFloorTask()
            }else{
                view.showMsg("该设备在${beaconInfo.floorName}")
                // Switching floors fires the floor-change listener, which runs the queued move.
                switchFloor(beaconInfo.floorId)
            }
        }
    }

    override fun loadBLEDot(showLoading:Boolean) {
        if(showLoading) {
            view.showLoading()
        }
        requestBLEDisposable = dotServiceConfig.getDotInfosByBdid(view.getBdId())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (!it.checkSelf()) throw RuntimeException(it.message)
                    view.renderBleDotCount(it.data.size)
                    bleDotCount=it.data.size
                    // In big-data mode the shared list is replaced without drawing anything; marks
                    // appear only after a move ends while zoomed below 2.0. Otherwise every dot is
                    // drawn in the Normal state, and earlier entries in the list are kept.
                    if(isBigData!!){
                        list.dotList.clear()
                        it.data.forEach {
                            list.dotList.add(it)
                        }
                    }else {
                        it.data.forEach {
                            addDotMark(it, IBeaconMarkManager.State.Normal)
                        }
                    }
                    if (showLoading){
                        view.hideLoading()
                    }
                }, {
                    if (showLoading) {
                        view.hideLoading()
                    }
                    // 标题使用默认值
                    view.showDialog(
                            msg = "加载蓝牙点位失败,请退出重试", txt2 = "取消", click2 = {
                        it.dismiss()
                    }, txt1 = "重试", click = {
                        loadBLEDot()
                    }
                    )
                })
    }

    /**
     * These methods pass the host's lifecycle events on to the map controller unchanged.
     */
    override fun onStart() {
        mapViewController.onStart()
    }

    override fun onStop() {
        mapViewController.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        mapViewController.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        mapViewController.onLowMemory()
    }
}
