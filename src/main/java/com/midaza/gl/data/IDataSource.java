package com.midaza.gl.data;

import com.midaza.gl.data.model.FloorDataModel;

import java.util.List;

/**
 * 地图数据源
 */
public interface IDataSource {

    /**
     * Answers at once, on the caller's thread, when the building's floors are cached; otherwise
     * asks the map service and answers on the main thread.
     */
    void requestFloorWithBuilding(String buildingId, CallBack<List<FloorDataModel>> callBack);

    boolean hasCache(String buildingId);

    void clearCache();

    /**
     * Cancels this source's requests; their callbacks are not called.
     */
    void cancelAll();
}
