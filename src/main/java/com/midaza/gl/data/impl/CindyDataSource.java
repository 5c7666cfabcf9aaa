/*
 * Map service contract (floor data of one map):
 *
 *   GET https://map.indoormap.example/floors/<id>
 *     200  {"floors":[{"floorId":"...","floorAddress":"F1",
 *                      "<layer name>":<GeoJSON FeatureCollection>, ...}, ...]}
 *     404  unknown id
 *
 *   Layers read by the map: "frame" (the floor's outline) and "area" (rooms, shops, walls). Each
 *   feature has a GeoJSON "geometry" and "properties" such as "id", "name", "category" and "name4"
 *   ("墙体" marks a wall). Coordinates are world coordinates in metres. Example of one floor:
 *
 *   {"floorId":"F1-001","floorAddress":"F1",
 *    "frame":{"type":"FeatureCollection","features":[{"type":"Feature",
 *        "geometry":{"type":"Polygon","coordinates":[[[0,0],[100,0],[100,60],[0,60],[0,0]]]},
 *        "properties":{"id":"frame-1"}}]},
 *    "area":{"type":"FeatureCollection","features":[{"type":"Feature",
 *        "geometry":{"type":"Polygon","coordinates":[[[10,10],[30,10],[30,30],[10,30],[10,10]]]},
 *        "properties":{"id":"a-1","name":"Shop 1","category":"23024000"}}]}}
 *
 *   The road net comes from RoadNetDataImpl: GET https://path.indoormap.example/path/<bdId>
 *     {"roads":[{"floorId":"...","vertexes":[{"shape":"<GeoJSON geometry>"}],"paths":[{"shape":"..."}]}]}
 */
package com.midaza.gl.data.impl;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.midaza.gl.MapEngine;
import com.midaza.gl.data.CallBack;
import com.midaza.gl.data.IDataSource;
import com.midaza.gl.data.IDataSourceCache;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.exception.DataException;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.vividsolutions.jts.io.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Floor data from the map service, kept in the shared cache. Network answers are delivered on the
 * main thread.
 */
public class CindyDataSource implements IDataSource {

    public static final String FLOOR_URL = "https://map.indoormap.example/floors/";

    private final IDataSourceCache cache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CindyDataSource(IDataSourceCache cache) {
        this.cache = cache;
    }

    @Override
    public void requestFloorWithBuilding(final String buildingId, final CallBack<List<FloorDataModel>> callBack) {
        List<FloorDataModel> floors = cache.get(buildingId);
        if (floors != null) {
            callBack.onResponse(floors);
            return;
        }
        // Tagged with this source so cancelAll finds its calls in the shared client.
        Request request = new Request.Builder().get().url(FLOOR_URL + buildingId).tag(this).build();
        HttpClientHolder.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (!call.isCanceled()) {
                    deliver(callBack, null, e);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.code() != 200 || response.body() == null) {
                    response.close();
                    deliver(callBack, null, DataException.serviceBodyNull());
                    return;
                }
                try {
                    List<FloorDataModel> floors = readFloors(response.body().string());
                    // Cached before the callback, so a cache check made there already sees it.
                    cache.put(buildingId, floors);
                    deliver(callBack, floors, null);
                } catch (JSONException | ParseException e) {
                    deliver(callBack, null, DataException.dataFormatError());
                }
            }
        });
    }

    private void deliver(final CallBack<List<FloorDataModel>> callBack, final List<FloorDataModel> floors, final Exception exception) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (exception == null) {
                    callBack.onResponse(floors);
                } else {
                    callBack.onFailure(exception);
                }
            }
        });
    }

    private static List<FloorDataModel> readFloors(String json) throws JSONException, ParseException {
        JSONArray array = new JSONObject(json).getJSONArray("floors");
        List<FloorDataModel> floors = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject floor = array.getJSONObject(i);
            String floorId = floor.getString("floorId");
            // Every member that is a FeatureCollection is a layer, named by its key.
            Map<String, FeatureCollection> layers = new HashMap<>();
            for (Iterator<String> keys = floor.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject layer = floor.optJSONObject(key);
                if (layer != null && "FeatureCollection".equals(layer.optString("type"))) {
                    layers.put(key, readFeatures(layer.getJSONArray("features"), floorId));
                }
            }
            floors.add(new FloorDataModel(floorId, floor.optString("floorAddress"), layers));
        }
        return floors;
    }

    private static FeatureCollection readFeatures(JSONArray array, String floorId) throws JSONException, ParseException {
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject feature = array.getJSONObject(i);
            Map<String, String> properties = new HashMap<>();
            JSONObject json = feature.optJSONObject("properties");
            if (json != null) {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!json.isNull(key)) {
                        properties.put(key, json.getString(key));
                    }
                }
            }
            features.add(new Feature(MapEngine.GEO_JSON_READER.read(feature.getJSONObject("geometry").toString()), properties, floorId));
        }
        FeatureCollection collection = new FeatureCollection();
        collection.addFeatures(features);
        return collection;
    }

    @Override
    public boolean hasCache(String buildingId) {
        return cache.get(buildingId) != null;
    }

    @Override
    public void clearCache() {
        cache.clear();
    }

    @Override
    public void cancelAll() {
        for (Call call : HttpClientHolder.getClient().dispatcher().queuedCalls()) {
            if (call.request().tag() == this) {
                call.cancel();
            }
        }
        for (Call call : HttpClientHolder.getClient().dispatcher().runningCalls()) {
            if (call.request().tag() == this) {
                call.cancel();
            }
        }
        mainHandler.removeCallbacksAndMessages(null);
    }
}
