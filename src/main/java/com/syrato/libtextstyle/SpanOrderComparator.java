package com.syrato.libtextstyle;

import android.text.Spanned;

import java.util.Comparator;

/**
 * Orders spans by starting location. In case of same start location, the span ending later comes first.
 */
public class SpanOrderComparator implements Comparator<Object> {
    private final Spanned text;

    public SpanOrderComparator(Spanned text) {
        this.text = text;
    }

    @Override
    public int compare(Object span1, Object span2) {
        int start1 = text.getSpanStart(span1), start2 = text.getSpanStart(span2);
        if (start1 != start2) {
            // Subtraction is safe from overflow here because span positions are non-negative text
            // offsets.
            return start1 - start2;
        }

        int end1 = text.getSpanEnd(span1), end2 = text.getSpanEnd(span2);
        if (end1 != end2) {
            // Reversed operands put the longer span first, so an enclosing span sorts before the
            // spans it contains.
            return end2 - end1;
        }

        return 0;
    }
}
