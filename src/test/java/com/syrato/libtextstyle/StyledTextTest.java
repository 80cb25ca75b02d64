/*
 * Checks the styled-text rules that the editor and pages depend on. TextFormatter turns spans into
 * a stored string and back. SpanStyler normalises overlapping spans, applies a TextStyle to a
 * range of a TextView, and works out the style of the whole text. Every comparison goes through
 * spans(), which reduces each span to a sorted line of text, so span order and object identity
 * never affect a result.
 */
package com.syrato.libtextstyle;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules the text jobs rest on: the stored format of styled text (TextFormatter) and the
 * span merging of SpanStyler.
 */
@RunWith(RobolectricTestRunner.class)
public class StyledTextTest {

    /** Each style span as "class value start-end", sorted. */
    private static List<String> spans(Spanned text) {
        // A span counts as styling only if it is a CharacterStyle or an AlignmentSpan; any other
        // span is skipped, so only styling is compared.
        List<String> out = new ArrayList<>();
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            if (!(span instanceof CharacterStyle || span instanceof AlignmentSpan)) {
                continue;
            }
            // Types that carry no value, such as underline and strikethrough, get an empty value.
            // That is why a line reads "UnderlineSpan  0-7", with two spaces.
            String value = span instanceof StyleSpan ? "" + ((StyleSpan) span).getStyle()
                    : span instanceof ForegroundColorSpan ? Integer.toHexString(((ForegroundColorSpan) span).getForegroundColor())
                    : span instanceof BackgroundColorSpan ? Integer.toHexString(((BackgroundColorSpan) span).getBackgroundColor())
                    : span instanceof AbsoluteSizeSpan ? "" + ((AbsoluteSizeSpan) span).getSize()
                    : span instanceof TypefaceSpan ? ((TypefaceSpan) span).getFamily()
                    : span instanceof AlignmentSpan ? "" + ((AlignmentSpan) span).getAlignment() : "";
            // The simple class name is used, so an alignment span shows up as its Standard class.
            out.add(span.getClass().getSimpleName() + " " + value + " " + text.getSpanStart(span) + "-" + text.getSpanEnd(span));
        }
        // Sorting makes the list the same whatever order getSpans returns the spans in.
        Collections.sort(out);
        return out;
    }

    private static void set(SpannableStringBuilder s, Object span, int start, int end) {
        // With exclusive-exclusive flags, a span does not grow over text typed at its edges.
        s.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Test
    public void styledTextComesBackFromItsStoredForm() {
        // The text holds a double space, the characters <, & and >, a blank line and a final
        // newline, and the stored form must give each of them back unchanged.
        SpannableStringBuilder s = new SpannableStringBuilder("Dear  diary <&>\n\n centred line\nend\n");
        set(s, new StyleSpan(Typeface.BOLD), 0, 4);
        set(s, new StyleSpan(Typeface.ITALIC), 2, 8);
        set(s, new ForegroundColorSpan(0x80C00000), 0, 20);
        set(s, new BackgroundColorSpan(0xFFFFFF80), 6, 11);
        set(s, new UnderlineSpan(), 12, 14);
        set(s, new StrikethroughSpan(), 13, 14);
        set(s, new TypefaceSpan("serif"), 17, 24);
        set(s, new AbsoluteSizeSpan(24, true), 17, 24);
        set(s, new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 17, 30);
        // as TextContentFragment stores it and PageAdapter and the editor read it
        Spanned normal = SpanStyler.normalizeSpans(s);

        // The numbers passed to toStoredString and fromStoredString are kept the same in both
        // directions for the round trip.
        String stored = TextFormatter.toStoredString(normal, 1);
        Spanned back = TextFormatter.fromStoredString(stored, 63);
        assertEquals(s.toString(), back.toString());
        assertEquals(spans(normal), spans(back));
        // Storing the read-back text again must give exactly the same string, so repeated saves do
        // not drift.
        assertEquals(stored, TextFormatter.toStoredString(back, 1));
    }

    @Test
    public void stylesOnOverlappingRanges() {
        // in the editor, a style given to a range replaces the styles there, and joins equal neighbours
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // The SPANNABLE buffer type lets SpanStyler set spans on the view's text.
        view.setText("Dear diary", TextView.BufferType.SPANNABLE);
        TextStyle red = new TextStyle();
        red.fontStyle = Typeface.BOLD;
        red.foregroundColor = 0xFFC00000;
        TextStyle italic = new TextStyle();
        italic.fontStyle = Typeface.ITALIC;
        // Red sets bold and a colour; italic sets only its font style.
        SpanStyler.applyStyleToViewInRange(view, red, 0, 6);
        SpanStyler.applyStyleToViewInRange(view, italic, 3, 9);
        // Italic on 3-9 replaces the styles there, which cuts red's bold and colour back to 0-3.
        // Both calls add a size span of 18, and these join into one span over 0-9.
        assertEquals(Arrays.asList("AbsoluteSizeSpan 18 0-9", "ForegroundColorSpan ffc00000 0-3", "StyleSpan 1 0-3",
                "StyleSpan 2 3-9"), spans((Spanned) view.getText()));
        // Red on 2-4 replaces italic in that range and joins the equal red piece at 0-3, giving
        // 0-4. Italic is left on 4-9.
        SpanStyler.applyStyleToViewInRange(view, red, 2, 4);
        assertEquals(Arrays.asList("AbsoluteSizeSpan 18 0-9", "ForegroundColorSpan ffc00000 0-4", "StyleSpan 1 0-4",
                "StyleSpan 2 4-9"), spans((Spanned) view.getText()));

        // overlapping spans, as other text may hold them: styles combine, the later colour wins
        SpannableStringBuilder s = new SpannableStringBuilder("Dear diary");
        set(s, new StyleSpan(Typeface.BOLD), 0, 6);
        set(s, new StyleSpan(Typeface.ITALIC), 3, 9);
        set(s, new StyleSpan(Typeface.BOLD), 6, 10);
        set(s, new ForegroundColorSpan(0xFFC00000), 0, 6);
        set(s, new ForegroundColorSpan(0xFF0000C0), 3, 9);
        set(s, new UnderlineSpan(), 0, 4);
        set(s, new UnderlineSpan(), 4, 7);
        set(s, new UnderlineSpan(), 2, 5);
        // Bold 0-6, italic 3-9 and bold 6-10 combine to bold at 0-3, bold plus italic (style 3) at
        // 3-9, and bold at 9-10. Over 3-6 the later blue wins over red, so red keeps only 0-3. The
        // underlines at 0-4, 4-7 and 2-5 merge into one span over 0-7.
        assertEquals(Arrays.asList("ForegroundColorSpan ff0000c0 3-9", "ForegroundColorSpan ffc00000 0-3", "StyleSpan 1 0-3",
                "StyleSpan 1 9-10", "StyleSpan 3 3-9", "UnderlineSpan  0-7"), spans(SpanStyler.normalizeSpans(s)));
        // the style of the whole: bold pieces that meet count as bold
        TextStyle whole = SpanStyler.extractWholeStyle(s);
        // Bold 0-6 and bold 6-10 meet, so together they cover the whole text. Italic covers only
        // 3-9, so it is not part of the result.
        assertEquals(Typeface.BOLD, whole.fontStyle);
        assertEquals(false, whole.underline);
        // Red and blue each cover only part of the text, and the result here is black.
        assertEquals(Color.BLACK, whole.foregroundColor);
    }
}
