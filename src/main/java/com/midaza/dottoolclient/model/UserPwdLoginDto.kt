/*
 * Pairs a name with a password; checkSelf fails if either string is empty.
 */
package com.midaza.dottoolclient.model

import android.text.TextUtils

data class UserPwdLoginDto(
    val name: String,
    val pwd: String
) : Dto {
    override fun checkSelf(): Boolean {
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(pwd)
    }

}
