package org.chromium.ui.base.ime;

/**
 * Indicates the text input format that a text input element on a webpage
 * is accepting.
 */
public class TextInputFormat {
    public static final int NONE = 0;
    public static final int ALPHANUMERIC = 1;
    public static final int NUMERIC = 2;
    /**
     * MAX equals the highest defined value, NUMERIC. Keep it in step when adding formats.
     */
    public static final int MAX = 2;
}
