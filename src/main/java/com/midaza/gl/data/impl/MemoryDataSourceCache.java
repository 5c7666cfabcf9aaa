/*
 * Keeps each building's floor list in a concurrent map keyed by building id, so puts from network
 * threads and gets on the main thread need no extra locking.
 */
package com.midaza.gl.data.impl;

import com.midaza.gl.data.IDataSourceCache;
import com.midaza.gl.data.model.FloorDataModel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache, filled from network threads and read on the main thread.
 */
public class MemoryDataSourceCache implements IDataSourceCache {
    private final Map<String, List<FloorDataModel>> floors = new ConcurrentHashMap<>();

    @Override
    public List<FloorDataModel> get(String buildingId) {
        // Null when that building was never put or after clear.
        return floors.get(buildingId);
    }

    @Override
    public void put(String buildingId, List<FloorDataModel> floors) {
        this.floors.put(buildingId, floors);
    }

    @Override
    public void clear() {
        floors.clear();
    }
}
