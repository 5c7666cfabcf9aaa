/*
 * Connects the login screen to the remote user service and the local user store. Each network call
 * is built through ServiceFactory, runs on the computation scheduler and delivers on the Android
 * main thread. Results reach the view through UserLoginView callbacks. A successful login sets
 * App.instance.currentUser and saves the same user locally, which lets getUserInfoOnLine and
 * getLastUserTel find it on a later start.
 */
package com.midaza.dottoolclient.presenter

import com.google.gson.JsonObject
import com.midaza.dottoolclient.App
import com.midaza.dottoolclient.api.UserServiceConfig
import com.midaza.dottoolclient.factory.ServiceFactory
import com.midaza.dottoolclient.model.UserCodeLoginDto
import com.midaza.dottoolclient.model.UserTable
import com.midaza.dottoolclient.repo.UserInfoLocalRepo
import com.midaza.dottoolclient.view.UserLoginView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class UserLoginPresenterImpl(val view: UserLoginView) : UserLoginView.UserLoginPresenter {


    override fun sendCode(phone: String) {

        // The result's checkSelf() separates a request the server accepted from one it rejected. A
        // rejection passes the server message and a null throwable; a transport or parse failure
        // passes an empty message and the throwable.
        ServiceFactory.create(UserServiceConfig::class.java).postSendCode(phone)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.checkSelf()) {
                        view.sendCodeSuccess()
                    } else {
                        view.sendCodeError(it.message, null)
                    }
                }, {
                    view.sendCodeError("", it)
                })

    }

    /**
     * Returns true only if a locally stored row is marked as logged on. In that case it also makes
     * that row the app's current user, so no network round trip is needed.
     */
    override fun getUserInfoOnLine(): Boolean {
        val user = UserInfoLocalRepo.getUserInfoOnLine() ?: return false
        App.instance?.currentUser = user
        return true
    }

    override fun getLastUserTel(): String {
        // Falls back to an empty string when nothing has been stored yet.
        return UserInfoLocalRepo.getLastLoginUserInfo()?.tel ?: ""
    }

    override fun userCodeLogin(dto: UserCodeLoginDto) {

        // The request body sends the phone as tel and the verification code as password. The other
        // fields are sent as fixed values.
        val jsonObj = JsonObject().apply {
            addProperty("id", 0)
            addProperty("userName", "123")
            addProperty("tel", dto.phone)
            addProperty("password", dto.code)
            addProperty("code", "")
            addProperty("powerCode", "")
            addProperty("state", 0)
        }

        // Nothing is sent, and no callback fires, when App.instance is null.
        App.instance?.let {
            // showLoading runs as soon as the subscription starts, on the thread that called
            // userCodeLogin. subscribeOn signals onSubscribe before it switches threads.
            ServiceFactory.create(UserServiceConfig::class.java).passwordLogin(jsonObj)
                    .subscribeOn(Schedulers.computation())
                    .doOnSubscribe { view.showLoading() }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it.checkSelf()) {
                            // The local record keeps the code the user typed as its password and
                            // is created with isLogOn true. The server's state value is narrowed
                            // to Int.
                            val user = UserTable(it.data.id,
                                    it.data.userName,
                                    dto.code,
                                    it.data.tel,
                                    it.data.state.toInt(),
                                    true,
                                    it.data.datetime)
                            App.instance?.currentUser = user
                            // Saving goes through saveUserInfo, so it updates the existing row
                            // when this userId is already stored instead of adding a second one.
                            UserInfoLocalRepo.saveUserInfo(user.userId,
                                    user.userName,
                                    user.password,
                                    user.tel,
                                    user.state,
                                    user.isLogOn,
                                    user.loginTime)
                            view.userLoginSuccess()
                        } else {
                            // Only the failure branches hide the loading indicator here.
                            view.hideLoading()
                            view.showMsg(it.message)
                        }
                    }, {
                        view.hideLoading()
                        view.userLoginError("登录失败", it)
                    })
        }

    }

    /**
     * Delegates to the BasePresenter default, which disposes each non-null handle that is still
     * active.
     */
    override fun disposeAll(vararg args: Disposable?) {
        super.disposeAll(*args)
    }
}
