package cn.net.ixrenex.maths;

import java.text.DecimalFormat;

public class NumberFormat {

    /**
     * The value in a DecimalFormat pattern: IntFormat(1, "0000") is "0001".
     */
    public static String IntFormat(int value, String pattern) {
        return new DecimalFormat(pattern).format(value);
    }
}
