/*
 * Base activity that implements BaseView, so presenters can show toasts, a progress dialog and
 * alert dialogs through any subclass. onCreate runs ActivityUtils.noTitle after the superclass
 * setup. A single progress dialog is created the first time showLoading runs and is then reused,
 * with its title, message and cancelability rewritten on each call.
 */
package com.midaza.dottoolclient.base

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.midaza.dottoolclient.utils.ActivityUtils
import com.midaza.dottoolclient.utils.toast
import com.midaza.dottoolclient.view.BaseView

open class BaseActivity : AppCompatActivity(), BaseView {

    /**
     * Created lazily by showLoading and kept for the activity's life; hideLoading only dismisses
     * it, so later calls reuse the same instance.
     */
    private var loadingDialog: ProgressDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityUtils.noTitle(this)
    }

    override fun showMsg(msg: String) {
        toast(this, msg)
    }

    /**
     * Resolves a string resource id and forwards it to the String overload.
     */
    fun showMsg(msgId: Int) {
        showMsg(getString(msgId))
    }

    override fun showLoading(title: String, msg: String, cancel: Boolean) {

        if (loadingDialog == null) {
            // Only the first call creates an indeterminate dialog; the lines below reapply title,
            // cancelability and message, so later calls with new arguments update that same
            // dialog.
            loadingDialog = ProgressDialog.show(this, null, msg, true, cancel)
        }
        loadingDialog!!.setTitle(title)
        loadingDialog!!.setCancelable(cancel)
        loadingDialog!!.setMessage(msg)
        loadingDialog!!.show()
    }

    override fun hideLoading() {
        // Does nothing if showLoading has never run.
        loadingDialog?.dismiss()
    }

    override fun context(): Context {
        return this
    }

    /**
     * Builds, shows and returns the dialog so the caller can keep or dismiss it; click receives
     * the dialog and the button index is dropped.
     */
    override fun showDialog(title: String, msg: String, txt1: String, click: (dialog: DialogInterface) -> Unit): Dialog {
        val dialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(txt1, { dialog, which ->
                    click(dialog)
                })
                .create()
        dialog.show()
        return dialog
    }

    /**
     * Two-button variant: txt1 and click drive the positive button, and txt2 and click2 drive the
     * negative one.
     */
    override fun showDialog(
            title: String,
            msg: String,
            txt1: String,
            click: (dialog: DialogInterface) -> Unit,
            txt2: String,
            click2: (dialog: DialogInterface) -> Unit
    ): Dialog {

        val dialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(txt1, { dialog, which ->
                    click(dialog)
                })
                .setNegativeButton(txt2, { dialog, which ->
                    click2(dialog)
                })
                .create()
        dialog.show()
        return dialog
    }
}
