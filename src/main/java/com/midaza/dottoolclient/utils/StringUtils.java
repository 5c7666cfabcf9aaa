package com.midaza.dottoolclient.utils;

import java.util.regex.Pattern;

public final class StringUtils {

    /**
     * 中国大陆手机号: 11 digits starting with 1 and a second digit of 3 to 9.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    private StringUtils() {
    }

    public static boolean isPhoneRegex(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }
}
