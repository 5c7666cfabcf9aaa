/*
 * Abstract rule that ties a layer name to a set of property names, with each subclass deciding
 * visibility from a string array passed to it.
 */
package com.midaza.gl.option;

import android.support.annotation.NonNull;

public abstract class SymbolRenderRule {

    public abstract boolean visibility(String[] objectArray);

    @NonNull
    private String layerName;

    @NonNull
    private String[] propertyName;


    /**
     * 默认构造
     *
     * @param layerName    图层名称
     * @param propertyName 属性值名称
     */
    public SymbolRenderRule(@NonNull String layerName, @NonNull String[] propertyName) {
        this.layerName = layerName;
        // The array is stored as given, not copied, so later changes the caller makes to it show
        // through getPropertyName.
        this.propertyName = propertyName;
    }

    @NonNull
    public String getLayerName() {
        return layerName;
    }

    @NonNull
    public String[] getPropertyName() {
        return propertyName;
    }

    public void setLayerName(@NonNull String layerName) {
        this.layerName = layerName;
    }

    public void setPropertyName(@NonNull String[] propertyName) {
        this.propertyName = propertyName;
    }
}
