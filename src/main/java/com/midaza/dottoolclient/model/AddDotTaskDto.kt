/*
 * Carries user id, name and map id; its checkSelf always passes.
 */
package com.midaza.dottoolclient.model

data class AddDotTaskDto(
    val userid: String,
    val name: String,
    val mapid: Int
): Dto {
    override fun checkSelf(): Boolean {
        return true
    }
}
