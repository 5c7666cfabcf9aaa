package com.midaza.gl.render.renderer;

import com.midaza.gl.config.style.FeatureStyle;
import com.midaza.gl.layer.FeatureLayer;
import com.midaza.gl.model.Feature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in renderer of features sharing one style (see Renderer): one colour per feature id, each starting
 * with the style's colour. Ids outside the group are ignored.
 */
public class GroupRenderer extends Renderer {
    private final Map<String, Integer> colors = new HashMap<>();

    public GroupRenderer(FeatureLayer layer, FeatureStyle style, List<Feature> features) {
        super(layer, style);
        for (Feature feature : features) {
            colors.put(feature.getId(), style.color);
        }
    }

    public boolean contains(String id) {
        return colors.containsKey(id);
    }

    public Integer getColor(String id) {
        return colors.get(id);
    }

    public void setColor(String id, int color) {
        if (contains(id)) {
            colors.put(id, color);
        }
    }

    public void setColorForIds(int color, String[] ids) {
        for (String id : ids) {
            setColor(id, color);
        }
    }

    /**
     * @return true if some id of the group got a colour; null colours are skipped
     */
    public boolean setColors(Map<String, Integer> ids) {
        boolean changed = false;
        for (Map.Entry<String, Integer> entry : ids.entrySet()) {
            if (entry.getValue() != null && contains(entry.getKey())) {
                colors.put(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        return changed;
    }

    public boolean isVisible(String id) {
        return contains(id) && style.visible;
    }

    /**
     * The GL renderer uploads changed colours here; the stand-in keeps them in the map already.
     */
    public void update() {
    }
}
