/*
 * Pairs a phone with a code; checkSelf passes only when both strings are non-empty.
 */
package com.midaza.dottoolclient.model

import android.text.TextUtils

data class UserCodeLoginDto(
    val phone: String,
    val code: String
) : Dto {
    override fun checkSelf(): Boolean {
        return !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code)

    }

}
