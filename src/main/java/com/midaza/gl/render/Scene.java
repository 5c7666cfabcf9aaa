package com.midaza.gl.render;

import com.midaza.gl.layer.BaseLayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the GL scene: the layers on the map, in drawing order.
 */
public class Scene {
    private final List<BaseLayer> layers = new CopyOnWriteArrayList<>();

    public void addLayer(BaseLayer layer) {
        layers.add(layer);
    }

    public void removeLayer(BaseLayer layer) {
        layers.remove(layer);
    }

    public List<BaseLayer> getLayers() {
        return layers;
    }
}
