/*
 * Pairs a map id with a user id, both held as strings.
 */
package com.midaza.dottoolclient.model

data class UserProgressDto(
    val mapid: String,
    val userid: String
)
