/*
 * Static holder for the map library's global state: app key, a registry of named styles, one
 * in-memory data source cache, and the provider that makes bitmap loaders. start records the key
 * and loads the default style from "style.json". Every data source from createDataSource shares
 * the same cache, so clearMemoryCache affects all of them.
 */
package com.midaza.gl;

import android.content.Context;
import android.util.Log;

import com.midaza.gl.data.GeoJsonReader;
import com.midaza.gl.data.IDataSource;
import com.midaza.gl.data.IDataSourceCache;
import com.midaza.gl.data.IDataSourceFactory;
import com.midaza.gl.data.impl.MemoryDataSourceCache;
import com.midaza.gl.plugin.IBitmapLoader;
import com.midaza.gl.plugin.IBitmapLoaderProvider;
import com.midaza.gl.plugin.glide.GlideBitmapLoader;
import com.midaza.gl.style.StyleLoader;
import com.midaza.gl.style.StyleManager;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.HashMap;

public final class MapEngine {

    public static final int ANIMATION_DURATION = 300;
    public static final int ANIMATION_FPS = 16;
    public static final float DEFAULT_MAP_LIMIT_RATIO = 0.667f;
    public static final String DEFAULT_STYLE_NAME = "default";
    public static final float DEFAULT_TEXT_SCALE = 2.0f;
    public static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();
    public static final GeoJsonReader GEO_JSON_READER = new GeoJsonReader();
    public static final float MAXIMUM_SKEW_ANGLE = 60f;
    public static final double MAXIMUM_ZOOM_LEVEL = 12;
    public static final float MINIMUM_SKEW_ANGLE = 0.0f;
    public static final double MINIMUM_ZOOM_LEVEL = 0.3;
    public static final String VERSION = "v4.0.6";
    /**
     * Shared by every data source this class creates.
     */
    private static final IDataSourceCache dataSourceCache = new MemoryDataSourceCache();
    /**
     * Volatile so a provider replaced on one thread is seen by createBitmapLoader on others; the
     * default builds Glide loaders.
     */
    private static volatile IBitmapLoaderProvider bitmapLoaderProvider = new IBitmapLoaderProvider() {
        @Override
        public IBitmapLoader createBitmapLoader(Context context) {
            return new GlideBitmapLoader(context);
        }
    };
    /**
     * Not synchronized; getStyleManager returns null for a name that was never loaded or whose
     * load failed.
     */
    private static HashMap<String, StyleManager> styleManagers = new HashMap<>();
    private static volatile String appKey = null;

    private MapEngine() {
    }

    public static String appKey() {
        return appKey;
    }

    public static void clearMemoryCache() {
        dataSourceCache.clear();
    }

    public static IBitmapLoader createBitmapLoader(Context context) {
        return bitmapLoaderProvider.createBitmapLoader(context);
    }

    public static IDataSource createDataSource() {
        return IDataSourceFactory.createCindyDataSource(dataSourceCache);
    }

    public static StyleManager getStyleManager(String name) {
        return styleManagers.get(name);
    }

    public static void loadStyle(Context context, String name, String fileName) {
        try {
            // A successful load replaces any style of the same name; on failure the map is left
            // unchanged and the error is only logged.
            styleManagers.put(name, StyleLoader.load(context, fileName));
        } catch (Exception e) {
            Log.e("MapEngine", "Could not load style " + name + ". Checkout the file is exists And available.");
        }
    }

    public static void resetBitmapLoader() {
        // Restores the default Glide-based provider.
        bitmapLoaderProvider = new IBitmapLoaderProvider() {
            @Override
            public IBitmapLoader createBitmapLoader(Context context) {
                return new GlideBitmapLoader(context);
            }
        };
    }

    public static void setBitmapLoaderProvider(IBitmapLoaderProvider iBitmapLoaderProvider) {
        // Null is rejected so the provider field is never null when createBitmapLoader uses it.
        if (iBitmapLoaderProvider == null) {
            throw new NullPointerException("iBitmapLoaderProvider could not null.");
        }
        bitmapLoaderProvider = iBitmapLoaderProvider;
    }

    public static void start(Context context, String key) {
        // The key is stored before the style load, and a failed style load does not stop start.
        appKey = key;
        loadStyle(context, DEFAULT_STYLE_NAME, "style.json");
    }
}
