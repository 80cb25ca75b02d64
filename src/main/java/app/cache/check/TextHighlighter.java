/*
 * Formats a string resource with another resource as its argument, then colors the first
 * occurrence of that argument blue in the result.
 */
package app.cache.check;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class TextHighlighter {
    public static CharSequence formatHighlighted(Context context, int formatId, int highlightId) {
        int color = Color.BLUE;
        String highlight = context.getString(highlightId);
        String message = context.getString(formatId, highlight);
        int i = message.indexOf(highlight);
        // Fails when the formatted text does not contain the highlight. If the highlight also
        // appears before the argument, that earlier copy is the one colored.
        Preconditions.requireTrue(i >= 0);
        SpannableString spannable = new SpannableString(message);
        spannable.setSpan(new ForegroundColorSpan(color), i, i + highlight.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
