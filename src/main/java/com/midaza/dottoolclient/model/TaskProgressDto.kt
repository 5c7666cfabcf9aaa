/*
 * Carries one progress record for a user; map and version fields default when omitted, and
 * participant ids stay one string.
 */
package com.midaza.dottoolclient.model

data class TaskProgressDto(
    val id: Int,
    val userId: Int,
    val mapId: String = "",
    val userName: String,
    val versionName: String = "",
    val versionId: Int = 0,
    val participantIds: String
)
