package com.seldavo.themartian.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * Styled text for titles and labels.
 */
public class TextEffects {

    /** The whole text bold, in the given colour. */
    public static SpannableStringBuilder setTextEffects(String text, int color) {
        SpannableStringBuilder builder = setBoldText(text);
        builder.setSpan(new ForegroundColorSpan(color), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /** The whole text bold. */
    public static SpannableStringBuilder setBoldText(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
}
