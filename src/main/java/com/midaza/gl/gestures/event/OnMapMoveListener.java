/*
 * Told when a map move begins and when it ends.
 */
package com.midaza.gl.gestures.event;

public interface OnMapMoveListener {
    void onMoveBegin();

    void onMoveEnd();
}
