/*
 * Top-level helpers for short toasts, error-level logging and disposing RxJava handles.
 */
package com.midaza.dottoolclient.utils

import android.app.Activity
import android.app.Fragment
import android.util.Log
import android.widget.Toast
import io.reactivex.disposables.Disposable

fun toast(activity: Activity, msg: String) {
    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
}

fun Fragment.toast(msg: String) {
    // Shows nothing unless the fragment is attached and has an activity.
    if (this.isAdded && activity != null) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}

/**
 * The fragment argument is unused; every message is logged with the tag "Fragment".
 */
internal fun Log(fragment: Fragment, msg: String) = Log.e("Fragment", msg)

fun disposeAll(vararg args: Disposable) {
    args.forEach {
        if (it != null && !it.isDisposed) {
            it.dispose()
        }
    }
}
