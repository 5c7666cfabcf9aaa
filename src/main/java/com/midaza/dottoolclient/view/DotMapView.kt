/*
 * Defines the contract between the beacon dot map screen and its presenter. The view supplies
 * building, map and dot ids plus an overlay container. It receives callbacks for map loading,
 * floor data, floor changes, dot save and delete results, and mark clicks. The presenter owns the
 * map: it exposes lifecycle-named hooks, beacon mark add, select, remove and move operations, BLE
 * scanning, road net display and floor switching. It also reports the current floor id and name.
 */
package com.midaza.dottoolclient.view

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.midaza.dottoolclient.model.ApiResult
import com.midaza.lib_mapmodule.IBeaconMarkManager
import com.midaza.lib_mapmodule.model.IFloorModel
import com.midaza.lib_mapmodule.model.IPoint
import com.midaza.model.BeaconInfo

interface DotMapView : BaseView {
    fun getBdId(): String
    fun getMapId(): String
    fun getDotId(): String
    fun getMapOverLayerContainer(): ViewGroup

    /**
     * Two save-failure overloads: one carries a result the server rejected, the other the thrown
     * error.
     */
    fun onDotSaveError(beacon: BeaconInfo, result: ApiResult<*>)
    fun onDotSaveError(beacon: BeaconInfo, error: Throwable)
    fun onMapLoadError()
    fun renderBleDotCount(size: Int)
    fun onMapLoadSuccess()
    fun rendererFloorData(allFloorModel: List<IFloorModel>)
    fun onFloorChange(oldFloorId: String, newFloorId: String)
    fun changeDotMapState(state: DotMapState, beacon: BeaconInfo)
    fun onDotMarkClick(beacon: BeaconInfo)
    fun scaleMap(zoom: Double)
    fun onDelDotError(error: Throwable, beacon: BeaconInfo)
    fun resetDotMapState()
    /**
     * Defaults to false; implementors override it to opt in.
     */
    fun dotMarkShowMinor() = false

    fun onDotSaveSuccess(beacon: BeaconInfo)

    /**
     * The editing modes the screen switches between through changeDotMapState and
     * resetDotMapState.
     */
    enum class DotMapState {
        Normal,
        DotSelect,
        DotEditor,
        DotMove
    }

    interface DotMapViewPresenter : BaseView.BasePresenter {

        fun attachMap(rootLayout: ViewGroup, savedInstanceState: Bundle?, callBack: () -> Unit)
        fun onLowMemory()
        fun onDestroy()
        fun onSaveInstanceState(outState: Bundle?)
        fun checkDotExists(beacon: BeaconInfo): Boolean
        fun saveDot(beacon: BeaconInfo, isAdd: Boolean)
        fun deleteDot(beacon: BeaconInfo)
        fun addDotMark(beacon: BeaconInfo, state: IBeaconMarkManager.State)
        fun loadMap(mapId: String?)
        /**
         * Called with no argument, it loads without showing the loading indicator.
         */
        fun loadBLEDot(showLoading: Boolean = false)
        fun onStart()
        fun onResume()
        fun onPause()
        fun onStop()
        fun startScanBLE()
        fun setScaleView(scaleView: View)
        fun initRoadNet(bdid: String)
        fun switchFloor(floorId: String)
        fun getWandH(width: Int, height: Int)
        /**
         * Turns x and y from the caller's coordinates into an IPoint in world coordinates.
         */
        fun converToWorldCoordinate(x: Double, y: Double): IPoint
        /**
         * Nullable, unlike currentFloorId, so callers must handle a missing floor name.
         */
        val currentFloorName: String?
        val currentFloorId: String
        fun selectDotMark(beacon: BeaconInfo)
        fun removeDotMark(beacon: BeaconInfo)
        fun reSelectDotMark(beaconInfo: BeaconInfo?)
        fun moveToBeacon(beaconMinor: Int)
        fun lockMapRotate(lock: Boolean)
        fun isBigData(bigData: Boolean)
        fun showMinor(hide: Boolean)
        fun removeAll()
        fun showMapAreaText(visible: Boolean)
        fun showRoadNet(enable: Boolean, floorId: String)
    }
}
