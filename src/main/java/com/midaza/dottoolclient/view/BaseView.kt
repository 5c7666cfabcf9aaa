/*
 * Sets the view contract every screen shares: loading and dialog display, messages and a Context.
 * It also gives presenters a base with a disposal helper.
 */
package com.midaza.dottoolclient.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import io.reactivex.disposables.Disposable

interface BaseView {
    fun showLoading(title:String ="提示",msg: String = "加载中...", cancel: Boolean = false)
    /**
     * Returns the Dialog so the caller can keep it and dismiss it later.
     */
    fun showDialog(title:String ="提示",msg: String = "加载中...",txt1:String,click:(DialogInterface) -> Unit):Dialog
    fun showDialog(title:String ="提示",msg: String = "加载中...",txt1:String,click:(DialogInterface)->Unit,txt2:String,click2:(DialogInterface)->Unit):Dialog
    fun hideLoading()
    fun showMsg(msg: String)
    fun context(): Context

    interface BasePresenter {
        /**
         * Skips null handles and ones already disposed, so passing the same handle twice is
         * harmless.
         */
        fun disposeAll(vararg args: Disposable?) {
            args.forEach {
                if (it != null && !it.isDisposed) {
                    it.dispose()
                }
            }
        }

    }
}
