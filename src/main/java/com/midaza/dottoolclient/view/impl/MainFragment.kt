/*
 * Base fragment that gives subclasses helpers for toasts, a single reused loading dialog, and
 * alert dialogs with one or two buttons. The loading dialog is created on the first showLoading
 * call and kept in loadingDialog; hideLoading only dismisses it, so later calls show the same
 * instance again. Helpers that need the hosting activity return early when the fragment is not
 * attached.
 */
package com.midaza.dottoolclient.view.impl

import android.app.AlertDialog
import android.app.Dialog
import android.app.Fragment
import android.app.ProgressDialog
import android.content.DialogInterface
import com.midaza.dottoolclient.utils.toast

abstract class MainFragment : Fragment() {

    /**
     * Null until the first showLoading call; dismissing does not clear it.
     */
    private var loadingDialog: ProgressDialog? = null

    fun showMsg(msg: String) {
        toast(msg)
    }

    fun showMsg(msgId: Int) {
        // getString needs an attached fragment, so the call is silently dropped otherwise.
        if (!isAdded) return
        showMsg(getString(msgId))
    }

    fun showLoading(title: String = "提示", msg: String = "加载中...", cancel: Boolean = false): Unit {
        if (!isAdded) return
        if (null == loadingDialog)
            // The first call builds and shows an indeterminate dialog; the setters below then
            // apply title and cancel flag, and on later calls refresh the reused dialog.
            loadingDialog = ProgressDialog.show(activity, null, msg, true, cancel)
        loadingDialog?.setTitle(title)
        loadingDialog?.setCancelable(cancel)
        loadingDialog?.setMessage(msg)
        loadingDialog?.show()
    }

    fun hideLoading() {
        // Does nothing if showLoading never created the dialog.
        loadingDialog?.dismiss()
    }

    fun showDialog(title: String = "提示", msg: String = "加载中...", txt1: String, click: (dialog: DialogInterface) -> Unit): Dialog? {
        // Returns null instead of a dialog when detached, so callers must handle null.
        if (!isAdded) return null
        val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(txt1, DialogInterface.OnClickListener { dialog, button ->
                    click(dialog)
                })
        val dialog = builder.create()
        dialog.show()
        return dialog
    }

    fun showDialog(title: String = "提示", msg: String = "加载中...", txt1: String, click: (dialog: DialogInterface) -> Unit,
                   txt2: String, click2: (DialogInterface) -> Unit): Dialog? {
        if (!isAdded) return null
        val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(txt1, DialogInterface.OnClickListener { dialog, button ->
                    click(dialog)
                })
                .setNegativeButton(txt2, DialogInterface.OnClickListener { dialog, button ->
                    click2(dialog)
                })
        val dialog = builder.create()
        dialog.show()
        return dialog
    }

}
