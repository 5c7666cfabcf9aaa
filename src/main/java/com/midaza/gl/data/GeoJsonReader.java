package com.midaza.gl.data;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;

/**
 * Reads a GeoJSON geometry object (Point, LineString, Polygon, Multi*, GeometryCollection).
 */
public class GeoJsonReader {
    private final com.vividsolutions.jts.io.geojson.GeoJsonReader reader = new com.vividsolutions.jts.io.geojson.GeoJsonReader();

    public Geometry read(String json) throws ParseException {
        return reader.read(json);
    }
}
