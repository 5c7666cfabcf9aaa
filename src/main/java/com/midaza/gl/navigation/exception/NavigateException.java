/*
 * Carries a navigation failure as an unchecked exception holding one of eight integer codes (0
 * through 7) and the fixed English text mapped to that code. The constructor looks the text up in
 * a static table filled once at class load, so getCode and getMsg return what was chosen at
 * construction.
 */
package com.midaza.gl.navigation.exception;

import android.support.annotation.IntDef;
import android.util.SparseArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NavigateException extends RuntimeException {

    public static final int UNKNOWN_ERROR = 0;

    public static final int FROM_FLOOR_ERROR = 1;

    public static final int TO_FLOOR_ERROR = 2;

    public static final int INTERNET_ERROR = 3;

    public static final int SERVER_ERROR = 4;

    public static final int NO_ROUTE_ERROR = 5;

    public static final int ANALYTIC_ROUTE_ERROR = 6;

    public static final int ROUTE_ERROR = 7;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({UNKNOWN_ERROR, FROM_FLOOR_ERROR, TO_FLOOR_ERROR, INTERNET_ERROR,
            SERVER_ERROR, NO_ROUTE_ERROR, ANALYTIC_ROUTE_ERROR, ROUTE_ERROR})
    private @interface Code {
    }

    @Code
    private final int code;

    private final String message;

    /**
     * Keyed by the code constants; for a code with no entry, SparseArray.get returns null, so both
     * getMessage and getMsg would be null.
     */
    private static final SparseArray<String> messages;

    static {
        messages = new SparseArray<>();
        messages.put(UNKNOWN_ERROR, "unknown error");
        messages.put(FROM_FLOOR_ERROR, "from floor id is invalid");
        messages.put(TO_FLOOR_ERROR, "to floor id is invalid");
        messages.put(INTERNET_ERROR, "internet error");
        messages.put(SERVER_ERROR, "server error");
        messages.put(NO_ROUTE_ERROR, "not found target route");
        messages.put(ANALYTIC_ROUTE_ERROR, "analytic route data failed");
        messages.put(ROUTE_ERROR, "route error");
    }

    public NavigateException(@Code int code) {
        super(messages.get(code));
        this.code = code;
        message = messages.get(this.code);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return message;
    }

    @Override
    public String toString() {
        return "NavigateException{" +
                "Code=" + code +
                ", Msg=" + message +
                '}';
    }
}
