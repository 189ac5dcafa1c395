package com.fendarel.book_1984.state;

/**
 * These fields are static and non-final, so any change affects every title built afterwards.
 */
public final class Defaults {
    // prefix put before each chapter title in the menu
    public static String titlePrefix = "";
    public static int defaultFontSize = 0; 
}
