package com.midaza.gl.data.model;

import com.midaza.gl.model.FeatureCollection;

import java.util.Map;

/**
 * 楼层数据: a floor with its features by layer name ("frame", "area", ...).
 */
public class FloorDataModel {
    private final String floorId;
    private final String floorAddress;
    private final Map<String, FeatureCollection> layers;

    public FloorDataModel(String floorId, String floorAddress, Map<String, FeatureCollection> layers) {
        this.floorId = floorId;
        this.floorAddress = floorAddress;
        this.layers = layers;
    }

    public String getFloorId() {
        return floorId;
    }

    /**
     * The floor's name, e.g. "F1".
     */
    public String getFloorAddress() {
        return floorAddress;
    }

    /**
     * @return null when the floor has no such layer
     */
    public FeatureCollection getFeatureCollection(String layerName) {
        return layers.get(layerName);
    }
}
