/*
 * Login screen contract: the view receives code-send and login outcomes, and the presenter sends
 * codes, logs in and reads stored users.
 */
package com.midaza.dottoolclient.view

import com.midaza.dottoolclient.model.UserCodeLoginDto

interface UserLoginView : BaseView {


    fun userLoginSuccess()
    fun userLoginError(msg: String, e: Throwable)
    fun sendCodeSuccess()
    /**
     * The throwable is nullable because a server-rejected send has a message but no exception.
     */
    fun sendCodeError(msg: String, e: Throwable?)

    interface UserLoginPresenter : BaseView.BasePresenter {
        fun userCodeLogin(dto: UserCodeLoginDto)
        fun sendCode(phone: String)
        fun getUserInfoOnLine(): Boolean
        fun getLastUserTel(): String

    }
}
