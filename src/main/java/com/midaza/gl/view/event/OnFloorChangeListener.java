/*
 * Receives the floor id when MapView switches floor, begin first and then end.
 */
package com.midaza.gl.view.event;

public interface OnFloorChangeListener {
    void onFloorChangedBegin(String floorId);

    void onFloorChangedEnd(String floorId);
}
