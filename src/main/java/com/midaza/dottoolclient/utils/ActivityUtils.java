/*
 * Static helpers that act on an activity's window. noTitle has to run before the content view is
 * set, because Android accepts window features only then. The other helpers can be called at any
 * time.
 */
package com.midaza.dottoolclient.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public final class ActivityUtils {

    private ActivityUtils() {
    }

    public static void noTitle(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static void noBackground(Activity activity) {
        // Color 0 is fully transparent, so whatever lies behind the window shows through.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    public static void fullScreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Hides the soft keyboard of the focused view, if any.
     */
    public static void hideInputWindow(Activity activity) {
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to hide the keyboard from.
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
