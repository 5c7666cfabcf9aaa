/*
 * Declares the operations a map backend offers to the rest of the app. It converts between world
 * and screen coordinates, moves the view, and switches floors or shows the road net per floor id.
 * It adds and removes IOverLayer items and registers callbacks for taps, moves, scale changes,
 * floor changes and load errors. The host hands it a root layout through attachMap and forwards
 * its lifecycle calls through the on* methods.
 */
package com.midaza.lib_mapmodule

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import com.midaza.lib_mapmodule.model.IFloorModel
import com.midaza.lib_mapmodule.model.IPoint
import com.midaza.lib_mapmodule.overlayer.IOverLayer

interface IMapController {

    fun initRoadNet(bdid: String)

    /**
     * Both coordinate conversions hand back an IPoint, the same type used for world and screen
     * positions.
     */
    fun converToWorldCoordinate(x: Double, y: Double): IPoint

    fun worldCoorToScreenCoor(x: Double, y: Double): IPoint

    fun moveToPoint(locationX: Double, locationY: Double)

    fun showRoadNet(enable: Boolean, floorId: String)

    fun compassEnable(enable: Boolean)

    fun lockMapRotate(lock: Boolean)

    fun enable3D(enable: Boolean)

    fun loadMapFromCache(mapId: String)

    fun addOverLayer(mark: IOverLayer)

    fun removeOverLayer(mark: IOverLayer)

    /**
     * Tap positions are delivered as world coordinates, the same space IOverLayer.worldX and
     * worldY use.
     */
    fun setOnSingleTapListener(callBack: (worldX: Double, worldY: Double) -> Unit)

    fun setOnMoveEndListener(callBack: () -> Unit)

    fun setOnMoveStartListener(callBack: () -> Unit)

    fun setOnMapScaleChangeListener(callBack: (scale: Double) -> Unit)

    fun setOverlayContainer(mapOverLayerContainer: ViewGroup)

    fun setLayerVisibility(layerName: String, visibility: Boolean)

    fun getCurrentFloorId(): String

    fun getCurrentFloorName(): String?

    fun switchFloor(floorId: String)

    fun setLoadMapErrorListener(function: () -> Unit)

    fun checkCache(mapId: String): Boolean

    /**
     * The saved state Bundle is passed along so the map can restore itself, and callBack signals
     * when attaching is done.
     */
    fun attachMap(rootLayout: ViewGroup, savedInstanceState: Bundle?, callBack: () -> Unit)

    fun getAllFloorModel(): List<IFloorModel>

    fun setScaleView(scaleView: View)

    /**
     * Neither floor id is null.
     */
    fun addOnChangePlanarGraph(callBack: (oldFloorId: String, newFloorId: String) -> Unit)

    fun refreshMap()

    /**
     * These mirror the host Activity or Fragment lifecycle and are meant to be called from the
     * matching host callbacks.
     */
    fun onStart()

    fun onResume()

    fun onPause()

    fun onStop()

    fun onDestroy()

    fun onLowMemory()

    fun onSaveInstanceState(outState: Bundle?)
}
