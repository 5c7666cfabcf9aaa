/*
 * Starts a road-network download in its constructor and keeps the returned JSON string, then
 * builds line or point feature collections for one floor on request. The provider's callback
 * reaches the manager only through a weak reference and sets either json or the failed flag. Both
 * getters return null until json has arrived, and also once a failure has been reported. Each
 * getter call parses the whole string again, so no result is kept between calls.
 */
package com.midaza.gl.roadnet;

import android.content.Context;

import com.midaza.gl.MapEngine;
import com.midaza.gl.data.CallBack;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.vividsolutions.jts.io.ParseException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoadNetManager {

    private AtomicBoolean failed = new AtomicBoolean(false);

    /**
     * Volatile because the callback may write it on another thread while the getters read it.
     */
    private volatile String json;

    public RoadNetManager(Context context, RoadNetDataProvider roadNetProvider) {
        if (roadNetProvider == null)
            throw new NullPointerException("provider could not null !");
        //请求获取数据
        roadNetProvider.getRoadNetData(context, new WeakRoadNetCallBack(this));
    }

    /**
     * Returns null when the JSON has no roads array, the array is empty, or JSON parsing fails.
     * Otherwise it returns a collection, possibly empty, holding one feature per item under
     * keyName in every road entry whose floorId equals floorID.
     */
    private FeatureCollection buildFeatureCollection(String keyName, String floorID) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            FeatureCollection featureCollection = new FeatureCollection();
            ArrayList<Feature> list = new ArrayList<>();

            JSONArray roads = jsonObject.optJSONArray("roads");

            if (roads != null && roads.length() > 0) {
                for (int j = 0; j < roads.length(); j++) {
                    JSONObject floor = roads.optJSONObject(j);

                    if (floorID.equals(floor.optString("floorId"))) {

                        JSONArray array = floor.optJSONArray(keyName);

                        for (int i = 0; array != null && i < array.length(); i++) {
                            Feature feature = new Feature();
                            JSONObject item = array.optJSONObject(i);
                            String shape = item.optString("shape");
                            try {
                                // A shape that fails to parse is only printed; the feature is
                                // still added, without setGeometry having been called.
                                feature.setGeometry(MapEngine.GEO_JSON_READER.read(shape));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            list.add(feature);
                        }
                    }
                }
                featureCollection.addFeatures(list);
                return featureCollection;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public FeatureCollection getRoadNetLineFeatureCollection(String floorId) {
        // A failure reported after json was set still makes this return null.
        return json == null || failed.get() ? null : buildFeatureCollection("paths", floorId);
    }


    public FeatureCollection getRoadNetPointFeatureCollection(String floorId) {
        return json == null || failed.get() ? null : buildFeatureCollection("vertexes", floorId);
    }


    /**
     * Weak so the pending request does not keep the manager alive; a result that arrives after the
     * manager is collected is dropped.
     */
    public static class WeakRoadNetCallBack implements CallBack<String> {

        private final WeakReference<RoadNetManager> manager;

        public WeakRoadNetCallBack(RoadNetManager manager) {
            this.manager = new WeakReference<>(manager);
        }

        @Override
        public void onFailure(Exception exception) {
            if (manager.get() != null) {
                manager.get().failed.compareAndSet(false, true);
            }
        }

        @Override
        public void onResponse(String data) {
            if (manager.get() != null) {
                manager.get().json = data;
            }
        }
    }
}
