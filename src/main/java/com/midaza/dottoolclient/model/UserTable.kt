/*
 * ActiveAndroid model stored as rows of the UserTable table, one column per field. The empty
 * primary constructor leaves every column at its default (empty strings, 0, false). The secondary
 * constructor fills all columns at once.
 */
package com.midaza.dottoolclient.model

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

/**
 * 本地保存的登录用户; isLogOn marks the user still logged in, loginTime orders the last login.
 */
@Table(name = "UserTable")
class UserTable() : Model() {
    @Column(name = "userId")
    var userId: String = ""
    @Column(name = "userName")
    var userName: String = ""
    @Column(name = "password")
    var password: String = ""
    @Column(name = "tel")
    var tel: String = ""
    @Column(name = "state")
    var state: Int = 0
    @Column(name = "isLogOn")
    var isLogOn: Boolean = false
    @Column(name = "loginTime")
    var loginTime: Long = 0

    /**
     * Delegates to the empty constructor first, then sets all seven columns from the arguments.
     */
    constructor(userId: String, userName: String, password: String, tel: String, state: Int, isLogOn: Boolean, loginTime: Long) : this() {
        this.userId = userId
        this.userName = userName
        this.password = password
        this.tel = tel
        this.state = state
        this.isLogOn = isLogOn
        this.loginTime = loginTime
    }
}
