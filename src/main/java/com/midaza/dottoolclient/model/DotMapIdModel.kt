/*
 * Single-field holder carrying a map identifier as a String.
 */
package com.midaza.dottoolclient.model

data class DotMapIdModel(
    val mapId: String
)
