/*
 * Parses a JSON style file from the app's assets into a StyleManager. load reads the whole asset
 * as UTF-8 text, makes each top-level key a layer name and turns each element of its array into a
 * rule through readRule. The array order is kept, and it is the order in which StyleManager tries
 * the rules. A missing styleId, a value of the wrong type or an unreadable colour fails the whole
 * load.
 */
package com.midaza.gl.style;

import android.content.Context;
import android.graphics.Color;

import com.midaza.gl.config.style.FeatureStyle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a style file from the assets:
 * <pre>
 * {"&lt;layer name&gt;": [
 *     {"styleId": 2, "filter": {"name4": ["墙体"]}, "visible": true, "priority": 3,
 *      "color": "#9E9E9E", "lineColor": "#757575", "lineWidth": 1, "lineOffset": 0, "areaLine": true},
 *     ...]}
 * </pre>
 * Only styleId is required; the others default to no filter, visible, priority 0, white, black,
 * width 1, offset 0 and no area line.
 */
public final class StyleLoader {

    private StyleLoader() {
    }

    /**
     * getJSONArray throws when a layer's value is not an array. The HashMap drops the file's key
     * order, which is harmless because layers are looked up by name.
     */
    public static StyleManager load(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject(readAsset(context, fileName));
        Map<String, List<StyleManager.Rule>> layers = new HashMap<>();
        for (Iterator<String> names = json.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONArray array = json.getJSONArray(name);
            List<StyleManager.Rule> rules = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                rules.add(readRule(array.getJSONObject(i)));
            }
            layers.put(name, rules);
        }
        return new StyleManager(layers);
    }

    /**
     * Each filter value must be a JSON array of strings, and duplicate values collapse in the set.
     * When the filter key is absent the map stays empty.
     */
    private static StyleManager.Rule readRule(JSONObject rule) throws JSONException {
        Map<String, Set<String>> filter = new HashMap<>();
        JSONObject json = rule.optJSONObject("filter");
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray values = json.getJSONArray(key);
                Set<String> set = new HashSet<>();
                for (int i = 0; i < values.length(); i++) {
                    set.add(values.getString(i));
                }
                filter.put(key, set);
            }
        }
        // getInt throws JSONException when styleId is missing. Color.parseColor throws
        // IllegalArgumentException on a colour it cannot read, such as "9E9E9E" without the '#'.
        // The doubles are narrowed to float.
        FeatureStyle style = new FeatureStyle(rule.getInt("styleId"),
                rule.optBoolean("visible", true),
                rule.optInt("priority", 0),
                Color.parseColor(rule.optString("color", "#FFFFFF")),
                Color.parseColor(rule.optString("lineColor", "#000000")),
                (float) rule.optDouble("lineWidth", 1),
                (float) rule.optDouble("lineOffset", 0),
                rule.optBoolean("areaLine", false));
        return new StyleManager.Rule(filter, style);
    }

    /**
     * Reads 4096-byte chunks until read returns -1. The finally block closes the stream even when
     * reading fails.
     */
    private static String readAsset(Context context, String fileName) throws IOException {
        InputStream in = context.getAssets().open(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The text is decoded as UTF-8, so non-ASCII filter values such as Chinese names come
            // through intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
