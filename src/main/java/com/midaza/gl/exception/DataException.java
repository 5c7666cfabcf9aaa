package com.midaza.gl.exception;

/**
 * 数据异常
 */
public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }

    /**
     * The service answered without a usable body (any status other than 200).
     */
    public static DataException serviceBodyNull() {
        return new DataException("service body is null.");
    }

    public static DataException dataFormatError() {
        return new DataException("data format error.");
    }
}
