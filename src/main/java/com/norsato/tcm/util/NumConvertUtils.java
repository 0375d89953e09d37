package com.norsato.tcm.util;

import java.text.DecimalFormat;

public class NumConvertUtils {

    /**
     * Server values are in hundredths, for example "1234" becomes 12.34.
     */
    public static Float convertFloatFromServer(String str) {
        Float f = Float.parseFloat(str);
        return f / 100;
    }

    public static String convertFloatFromNative(String str) {
        Float f = Float.parseFloat(str);
        return convertFloatFromNative(f);
    }

    public static String convertFloatFromNative(Float num) {
        // The cast truncates rather than rounds, for example 1.239 becomes "123".
        return String.valueOf((int) (num * 100));
    }

    public static String format(Float num, String formatStr) {
        DecimalFormat format = new DecimalFormat(formatStr);
        return format.format(num);
    }
    
    public static String convertFloat2String(Float f) {
        // Always two decimals with at least one integer digit, for example 0.5 becomes "0.50".
        DecimalFormat format = new DecimalFormat("#0.00");
        return format.format(f);
    }
}
