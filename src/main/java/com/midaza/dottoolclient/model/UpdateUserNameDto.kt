/*
 * Pairs a numeric id with a user name so they travel together.
 */
package com.midaza.dottoolclient.model

data class UpdateUserNameDto(
    val id: Int,
    val userName: String
)
