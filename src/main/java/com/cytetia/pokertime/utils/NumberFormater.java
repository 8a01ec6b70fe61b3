package com.cytetia.pokertime.utils;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Money amounts as text: in full with commas ("1,234"), or short for large amounts ("1.5M").
 */
public class NumberFormater {

    private static NumberFormater instance;
    private final NumberFormat withCommas = NumberFormat.getIntegerInstance(Locale.US);

    public static synchronized NumberFormater getInstance(Context context) {
        if (instance == null) {
            instance = new NumberFormater();
        }
        return instance;
    }

    public String getNumberWithCommas(int number) {
        return withCommas.format(number);
    }

    /**
     * Below 1,000 the number comes back whole; above, with one decimal and K, M or B, e.g. 1500
     * gives "1.5K" and 2000000 gives "2M".
     */
    public static String newFormat(int number) {
        if (Math.abs(number) < 1000) {
            return String.valueOf(number);
        }
        String[] suffixes = {"K", "M", "B"};
        double value = number;
        int index = -1;
        while (Math.abs(value) >= 1000 && index < suffixes.length - 1) {
            value /= 1000;
            index++;
        }
        String text = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        if (text.endsWith(".0")) {
            text = text.substring(0, text.length() - 2);
        }
        return text + suffixes[index];
    }
}
