/*
 * Reads and writes UserTable rows through ActiveAndroid queries. saveUserInfo upserts by userId,
 * and the two getters pick either the logged-on row or the most recent login.
 */
package com.midaza.dottoolclient.repo

import com.activeandroid.query.Select
import com.midaza.dottoolclient.model.UserTable

object UserInfoLocalRepo {
    private val select = Select()

    fun saveUserInfo(userId: String,
                     userName: String,
                     password: String,
                     tel: String,
                     state: Int,
                     isLogOn: Boolean,
                     loginTime: Long) {
        // Looking the row up first keeps one row per userId when saving through this method.
        val m = readUserInfo(userId)
        if (m == null) {
            UserTable(userId, userName, password, tel, state, isLogOn, loginTime).save()
        } else {
            m.userName = userName
            m.password = password
            m.tel = tel
            m.state = state
            m.isLogOn = isLogOn
            m.loginTime = loginTime
            m.save()
        }
    }


    fun readUserInfo(userId: String): UserTable? =
            select.from(UserTable::class.java)
                    .where("userId = ?", userId)
                    .executeSingle()

    /**
     * executeSingle returns one match with no ordering, so which row comes back is unspecified if
     * several are flagged. It returns null if none are.
     */
    fun getUserInfoOnLine(): UserTable? =
            select.from(UserTable::class.java)
                    .where("isLogOn = ?", true)
                    .executeSingle()

    /**
     * Returns the row with the largest loginTime, or null when the table is empty.
     */
    fun getLastLoginUserInfo(): UserTable? =
            select.from(UserTable::class.java)
                    .orderBy("loginTime DESC")
                    .executeSingle()
}
