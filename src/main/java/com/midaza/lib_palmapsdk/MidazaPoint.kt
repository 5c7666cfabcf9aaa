package com.midaza.lib_palmapsdk

import com.midaza.gl.geometry.Coordinate
import com.midaza.lib_mapmodule.model.IPoint

/**
 * IPoint over an engine Coordinate (world or screen, as the coordinate is).
 */
class MidazaPoint(coordinate: Coordinate) : IPoint {

    override val x: Double = coordinate.x

    override val y: Double = coordinate.y
}
