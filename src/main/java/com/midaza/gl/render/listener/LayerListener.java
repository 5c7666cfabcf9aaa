package com.midaza.gl.render.listener;

/**
 * 图层监听 (the GL stand-in tells onLoaded once a layer is built, see DefaultTextureCache)
 */
public interface LayerListener {

    LayerListener DEFAULT = new LayerListener() {
        @Override
        public void onLoaded() {
        }
    };

    /**
     * The layer's data is ready to draw.
     */
    void onLoaded();
}
