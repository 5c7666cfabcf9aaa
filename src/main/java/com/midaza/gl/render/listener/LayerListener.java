package com.midaza.gl.render.listener;

/**
 * 图层监听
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
