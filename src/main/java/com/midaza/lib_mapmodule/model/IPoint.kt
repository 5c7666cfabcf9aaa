/*
 * A read-only x/y pair, used for both world and screen positions.
 */
package com.midaza.lib_mapmodule.model

interface IPoint {
    val x: Double

    val y: Double
}
