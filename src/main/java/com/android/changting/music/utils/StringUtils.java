/*
 * Formats milliseconds as zero-padded minutes and seconds, dropping any remainder under one
 * second.
 */
package com.android.changting.music.utils;

public class StringUtils {

    /**
     * 毫秒转为 "mm:ss"，如 65000 -> "01:05"
     */
    public static String timeFormat(int ms) {
        int s = ms / 1000;
        return String.format("%02d:%02d", s / 60, s % 60);
    }
}
