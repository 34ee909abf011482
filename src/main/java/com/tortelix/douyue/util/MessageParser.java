/*
 * Each getter scans the text once with a precompiled pattern and returns the first match. getPhone
 * first blanks out web and then mail addresses, so their digits can't be matched as a number.
 */
package com.tortelix.douyue.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds the first web address, phone number and mail address in a message; "" when there is none. */
public class MessageParser {
    /**
     * A match must end on a word character, '/', '#', '=', '&', '%' or '-', so a trailing period
     * or comma stays out.
     */
    private static final Pattern URL = Pattern.compile("(?i)(?:https?://|www\\.)[\\w\\-.~:/?#@!$&'*+,;=%]*[\\w/#=&%\\-]");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+\\-]+@[\\w\\-]+(?:\\.[\\w\\-]+)+");
    /** A mobile number (optionally +86) or a landline with its area code. */
    private static final Pattern PHONE = Pattern.compile("(?<!\\d)(?:(?:\\+86[ \\-]?)?1[3-9]\\d{9}|0\\d{2,3}-\\d{7,8})(?!\\d)");

    public static String getUrl(String text) {
        return find(URL, text);
    }

    public static String getEmail(String text) {
        return find(EMAIL, text);
    }

    /** Digits inside a web or mail address are not a phone number. */
    public static String getPhone(String text) {
        if (text == null) return "";
        // Each address becomes one space, not nothing, so digits on either side can't join into
        // one number.
        return find(PHONE, EMAIL.matcher(URL.matcher(text).replaceAll(" ")).replaceAll(" "));
    }

    private static String find(Pattern pattern, String text) {
        if (text == null) return "";
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group() : "";
    }
}
