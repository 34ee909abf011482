/*
 * Builds a key-to-name map once, by reflection over the class's own public static String fields.
 * It uses that map to replace each bracketed key in a text with an ImageSpan of the drawable that
 * bears the field's name. Keys are found with a pattern for any bracketed run without inner
 * brackets, so unknown keys, and keys with no drawable, stay as plain text. containsKey answers
 * from the same map.
 */
package com.tortelix.douyue.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoticons: each public static field is one emoticon, named as the emoticon panel names it (EmoticonBean.getmName())
 * and as its drawable; its value is the key the text carries, e.g. "[ee_0]".
 */
public class SmileUtils {
    /**
     * Adding an emoticon means adding a field here and a drawable of the same name; the static
     * block picks the field up with no other change.
     */
    public static final String ee_0 = "[ee_0]", ee_1 = "[ee_1]", ee_2 = "[ee_2]", ee_3 = "[ee_3]", ee_4 = "[ee_4]", ee_5 = "[ee_5]", ee_6 = "[ee_6]", ee_7 = "[ee_7]";
    public static final String ee_8 = "[ee_8]", ee_9 = "[ee_9]", ee_10 = "[ee_10]", ee_11 = "[ee_11]", ee_12 = "[ee_12]", ee_13 = "[ee_13]", ee_14 = "[ee_14]", ee_15 = "[ee_15]";
    public static final String ee_16 = "[ee_16]", ee_17 = "[ee_17]", ee_18 = "[ee_18]", ee_19 = "[ee_19]", ee_20 = "[ee_20]", ee_21 = "[ee_21]", ee_22 = "[ee_22]", ee_23 = "[ee_23]";
    public static final String ee_24 = "[ee_24]", ee_25 = "[ee_25]", ee_26 = "[ee_26]", ee_27 = "[ee_27]", ee_28 = "[ee_28]", ee_29 = "[ee_29]", ee_30 = "[ee_30]", ee_31 = "[ee_31]";
    public static final String ee_32 = "[ee_32]", ee_33 = "[ee_33]", ee_34 = "[ee_34]", ee_35 = "[ee_35]", ee_36 = "[ee_36]", ee_37 = "[ee_37]", ee_38 = "[ee_38]", ee_39 = "[ee_39]";
    public static final String ee_40 = "[ee_40]", ee_41 = "[ee_41]", ee_42 = "[ee_42]", ee_43 = "[ee_43]", ee_44 = "[ee_44]", ee_45 = "[ee_45]", ee_46 = "[ee_46]", ee_47 = "[ee_47]";
    public static final String ee_48 = "[ee_48]", ee_49 = "[ee_49]", ee_50 = "[ee_50]", ee_51 = "[ee_51]", ee_52 = "[ee_52]", ee_53 = "[ee_53]", ee_54 = "[ee_54]", ee_55 = "[ee_55]";
    public static final String ee_56 = "[ee_56]", ee_57 = "[ee_57]", ee_58 = "[ee_58]", ee_59 = "[ee_59]", ee_60 = "[ee_60]", ee_61 = "[ee_61]", ee_62 = "[ee_62]", ee_63 = "[ee_63]";
    public static final String ee_64 = "[ee_64]", ee_65 = "[ee_65]", ee_66 = "[ee_66]", ee_67 = "[ee_67]", ee_68 = "[ee_68]", ee_69 = "[ee_69]", ee_70 = "[ee_70]", ee_71 = "[ee_71]";
    public static final String ee_72 = "[ee_72]", ee_73 = "[ee_73]", ee_74 = "[ee_74]", ee_75 = "[ee_75]", ee_76 = "[ee_76]", ee_77 = "[ee_77]", ee_78 = "[ee_78]", ee_79 = "[ee_79]";

    /**
     * Matches "[ee_5]" in "hi[ee_5]!". In "[[ee_5]" it matches only the inner "[ee_5]", since no
     * bracket may occur inside a key.
     */
    private static final Pattern TOKEN = Pattern.compile("\\[[^\\[\\]]+\\]");
    /** key -> field and drawable name. */
    private static final Map<String, String> NAMES = new HashMap<String, String>();

    static {
        // NAMES is declared above this block, so it already exists when the loop fills it.
        // getFields returns only public fields, so the private TOKEN and NAMES are left out and
        // every field read here is a String key.
        for (Field field : SmileUtils.class.getFields()) {
            try {
                NAMES.put((String) field.get(null), field.getName());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static boolean containsKey(String key) {
        return NAMES.containsKey(key);
    }

    /** The text with each emoticon key shown as its picture, one line high; the text's own spans are kept. */
    public static Spannable getSmiledText(Context context, TextView textView, CharSequence text) {
        // SpannableString copies the spans of a Spanned input, which is how the text's own spans
        // survive.
        Spannable spannable = new SpannableString(text == null ? "" : text);
        // Without a view, size stays 0 and each picture keeps its own intrinsic size.
        int size = textView != null ? textView.getLineHeight() : 0;
        Matcher matcher = TOKEN.matcher(spannable);
        while (matcher.find()) {
            String name = NAMES.get(matcher.group());
            // The drawable is looked up by name at run time. A result of 0 means there is no such
            // drawable, and the key is then skipped like an unknown one.
            int resId = name == null ? 0
                    : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            if (resId == 0) continue;
            Drawable drawable = ContextCompat.getDrawable(context, resId);
            // With a line height of 48 px, each picture is drawn 48 by 48, square whatever its own
            // shape.
            drawable.setBounds(0, 0, size > 0 ? size : drawable.getIntrinsicWidth(),
                    size > 0 ? size : drawable.getIntrinsicHeight());
            // EXCLUSIVE_EXCLUSIVE keeps text typed right before or after a key from joining the
            // span.
            spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
