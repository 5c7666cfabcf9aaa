package com.midaza.gl.render.renderer;

import com.midaza.gl.layer.AreaLineLayer;
import com.midaza.gl.model.Feature;

/**
 * Stand-in for the outline of one feature (see LineRenderer).
 */
public class SingleLineRenderer extends LineRenderer {
    private final Feature feature;

    public SingleLineRenderer(AreaLineLayer layer, AreaLineLayer.LineStyleKey key, Feature feature) {
        super(layer, key);
        this.feature = feature;
    }
}
