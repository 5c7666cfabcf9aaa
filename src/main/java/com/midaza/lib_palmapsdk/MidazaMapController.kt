/*
 * Bridges a Midaza map view to the IMapController interface: attachMap creates the view, and every
 * other call forwards to it or its mapView. Loading takes two steps, since loadMapFromCache only
 * registers a ready listener, which later loads the map and records buildingId for switchFloor and
 * getAllFloorModel to reuse. Road-net display depends on initRoadNet having filled mRoadNetManager
 * first. The two move setters share the stored callbacks, so whichever setter runs last still
 * reports both move begin and move end.
 */
package com.midaza.lib_palmapsdk

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import com.midaza.gl.MapEngine
import com.midaza.gl.camera.CameraUpdateFactory
import com.midaza.gl.geometry.Coordinate
import com.midaza.gl.gestures.event.OnMapMoveListener
import com.midaza.gl.gestures.event.OnSingleTapListener
import com.midaza.gl.maps.Midaza
import com.midaza.gl.maps.listener.OnMapReadyListener
import com.midaza.gl.maps.listener.OnMidazaErrorListener
import com.midaza.gl.overlay.OverlayCell
import com.midaza.gl.roadnet.RoadNetManager
import com.midaza.gl.view.MapView
import com.midaza.gl.view.event.OnFloorChangeListener
import com.midaza.gl.view.event.OnMapScaleChangedListener
import com.midaza.gl.widget.IScaleView
import com.midaza.lib_mapmodule.IMapController
import com.midaza.lib_mapmodule.model.IFloorModel
import com.midaza.lib_mapmodule.model.IPoint
import com.midaza.lib_mapmodule.overlayer.IOverLayer

import java.util.Collections

/**
 * Adapts Midaza to IMapController. attachMap must run first; every other method reads the lateinit
 * midaza and throws before then.
 */
class MidazaMapController(private val context: Context) : IMapController {

    /**
     * Null until initRoadNet runs; showRoadNet with enable true dereferences it with !! and throws
     * a NullPointerException before then.
     */
    var mRoadNetManager: RoadNetManager? = null

    private lateinit var midaza: Midaza

    /**
     * Set only inside the ready callback from loadMapFromCache, so switchFloor passes null until
     * the map has loaded once.
     */
    private var buildingId: String? = null

    /**
     * The map view takes one move listener, so it is given both callbacks.
     */
    private var moveStartCallBack: () -> Unit = {}

    /**
     * Each move setter stores its callback here first, because installing a new OnMapMoveListener
     * replaces the previous one.
     */
    private var moveEndCallBack: () -> Unit = {}

    override fun attachMap(
        rootLayout: ViewGroup,
        savedInstanceState: Bundle?,
        callBack: () -> Unit
    ) {
        midaza = Midaza(context)
        /**
         * 默认隐藏指南针
         */
        midaza.mapUIController.enableCompass(false)
        rootLayout.addView(midaza)
        // Runs right after the view is added, before any map data has been requested.
        callBack()
    }

    /**
     * 设置比例尺样式
     */
    override fun setScaleView(scaleView: View) {
        // A view that does not implement IScaleView is ignored without any error.
        if (scaleView is IScaleView) {
            midaza.mapUIController.enableScaleView(false)
            midaza.mapUIController.setScaleView(scaleView)
            midaza.mapUIController.enableScaleView(true)
        }
    }

    override fun initRoadNet(bdid: String) {
        mRoadNetManager = midaza.initRoadNet(context, bdid)
    }

    override fun showRoadNet(enable: Boolean, floorId: String) {
        //清空已渲染的路网
        midaza.removeRoadNetRender()
        // Because the earlier render is cleared first, a false call only hides the road net, and a
        // true call replaces the previous floor's render instead of adding to it; points and lines
        // are submitted separately with the same translucent black and width 10.
        if (enable) {
            var featureCollection =
                mRoadNetManager!!.getRoadNetPointFeatureCollection(floorId)
            midaza.submitRoadNet(
                featureCollection,
                Color.parseColor("#66000000"),
                10f
            )

            featureCollection = mRoadNetManager!!.getRoadNetLineFeatureCollection(floorId)
            midaza.submitRoadNet(
                featureCollection,
                Color.parseColor("#66000000"),
                10f
            )
        }
    }

    override fun setLoadMapErrorListener(function: () -> Unit) {

        midaza.setOnMidazaErrorListener(object : OnMidazaErrorListener {
            override fun onRequestMapDataFailure(exception: Exception?) {
                function()
            }
        })
    }

    override fun loadMapFromCache(mapId: String) {
        // Loading waits until the view reports it is ready, so the view's width and height are
        // available for placing the logo 35 and 15 units (converted by dip2px) in from the right
        // and bottom edges.
        midaza.setOnMapReadyListener(object : OnMapReadyListener {
            override fun onMapReady(mapView: MapView?) {
                /**
                 * 设置LOGO的位置
                 */
                midaza.mapView.setLogoPosition(
                    midaza.mapView.width - context.dip2px(35f),
                    midaza.mapView.height - context.dip2px(15f)
                )
                midaza.loadMap(mapId)
                // Recorded only after loadMap has been issued, so buildingId keeps its earlier
                // value until the map is ready.
                buildingId = mapId
            }
        })
    }

    override fun setLayerVisibility(layerName: String, visibility: Boolean) {
        midaza.mapView.setLayerVisibility(layerName, visibility)
    }

    override fun switchFloor(floorId: String) {
        midaza.loadMap(buildingId, floorId)
    }

    /**
     * Scans every floor model, and the last one whose id matches wins; returns an empty string,
     * never null, when floorDataModels is null or nothing matches.
     */
    override fun getCurrentFloorName(): String? {
        val currentFloorId = getCurrentFloorId()
        var currentFloorName = ""
        val floorDataModels = midaza.floorDataModels
        floorDataModels?.forEach {
            if (it.floorId == currentFloorId) {
                currentFloorName = it.floorAddress
            }
        }
        return currentFloorName
    }

    override fun getCurrentFloorId(): String {
        // TextUtils.isEmpty treats both null and "" as empty, so callers always get a non-null
        // string.
        return if (TextUtils.isEmpty(midaza.currentFloorId)) {
            ""
        } else {
            midaza.currentFloorId
        }
    }

    override fun lockMapRotate(lock: Boolean) {
        // Inverted: lock true sets enableRotate to false.
        midaza.mapView.mapViewOption.enableRotate = !lock
    }

    override fun enable3D(enable: Boolean) {
        midaza.mapView.mapViewOption.enableScale = enable
    }

    override fun compassEnable(enable: Boolean) {
        midaza.mapUIController.enableCompass(enable)
    }

    override fun moveToPoint(locationX: Double, locationY: Double) {
        midaza.mapView.animateCamera(
            CameraUpdateFactory.newTarget(
                Coordinate(
                    locationX,
                    locationY
                )
            )
        )
    }

    override fun getAllFloorModel(): List<IFloorModel> {
        // Each floor model is paired with the current buildingId, or "" before any load, and a
        // null list becomes an empty list.
        return midaza.floorDataModels?.map { MidazaFloorModel(it, buildingId.orEmpty()) } ?: Collections.emptyList()
    }

    override fun checkCache(mapId: String): Boolean {
        // Does not touch midaza, so this check can run before attachMap; a new data source is
        // created on every call.
        return MapEngine.createDataSource().hasCache(mapId)
    }

    override fun onStart() {

    }

    override fun onStop() {

    }

    override fun onResume() {
        midaza.onResume()
    }

    override fun onPause() {
        midaza.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle?) {

    }

    override fun onDestroy() {
        midaza.onDestroy()
    }

    override fun onLowMemory() {
        midaza.onLowMemory()
    }

    override fun setOverlayContainer(mapOverLayerContainer: ViewGroup) {

    }

    override fun addOnChangePlanarGraph(callBack: (oldFloorId: String, newFloorId: String) -> Unit) {
        midaza.mapView.addOnFloorChangeListener(object : OnFloorChangeListener {
            override fun onFloorChangedBegin(floorId: String?) {
                // The old floor id is always passed as "", and a null floorId throws at !!. The
                // end event is ignored.
                callBack("", floorId!!)

            }

            override fun onFloorChangedEnd(floorId: String?) {

            }
        })
    }

    override fun setOnSingleTapListener(callBack: (x: Double, y: Double) -> Unit) {
        midaza.mapView.setOnSingleTapListener(object : OnSingleTapListener {
            override fun onSingleTap(mapView: MapView?, x: Float, y: Float) {
                // Screen coordinates arrive as Float and are only widened to Double.
                callBack(x.toDouble(), y.toDouble())
            }
        })
    }

    override fun setOnMoveEndListener(callBack: () -> Unit) {
        moveEndCallBack = callBack
        // Begin events go to whatever moveStartCallBack holds at that moment, which is the empty
        // default until setOnMoveStartListener has run.
        midaza.mapView.setOnMapMoveListener(object : OnMapMoveListener {
            override fun onMoveBegin() {
                moveStartCallBack()
            }

            override fun onMoveEnd() {
                callBack()
            }

        })
    }

    override fun setOnMoveStartListener(callBack: () -> Unit) {
        moveStartCallBack = callBack
        // Mirrors setOnMoveEndListener; end events read moveEndCallBack when they fire, not when
        // this listener is installed.
        midaza.mapView.setOnMapMoveListener(object : OnMapMoveListener {
            override fun onMoveBegin() {
                callBack()
            }

            override fun onMoveEnd() {
                moveEndCallBack()
            }
        })
    }


    override fun refreshMap() {
        midaza.mapView.requestRender()
    }

    override fun addOverLayer(mark: IOverLayer) {
        // Only OverlayCell instances reach the view; any other IOverLayer is silently skipped, and
        // removeOverLayer follows the same rule.
        if (mark is OverlayCell) {
            midaza.mapView.addOverlay(mark)
        }
    }

    override fun setOnMapScaleChangeListener(callBack: (scaleLevel: Double) -> Unit) {
        midaza.mapView.setOnMapScaleChangedListener(object : OnMapScaleChangedListener {
            override fun onMapScaleChanged(scale: Double) {
                callBack(scale)
            }
        })
    }

    override fun removeOverLayer(mark: IOverLayer) {
        if (mark is OverlayCell) {
            midaza.mapView.removeOverlay(mark)
        }
    }

    override fun converToWorldCoordinate(x: Double, y: Double): IPoint {
        // Both inputs are narrowed to Float before conversion, so digits beyond Float precision
        // are lost.
        return MidazaPoint(
            midaza.mapView.screenCoordinate2WorldCoordinate(
                x.toFloat(),
                y.toFloat()
            )
        )
    }

    override fun worldCoorToScreenCoor(x: Double, y: Double): IPoint {
        return MidazaPoint(midaza.mapView.worldCoordinate2ScreenCoordinate(Coordinate(x, y)))
    }
}
