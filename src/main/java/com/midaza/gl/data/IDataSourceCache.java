package com.midaza.gl.data;

import com.midaza.gl.data.model.FloorDataModel;

import java.util.List;

/**
 * Floors by building id.
 */
public interface IDataSourceCache {
    /**
     * @return null when the building is not cached
     */
    List<FloorDataModel> get(String buildingId);

    void put(String buildingId, List<FloorDataModel> floors);

    void clear();
}
