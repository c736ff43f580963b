/*
 * Maps emoticon codes of the form [ee_N], with N from 1 to COUNT, to drawables named ee_N.
 * containsKey tests a single string against the codes. getSmiledText scans a text for each code in
 * turn and puts an image span over every occurrence, so the characters stay the same and only
 * their display changes. Both methods build the codes from COUNT rather than reading the
 * constants.
 */
package cn.elrotia.gaoshou.modules.chat.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

/**
 * Emoticon codes and their drawables. Each code ee_N is "[ee_N]" and shows drawable ee_N. ChatActivity
 * reads the fields by reflection, so their names must stay as they are.
 */
public class SmileUtils {
    public static final String ee_1 = "[ee_1]";
    public static final String ee_2 = "[ee_2]";
    public static final String ee_3 = "[ee_3]";
    public static final String ee_4 = "[ee_4]";
    public static final String ee_5 = "[ee_5]";
    public static final String ee_6 = "[ee_6]";
    public static final String ee_7 = "[ee_7]";
    public static final String ee_8 = "[ee_8]";
    public static final String ee_9 = "[ee_9]";
    public static final String ee_10 = "[ee_10]";
    public static final String ee_11 = "[ee_11]";
    public static final String ee_12 = "[ee_12]";
    public static final String ee_13 = "[ee_13]";
    public static final String ee_14 = "[ee_14]";
    public static final String ee_15 = "[ee_15]";
    public static final String ee_16 = "[ee_16]";
    public static final String ee_17 = "[ee_17]";
    public static final String ee_18 = "[ee_18]";
    public static final String ee_19 = "[ee_19]";
    public static final String ee_20 = "[ee_20]";
    public static final String ee_21 = "[ee_21]";
    public static final String ee_22 = "[ee_22]";
    public static final String ee_23 = "[ee_23]";
    public static final String ee_24 = "[ee_24]";
    public static final String ee_25 = "[ee_25]";
    public static final String ee_26 = "[ee_26]";
    public static final String ee_27 = "[ee_27]";
    public static final String ee_28 = "[ee_28]";
    public static final String ee_29 = "[ee_29]";
    public static final String ee_30 = "[ee_30]";
    public static final String ee_31 = "[ee_31]";
    public static final String ee_32 = "[ee_32]";
    public static final String ee_33 = "[ee_33]";
    public static final String ee_34 = "[ee_34]";
    public static final String ee_35 = "[ee_35]";

    /**
     * Bounds the loops in both methods, so it must equal the number of codes and drawables, here
     * 35, or the later codes go unmatched.
     */
    private static final int COUNT = 35;

    /**
     * True for an emoticon code, e.g. "[ee_3]".
     */
    public static boolean containsKey(String key) {
        // Builds each code in turn, so one test costs up to COUNT string builds; null or any other
        // string returns false.
        for (int i = 1; i <= COUNT; i++) {
            if (("[ee_" + i + "]").equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces every emoticon code in text with an image span of its drawable. Spans already set
     * on a code are kept.
     */
    public static Spannable getSmiledText(Context context, CharSequence text) {
        // A null text becomes an empty spannable, and spans already on a Spanned input are carried
        // over, which is what the check below relies on.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text == null ? "" : text);
        String str = spannable.toString();
        for (int i = 1; i <= COUNT; i++) {
            String key = "[ee_" + i + "]";
            int resId = context.getResources().getIdentifier("ee_" + i, "drawable", context.getPackageName());
            // Each search resumes after the end of the last match, so in "[ee_1][ee_1]" the key is
            // found at 0 and again at 6.
            for (int start = str.indexOf(key); start >= 0; start = str.indexOf(key, start + key.length())) {
                int end = start + key.length();
                if (spannable.getSpans(start, end, ImageSpan.class).length == 0) {
                    spannable.setSpan(new ImageSpan(context, resId), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannable;
    }
}
