package com.midaza.gl.layer;

import com.midaza.gl.util.StringUtils;
import com.midaza.gl.model.Feature;

/**
 * 要素过滤器
 *
 */
final class FeatureFilter {

    /**
     * 是否非墙体
     *
     * @param feature 要素
     * @return true if the feature is null or not a wall.
     */
    static boolean isNotWall(Feature feature) {
        // A null feature counts as not a wall.
        return !isWall(feature);
    }


    /**
     * 是否墙体
     *
     * @param feature 要素
     * @return true if feature has a name4 attribute equals "墙体".
     */
    private static boolean isWall(Feature feature) {
        // Only an exact match of the name4 property marks a wall.
        return feature != null && StringUtils.equal("墙体", feature.getStringProperty("name4"));
    }


}
