package com.midaza.gl.model;

import com.vividsolutions.jts.geom.Geometry;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 要素: a geometry in world coordinates with its string properties ("id", "name", "category", ...).
 */
public class Feature {

    /**
     * Smaller area first, so the largest feature comes last.
     */
    public static final Comparator<Feature> COMPARATOR_AREA = new Comparator<Feature>() {
        @Override
        public int compare(Feature f1, Feature f2) {
            return Double.compare(f1.getGeometry().getArea(), f2.getGeometry().getArea());
        }
    };

    private Geometry geometry;
    private final Map<String, String> properties;
    private final String floorId;

    public Feature() {
        this(null, new HashMap<String, String>(), null);
    }

    public Feature(Geometry geometry, Map<String, String> properties, String floorId) {
        this.geometry = geometry;
        this.properties = properties;
        this.floorId = floorId;
    }

    /**
     * A copy: its geometry and properties are copies too.
     */
    public Feature(Feature feature) {
        this(feature.geometry == null ? null : (Geometry) feature.geometry.clone(),
                new HashMap<>(feature.properties), feature.floorId);
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getStringProperty(String key) {
        return properties.get(key);
    }

    public String getId() {
        return getStringProperty("id");
    }

    public String getFloorId() {
        return floorId;
    }

    /**
     * 0 when the property is missing or not a number.
     */
    public long getCategory() {
        try {
            return Long.parseLong(getStringProperty("category"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
