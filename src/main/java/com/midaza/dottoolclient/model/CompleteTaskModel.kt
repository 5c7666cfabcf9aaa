/*
 * Holds map, version and creation details plus count and allCount values.
 */
package com.midaza.dottoolclient.model

data class CompleteTaskModel(
    val mapid: String,
    val mapName: String,
    val creatTime: String,
    val versionName: String,
    val versionId: String,
    val count: Int,
    val allCount: Int,
)
