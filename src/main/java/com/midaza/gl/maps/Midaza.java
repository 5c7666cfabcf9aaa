package com.midaza.gl.maps;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midaza.gl.MapEngine;
import com.midaza.gl.camera.Camera;
import com.midaza.gl.data.CallBack;
import com.midaza.gl.data.IDataSource;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.maps.listener.OnMapReadyListener;
import com.midaza.gl.maps.listener.OnMidazaErrorListener;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.roadnet.RoadNetDataImpl;
import com.midaza.gl.roadnet.RoadNetManager;
import com.midaza.gl.view.MapView;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图控件: the MapView with its compass, the floors of the loaded map and the road net shown on
 * it.
 */
public class Midaza extends FrameLayout {

    /**
     * Road net features submitted for drawing, with their colour and line width.
     */
    public static class RoadNetRender {
        public final FeatureCollection featureCollection;
        public final int color;
        public final float width;

        RoadNetRender(FeatureCollection featureCollection, int color, float width) {
            this.featureCollection = featureCollection;
            this.color = color;
            this.width = width;
        }
    }

    private final MapView mapView;
    private final MapUIController mapUIController;
    private final IDataSource dataSource = MapEngine.createDataSource();
    private final List<RoadNetRender> roadNetRenders = new ArrayList<>();
    private List<FloorDataModel> floorDataModels;
    private OnMidazaErrorListener errorListener;

    public Midaza(Context context) {
        super(context);
        mapView = new MapView(context);
        addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView compass = new TextView(context);
        compass.setText("N");
        addView(compass, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        mapUIController = new MapUIController(mapView, compass);
        mapView.setOnCameraChangeListener(new Camera.Callback() {
            @Override
            public void onCameraChanged(Camera camera) {
                mapUIController.update(camera);
            }
        });
    }

    /**
     * The map view is ready as soon as it exists, so the listener is answered at once.
     */
    public void setOnMapReadyListener(OnMapReadyListener listener) {
        listener.onMapReady(mapView);
    }

    public void setOnMidazaErrorListener(OnMidazaErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * Loads the map's floors (at once when cached) and shows the first.
     */
    public void loadMap(String mapId) {
        loadMap(mapId, null);
    }

    /**
     * Loads the map's floors (at once when cached) and shows the given floor, or the first when
     * it is null or not among them.
     */
    public void loadMap(String mapId, final String floorId) {
        dataSource.requestFloorWithBuilding(mapId, new CallBack<List<FloorDataModel>>() {
            @Override
            public void onResponse(List<FloorDataModel> data) {
                if (data.isEmpty()) {
                    onFailure(new IllegalStateException("map has no floor."));
                    return;
                }
                floorDataModels = data;
                FloorDataModel floor = data.get(0);
                for (FloorDataModel model : data) {
                    if (model.getFloorId().equals(floorId)) {
                        floor = model;
                    }
                }
                mapView.setFloor(floor);
            }

            @Override
            public void onFailure(Exception exception) {
                if (errorListener != null) {
                    errorListener.onRequestMapDataFailure(exception);
                }
            }
        });
    }

    public RoadNetManager initRoadNet(Context context, String bdId) {
        return new RoadNetManager(context, new RoadNetDataImpl(bdId));
    }

    /**
     * A null collection (road net not loaded yet) is skipped.
     */
    public void submitRoadNet(FeatureCollection featureCollection, int color, float width) {
        if (featureCollection != null) {
            roadNetRenders.add(new RoadNetRender(featureCollection, color, width));
            mapView.requestRender();
        }
    }

    public void removeRoadNetRender() {
        roadNetRenders.clear();
        mapView.requestRender();
    }

    public List<RoadNetRender> getRoadNetRenders() {
        return roadNetRenders;
    }

    public MapView getMapView() {
        return mapView;
    }

    public MapUIController getMapUIController() {
        return mapUIController;
    }

    /**
     * Null until a map is loaded.
     */
    public List<FloorDataModel> getFloorDataModels() {
        return floorDataModels;
    }

    public String getCurrentFloorId() {
        return mapView.getCurrentFloorId();
    }

    public void onResume() {
        mapView.onResume();
    }

    public void onPause() {
        mapView.onPause();
    }

    public void onDestroy() {
        dataSource.cancelAll();
        mapView.onDestroy();
    }

    public void onLowMemory() {
        mapView.onLowMemory();
    }
}
