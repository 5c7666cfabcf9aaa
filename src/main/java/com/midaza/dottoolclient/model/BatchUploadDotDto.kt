/*
 * Groups a list of BeaconInfo with an id and map id.
 */
package com.midaza.dottoolclient.model

import com.midaza.model.BeaconInfo

data class BatchUploadDotDto(
    val id: String,
    val mapid: String,
    val beaconList: List<BeaconInfo>
)
