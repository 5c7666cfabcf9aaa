package com.midaza.gl.style;

import com.midaza.gl.config.style.FeatureStyle;
import com.midaza.gl.model.Feature;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 样式管理: per layer name, rules tried in order; the first whose filter the feature passes gives
 * its style.
 */
public class StyleManager {

    /**
     * A filter maps a property name to its accepted values; a feature passes when each listed
     * property has one of them. An empty filter passes every feature.
     */
    public static class Rule {
        final Map<String, Set<String>> filter;
        final FeatureStyle style;

        public Rule(Map<String, Set<String>> filter, FeatureStyle style) {
            this.filter = filter;
            this.style = style;
        }

        boolean matches(Feature feature) {
            for (Map.Entry<String, Set<String>> entry : filter.entrySet()) {
                if (!entry.getValue().contains(feature.getStringProperty(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }
    }

    private final Map<String, List<Rule>> layers;

    public StyleManager(Map<String, List<Rule>> layers) {
        this.layers = layers;
    }

    /**
     * @return null when the layer has no rule the feature passes
     */
    public FeatureStyle resolve(String layerName, Feature feature) {
        List<Rule> rules = layers.get(layerName);
        if (rules != null) {
            for (Rule rule : rules) {
                if (rule.matches(feature)) {
                    return rule.style;
                }
            }
        }
        return null;
    }
}
