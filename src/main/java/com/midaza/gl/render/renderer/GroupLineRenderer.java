package com.midaza.gl.render.renderer;

import com.midaza.gl.layer.AreaLineLayer;
import com.midaza.gl.model.Feature;

import java.util.List;

/**
 * Stand-in for the outlines of the features sharing one line style (see LineRenderer).
 */
public class GroupLineRenderer extends LineRenderer {
    private final List<Feature> features;

    public GroupLineRenderer(AreaLineLayer layer, AreaLineLayer.LineStyleKey key, List<Feature> features) {
        super(layer, key);
        this.features = features;
    }
}
