/*
 * Response wrapper; checkSelf requires code 200 and status true together.
 */
package com.midaza.dottoolclient.model

data class ApiResult<O>(
    val code: Int,
    val message: String,
    val status: Boolean,
    val data: O
){
    fun checkSelf(): Boolean{
        return 200 == code && status
    }
}
