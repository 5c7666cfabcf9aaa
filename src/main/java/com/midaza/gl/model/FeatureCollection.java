package com.midaza.gl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 要素集合
 */
public class FeatureCollection {
    private final List<Feature> features = new ArrayList<>();

    /**
     * One collection holding the features of all the given ones, in order; null ones are skipped.
     */
    public static FeatureCollection fromMultiFeatureCollection(FeatureCollection... collections) {
        FeatureCollection result = new FeatureCollection();
        for (FeatureCollection collection : collections) {
            if (collection != null) {
                result.addFeatures(collection.features);
            }
        }
        return result;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public void addFeatures(Collection<Feature> features) {
        this.features.addAll(features);
    }
}
