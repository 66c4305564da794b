/*
 * Serializable base for data beans, giving subclasses helpers that turn numeric strings into
 * fixed-decimal text, with null or empty input shown as zero.
 */
package com.wt.richcatcloud.pro;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * 实体对象父类
 */

public class ProBean implements Serializable {

    /**
     * 确保不会出现数字空字符串情况
     */
    public String StringFormatToOne(String paraments) {
        String stringFormat;
        if (paraments == null || paraments.isEmpty()) {
            stringFormat = "0.0";
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("#0.0");
            // Double.valueOf throws NumberFormatException on non-numeric text; the pattern keeps a
            // leading zero and rounds, e.g. "3.456" gives "3.5", or "3.46" with two decimals.
            stringFormat = decimalFormat.format(Double.valueOf(paraments));
        }
        return stringFormat;
    }

    /**
     * 确保不会出现数字空字符串情况
     */
    public String StringFormatToTwo(String paraments) {
        String stringFormat;
        if (paraments == null || paraments.isEmpty()) {
            stringFormat = "0.00";
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("#0.00");
            stringFormat = decimalFormat.format(Double.valueOf(paraments));
        }
        return stringFormat;
    }
}
