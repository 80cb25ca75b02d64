/*
 * Reads and writes character styling of Android text as spans: one TextStyle (font family, size in
 * dp, bold/italic, underline, strikethrough, alignment, colors) is written onto a range, or read
 * back from the spans covering a range. Writing goes through applySpanMerged, which first clears
 * the span type from the range with removeSpansInRange and then stretches an equal neighbour span
 * instead of adding a touching duplicate. Reading goes through findSpan, which picks the first
 * span of a type covering the range, with a TextView's own size, typeface and color as fallbacks.
 * normalizeSpans separately rewrites a Spanned so same-type spans no longer overlap and alignment
 * spans cover whole paragraphs.
 */
package com.syrato.libtextstyle;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

import app.cache.check.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Holds no state; every method works only on the Spanned, Spannable or TextView passed in.
 */
public class SpanStyler {

	/**
	 * ALIGN_CENTER always gives CENTER. Otherwise the writing direction comes from the first
	 * character of the default locale's language name, so in a right-to-left locale ALIGN_OPPOSITE
	 * gives LEFT and any other alignment gives RIGHT, while elsewhere OPPOSITE gives RIGHT and the
	 * rest give LEFT.
	 */
	@SuppressLint("RtlHardcoded")
	public static int toGravity(Layout.Alignment alignment) {
		if (alignment == Layout.Alignment.ALIGN_CENTER) {
			return Gravity.CENTER;
		}

		switch (Character.getDirectionality(Locale.getDefault().getDisplayLanguage().codePointAt(0))) {
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
				return alignment == Layout.Alignment.ALIGN_OPPOSITE ? Gravity.LEFT : Gravity.RIGHT;

			default:
				return alignment == Layout.Alignment.ALIGN_OPPOSITE ? Gravity.RIGHT : Gravity.LEFT;
		}
	}


	/**
	 * Makes a new span of the same type and value, because one span object can be attached to a
	 * Spannable at only one range, so splitting a span needs a second object. Any type outside the
	 * eight handled here ends in Preconditions.unreachable and a throw.
	 */
	private static Object copySpan(Object span) {
		if (span instanceof TypefaceSpan) {
			return new TypefaceSpan(((TypefaceSpan) span).getFamily());
		} else if (span instanceof AbsoluteSizeSpan) {
			return new AbsoluteSizeSpan(((AbsoluteSizeSpan) span).getSize(), ((AbsoluteSizeSpan) span).getDip());
		} else if (span instanceof StyleSpan) {
			return new StyleSpan(((StyleSpan) span).getStyle());
		} else if (span instanceof UnderlineSpan) {
			return new UnderlineSpan();
		} else if (span instanceof StrikethroughSpan) {
			return new StrikethroughSpan();
		} else if (span instanceof AlignmentSpan.Standard) {
			return new AlignmentSpan.Standard(((AlignmentSpan.Standard) span).getAlignment());
		} else if (span instanceof ForegroundColorSpan) {
			return new ForegroundColorSpan(((ForegroundColorSpan) span).getForegroundColor());
		} else if (span instanceof BackgroundColorSpan) {
			return new BackgroundColorSpan(((BackgroundColorSpan) span).getBackgroundColor());
		} else {
			Preconditions.unreachable();
			throw null;
		}
	}


	/**
	 * Both spans must be of the same type, since s2 is cast to s1's class. Callers only test for
	 * zero, meaning equal value: same family ignoring case (two nulls are equal, null sorts
	 * first), size, style bits, alignment or color. Underline and strikethrough spans always
	 * compare equal, and other types compare by identity hash. w1 - w2 is zero exactly when w1
	 * equals w2, even if the subtraction wraps, so the zero test holds for colors too.
	 */
	private static int compareSpans(Object s1, Object s2) {
		int w1;
		int w2;

		if (s1 instanceof TypefaceSpan) {
			final TypefaceSpan t1 = (TypefaceSpan) s1;
			final TypefaceSpan t2 = (TypefaceSpan) s2;
			final String f1 = t1.getFamily();
			final String f2 = t2.getFamily();
			w1 = 0;
			w2 = 0;
			if (f1 == null) {
				if (f2 != null) {
					--w1;
				}
			} else if (f2 == null) {
				++w1;
			} else {
				return f1.compareToIgnoreCase(f2);
			}

		} else if (s1 instanceof AbsoluteSizeSpan) {
			w1 = ((AbsoluteSizeSpan) s1).getSize();
			w2 = ((AbsoluteSizeSpan) s2).getSize();

		} else if (s1 instanceof StyleSpan) {
			w1 = ((StyleSpan) s1).getStyle();
			w2 = ((StyleSpan) s2).getStyle();

		} else if (s1 instanceof UnderlineSpan) {
			w1 = 0;
			w2 = 0;

		} else if (s1 instanceof StrikethroughSpan) {
			w1 = 0;
			w2 = 0;

		} else if (s1 instanceof AlignmentSpan) {
			w1 = ((AlignmentSpan) s1).getAlignment().ordinal();
			w2 = ((AlignmentSpan) s2).getAlignment().ordinal();

		} else if (s1 instanceof ForegroundColorSpan) {
			w1 = ((ForegroundColorSpan) s1).getForegroundColor();
			w2 = ((ForegroundColorSpan) s2).getForegroundColor();

		} else if (s1 instanceof BackgroundColorSpan) {
			w1 = ((BackgroundColorSpan) s1).getBackgroundColor();
			w2 = ((BackgroundColorSpan) s2).getBackgroundColor();

		} else {
			w1 = System.identityHashCode(s1);
			w2 = System.identityHashCode(s2);
		}

		return w1 - w2;
	}


	/**
	 * Widens each AlignmentSpan.Standard out to whole lines and gives it the SPAN_PARAGRAPH bits,
	 * which need paragraph-boundary endpoints. Example on "ab\ncd\nef" with a span over [4,5): the
	 * char before 4 is 'c', so start moves past the newline at 2, to 3. The char at 4 is 'd', so
	 * end moves past the newline at 5, to 6. The span becomes [3,6).
	 */
	private static Spanned expandAlignmentSpans(Spanned s) {
		final AlignmentSpan.Standard[] aligns = s.getSpans(0, s.length(), AlignmentSpan.Standard.class);
		if (aligns == null) {
			return s;
		}

		if (aligns.length == 0) {
			return s;
		}

		final SpannableString res = new SpannableString(s);

		final String text = s.toString();

		for (final AlignmentSpan.Standard span : aligns) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			boolean moved = false;

			// A start of 0 already begins a paragraph; with no earlier newline lastIndexOf gives
			// -1, so start becomes 0.
			if (start > 0) {
				final char c = text.charAt(start - 1);
				if (c != '\n') {
					moved = true;
					final int i = text.lastIndexOf('\n', start - 1);
					start = i + 1;
				}
			}


			// An end at the text length already ends a paragraph; with no later newline indexOf
			// gives -1, end becomes 0 and is replaced by the length.
			if (end < s.length()) {
				final char c = text.charAt(end - 1);
				if (c != '\n') {
					moved = true;
					final int i = text.indexOf('\n', end);
					end = i + 1;
					if (end == 0) {
						end = text.length();
					}
				}
			}

			final int oldf = res.getSpanFlags(span);
			// The span is rewritten when its bounds moved or when any of the SPAN_PARAGRAPH bits is
			// missing, and the existing flags are kept alongside the added bits.
			if (moved || (oldf & Spanned.SPAN_PARAGRAPH) != Spanned.SPAN_PARAGRAPH) {
				final int newf = oldf | Spanned.SPAN_PARAGRAPH;
				res.setSpan(span, start, end, newf);
			}
		}


		return res;
	}


	/**
	 * Builds the diagnostic text for failed setSpan calls in mergeSpansOfType: length, span,
	 * class, bounds, flags, and the chars just before start and at end - 1 with their codes,
	 * showing whether the bounds sit on newlines.
	 */
	private static String describeSpan(Spannable s, Object w, int start, int end, int flags) {

		final StringBuilder sb = new StringBuilder();

		sb.append("l=").append(s.length());
		sb.append(" w=").append(w);

		if (w != null) {
			sb.append(" w.c=").append(w.getClass().getName());
		}

		sb.append(" s=").append(start);
		sb.append(" e=").append(end);
		sb.append(" f=").append(flags);

		if (start > 0 && start < s.length()) {
			sb.append(" c[s-1]=").append(s.charAt(start - 1));
			sb.append(" i:").append((int) s.charAt(start - 1));
		}

		if (end < s.length()) {
			sb.append(" c[e-1]=").append(s.charAt(end - 1));
			sb.append(" i:").append((int) s.charAt(end - 1));
		}

		return sb.toString();
	}

	public static TextStyle extractStyle(CharSequence text) {
		// With null bounds findSpan skips both range checks, so each attribute comes from the
		// first span of its type anywhere in the text.
		return extractStyleInRange(text, null, null, null);
	}

	public static TextStyle extractWholeStyle(CharSequence text) {
		// Bounds 0..length keep only spans covering all of the text, and route bold and italic
		// through resolveBoldItalic.
		return extractStyleInRange(text, null, 0, text.length());
	}

	/**
	 * Decides bold and italic over a range even when the bits come from several touching or
	 * overlapping StyleSpans. For each bit, a scratch copy of the plain text gets one plain span
	 * per StyleSpan carrying it. applySpanMerged joins those spans, so findSpan finds a covering
	 * span only where the bit is unbroken. Example: BOLD on [0,3) and BOLD_ITALIC on [3,6), range
	 * [1,5): the bold spans join to [0,6) and cover it, the italic [3,6) misses 1, so the result
	 * is BOLD.
	 */
	private static int resolveBoldItalic(Spanned sp, int start, int end) {
		final String text = sp.toString();

		// по быстренькому разберу boldItalic через еще дополнительно два dst,
		// но проверю
		int result = 0;
		{
			final SpannableStringBuilder s = new SpannableStringBuilder(text);
			final StyleSpan[] ss = sp.getSpans(start, end, StyleSpan.class);
			for (final StyleSpan span : ss) {
				final int style = span.getStyle();
				if ((style & Typeface.BOLD) != 0) {
					applySpanMerged(s, new StyleSpan(Typeface.BOLD), sp.getSpanStart(span), sp.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}

			final StyleSpan w = findSpan(s, StyleSpan.class, start, end);
			if (w != null) {
				result = Typeface.BOLD;
			}
		}

		{
			final SpannableStringBuilder s = new SpannableStringBuilder(text);
			final StyleSpan[] ss = sp.getSpans(start, end, StyleSpan.class);
			for (final StyleSpan span : ss) {
				final int style = span.getStyle();
				if ((style & Typeface.ITALIC) != 0) {
					applySpanMerged(s, new StyleSpan(Typeface.ITALIC), sp.getSpanStart(span), sp.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}

			final StyleSpan w = findSpan(s, StyleSpan.class, start, end);
			if (w != null) {
				result |= Typeface.ITALIC;
			}
			return result;
		}
	}

	/**
	 * Returns the first span of cls, in getSpans order, that starts before start (or at start when
	 * the range is not empty) and ends at or after end; a null bound drops that check. For a caret
	 * at 5 (start = end = 5), a span over [5,8) is skipped and one over [3,5) is taken, so the
	 * style comes from the text before the caret.
	 */
	private static <T> T findSpan(Spanned s, Class<? extends T> cls, Integer start, Integer end) {
		final int le = s.length();

		final T[] ss = s.getSpans(0, le, cls);
		for (T w : ss) {
			if (start != null) {
				if (start.intValue() <= s.getSpanStart(w)) {
					if (start.equals(end) || start.intValue() != s.getSpanStart(w)) {
						continue;
					}
				}
			}

			if (end != null) {
				if (end.intValue() > s.getSpanEnd(w)) {
					continue;
				}
			}

			return w;
		}

		return null;
	}

	/**
	 * A non-Spanned text yields plain TextStyle defaults. Each attribute takes the first covering
	 * span of its type. Without one, and with a textView given, size, font style and foreground
	 * color come from the view; alignment falls back to ALIGN_NORMAL and other fields keep their
	 * defaults.
	 */
	private static TextStyle extractStyleInRange(CharSequence text, TextView textView, Integer start, Integer end) {
		final TextStyle s = new TextStyle();

		if (!(text instanceof Spanned)) {
			return s;
		}

		final Spanned sp = (Spanned) text;

		{
			final TypefaceSpan w = findSpan(sp, TypefaceSpan.class, start, end);
			if (w != null) {
				s.fontFamily = w.getFamily();
			}
		}

		{
			final AbsoluteSizeSpan w = findSpan(sp, AbsoluteSizeSpan.class, start, end);
			if (w != null) {
				// Sizes are stored in dp, so a pixel-based size span fails this check.
				Preconditions.requireTrue(w.getDip());
				s.textSize = w.getSize();
			} else if (textView != null) {
				// Converts the view's pixel size to dp by dividing by densityDpi / 160; 42 px at
				// 420 dpi gives 42 / 2.625 = 16, truncated to int.
				s.textSize = (int) (textView.getTextSize() / (((float) textView.getResources().getDisplayMetrics().densityDpi) / DisplayMetrics.DENSITY_DEFAULT));
			}
		}

		// Only with both bounds are bold and italic combined across several StyleSpans; otherwise
		// the first matching StyleSpan or the view typeface decides.
		if (start != null && end != null) {
			s.fontStyle = resolveBoldItalic(sp, start, end);
		} else {
			final StyleSpan w = findSpan(sp, StyleSpan.class, start, end);
			if (w != null) {
				s.fontStyle = w.getStyle();
			} else if (textView != null) {
				final Typeface tf = textView.getTypeface();
				if (tf != null) {
					final int style = tf.getStyle();
					// Only the four plain Typeface style values pass before the style is copied.
					Preconditions.requireTrue(style == Typeface.NORMAL
							|| style == Typeface.BOLD
							|| style == Typeface.ITALIC
							|| style == Typeface.BOLD_ITALIC);

					s.fontStyle = tf.getStyle();
				}
			}
		}

		{
			final UnderlineSpan w = findSpan(sp, UnderlineSpan.class, start, end);
			if (w != null) {
				s.underline = true;
			}
		}

		{
			final StrikethroughSpan w = findSpan(sp, StrikethroughSpan.class, start, end);
			if (w != null) {
				s.strikethrough = true;
			}
		}

		{
			final AlignmentSpan.Standard w = findSpan(sp, AlignmentSpan.Standard.class, start, end);
			if (w != null) {
				s.alignment = w.getAlignment();
			} else {
				s.alignment = Layout.Alignment.ALIGN_NORMAL;
			}
		}

		{
			final ForegroundColorSpan w = findSpan(sp, ForegroundColorSpan.class, start, end);
			if (w != null) {
				s.foregroundColor = w.getForegroundColor();
			} else if (textView != null) {
				s.foregroundColor = textView.getTextColors().getDefaultColor();
			}
		}

		{
			final BackgroundColorSpan w = findSpan(sp, BackgroundColorSpan.class, start, end);
			if (w != null) {
				s.backgroundColor = w.getBackgroundColor();
			}
		}

		return s;
	}

	public static TextStyle extractViewStyle(TextView view) {
		final CharSequence text = view.getText();
		// Reads the whole text with the view as fallback for size, font style and foreground
		// color.
		return extractStyleInRange(text, view, 0, text.length());
	}


	/**
	 * Inverse of toGravity with the same locale direction test. Only exactly CENTER gives
	 * ALIGN_CENTER. In a right-to-left locale only exactly LEFT gives ALIGN_OPPOSITE, elsewhere
	 * only exactly RIGHT. Every other value, including gravities with vertical bits added, gives
	 * ALIGN_NORMAL.
	 */
	@SuppressLint("RtlHardcoded")
	public static Layout.Alignment toAlignment(int gravity) {
		if (gravity == Gravity.CENTER) {
			return Layout.Alignment.ALIGN_CENTER;
		}

		switch (Character.getDirectionality(Locale.getDefault().getDisplayLanguage().codePointAt(0))) {
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
				return gravity == Gravity.LEFT ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;

			default:
				return gravity == Gravity.RIGHT ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
		}
	}


	/**
	 * Merge overlapping spans of the same type.
	 * <p>
	 * Overlapping spans of the given type are split, shortened or dropped so that they no longer overlap.
	 * For {@link StyleSpan}s, the overlapping part additionally gets a span with the combined style.
	 * Finally, adjacent spans with equal values are joined.
	 * <p>
	 * The work is done on a copy, so {@code src} itself is not modified.
	 *
	 * @param src   the {@link Spanned} to be normalized
	 * @param types type of spans to be merged
	 * @return {@code src} if it has fewer than two such spans, otherwise the normalized copy
	 */
	private static Spanned mergeSpansOfType(Spanned src, Class<?> types) {
		final Object[] initialSpans = src.getSpans(0, src.length(), types);
		if (initialSpans == null || initialSpans.length < 2) {
			return src;
		}

		// The list is a work queue; split-off copies and combined StyleSpans are inserted while it
		// is walked, so its size is re-read each pass.
		final List<Object> spans = new ArrayList<Object>(Arrays.asList(initialSpans));
		final Spannable dst = new SpannableString(src); // keep its own image of spans - avoid modifying existing values

		for (int a = 0; a < spans.size(); ++a) {
			Object A = spans.get(a);
			boolean mod;
			// Handles one overlapping B per pass, then rescans from A's new bounds until A stops
			// changing.
			do {
				mod = false;
				int spanStart = dst.getSpanStart(A);
				int spanEnd = dst.getSpanEnd(A);
				final Object[] together = dst.getSpans(spanStart, spanEnd, types);
				for (Object B : together) {
					if (B != A) {
						int spanStart1 = dst.getSpanStart(B);
						int spanEnd1 = dst.getSpanEnd(B);
						// Spans that only touch are skipped; on a real overlap B keeps the shared
						// part and A gives it up.
						if (spanStart != spanEnd1 && spanEnd != spanStart1) {
							// Example: A over [0,10) and B over [5,15) leave A over [0,5). With A
							// over [0,20), A keeps [0,5) and a copy A2 takes [15,20), queued after
							// A.
							if (spanStart < spanStart1) {
								int spanFlags = dst.getSpanFlags(A);
								try {
									dst.setSpan(A, spanStart, spanStart1, spanFlags); // [A part]B
								} catch (RuntimeException e) {
									Preconditions.throwLogged(e, "202102191654:0: ", describeSpan(dst, A, spanStart, spanStart1, spanFlags));
									throw null;
								}
								if (spanEnd > spanEnd1) {
									final Object A2 = copySpan(A);
									try {
										dst.setSpan(A2, spanEnd1, spanEnd, spanFlags); // [A1 B [A2
									} catch (RuntimeException e) { // A1 + A2 = A
										Preconditions.throwWrapped(e, "202102191654:1: ", describeSpan(dst, A2, spanEnd1, spanEnd, spanFlags));
										throw null;
									}
									spans.add(a + 1, A2);
								}
								mod = true;
							} else if (spanEnd > spanEnd1) {
								try {
									dst.setSpan(A, spanEnd1, spanEnd, dst.getSpanFlags(A)); // A[B] part
								} catch (RuntimeException e) {
									Preconditions.throwWrapped(e, "202102191654:2: ", describeSpan(dst, A, spanEnd1, spanEnd, dst.getSpanFlags(A)));
									throw null;
								}
								mod = true;
							} else {
								dst.removeSpan(A);
							}
							// For styles the shared part keeps both: C carries A's and B's bits on
							// the intersection, e.g. BOLD [0,10) and ITALIC [5,15) add BOLD_ITALIC
							// over [5,10).
							if (A instanceof StyleSpan) {
								Object C = new StyleSpan(((StyleSpan) A).getStyle() | ((StyleSpan) B).getStyle()); // A&B styles
								try {
									dst.setSpan(C, Math.max(spanStart, spanStart1), Math.min(spanEnd, spanEnd1), dst.getSpanFlags(A) | dst.getSpanFlags(B));
								} catch (RuntimeException e) {
									Preconditions.throwWrapped(e, "202102191654:3: ", describeSpan(dst, C, Math.max(spanStart, spanStart1), Math.min(spanEnd, spanEnd1), dst.getSpanFlags(A) | dst.getSpanFlags(B))); // A|B styles
									throw null;
								}
								// B must still be queued after A. C is queued right after it, and
								// when A and B had identical bounds B is dropped because C
								// replaces it there.
								int bi = spans.indexOf(B);
								Preconditions.requireTrue(bi > a);
								if (spanStart == spanStart1 && spanEnd == spanEnd1) {
									dst.removeSpan(B);
									spans.remove(B);
									--bi;
								}
								spans.add(bi + 1, C);
							}
							break; // match was found: reset search
						}
					}
				}
			} while (mod);
		}

		// After sorting with SpanOrderComparator, an equal-valued entry that starts where the
		// previous one ends is stretched back over it and the previous one removed, so a run of
		// such entries folds into its last one.
		final Object[] fin = dst.getSpans(0, dst.length(), types);
		if (fin != null && fin.length >= 2) {
			Arrays.sort(fin, new SpanOrderComparator(dst));
			for (int a = 1; a < fin.length; ++a) {
				Object prev = fin[a - 1];
				Object cur = fin[a];
				if (compareSpans(prev, cur) == 0) {
					if (dst.getSpanEnd(prev) == dst.getSpanStart(cur)) {
						dst.setSpan(cur, dst.getSpanStart(prev), dst.getSpanEnd(cur), dst.getSpanFlags(prev) | dst.getSpanFlags(cur));
						dst.removeSpan(prev);
					}
				}
			}
		}

		return dst;
	}

	/**
	 * Clears spans of cls from [start,end) but keeps their outside parts with their flags: a span
	 * over [2,10) cleared at [4,6) becomes [2,4) plus a copy over [6,10), as one object cannot
	 * hold two ranges.
	 */
	private static <T> void removeSpansInRange(Spannable src, Class<? extends T> cls, int start, int end) {
		final T[] arr = src.getSpans(start, end, cls);
		for (T w : arr) {
			final int sa = src.getSpanStart(w);
			final int se = src.getSpanEnd(w);
			final int f = src.getSpanFlags(w);
			src.removeSpan(w);
			boolean set = false;
			if (sa < start) {
				set = true;
				src.setSpan(w, sa, start, f);
			}
			if (se > end) {
				if (set) {
					w = cls.cast(copySpan(w));
				}
				src.setSpan(w, end, se, f);
			}
		}
	}


	static Spannable applyStyle(CharSequence text, TextStyle style) {
		// A Spannable argument is changed in place and returned.
		return applyStyleInRange(text, style, 0, text.length());
	}

	/**
	 * Clears the range of w's class, then reuses an equal span ending at start or starting at end
	 * instead of adding w, so equal spans are never left touching. Example: BOLD over [0,3) plus a
	 * new BOLD over [3,6) stretches the existing span to [0,6). The given flags replace the reused
	 * span's flags.
	 */
	private static void applySpanMerged(Spannable src, Object w, int start, int end, int flags) {
		removeSpansInRange(src, w.getClass(), start, end);
		Object left = null;
		for (Object e : src.getSpans(start, start, w.getClass())) {
			// After the clear, a span of this class found at start can only end there.
			Preconditions.requireTrue(src.getSpanEnd(e) == start);
			if (compareSpans(e, w) == 0) {
				left = e;
				break;
			}
		}

		Object right = null;
		for (Object e : src.getSpans(end, end, w.getClass())) {
			Preconditions.requireTrue(src.getSpanStart(e) == end);
			if (compareSpans(e, w) == 0) {
				right = e;
				break;
			}
		}

		if (left != null) {
			// reuse left; right, if any, is removed and its end becomes the new end
			if (right != null) {
				end = src.getSpanEnd(right);
				src.removeSpan(right);
			}
			src.setSpan(left, src.getSpanStart(left), end, flags);
		} else if (right != null) {
			// reuse right, extending it back to start
			src.setSpan(right, start, src.getSpanEnd(right), flags);
		} else {
			src.setSpan(w, start, end, flags);
		}
	}

	/**
	 * Non-Spannable text is wrapped in a new SpannableString. An attribute at its default
	 * ("sans-serif", style 0, DEFAULT_ALIGNMENT, black text, white background) removes that span
	 * type from the range instead; the text size is always written, in dp.
	 */
	private static Spannable applyStyleInRange(CharSequence text, TextStyle style, int start, int end) {
		final Spannable dst;

		if (text instanceof Spannable) {
			dst = (Spannable) text;
		} else {
			dst = new SpannableString(text);
		}

		// A range at 0 is inclusive at its start, so text typed before the first character takes
		// the style; elsewhere the start is exclusive. Ends are inclusive, so typing at the end
		// extends the style.
		final int flags = start == 0 ? Spanned.SPAN_INCLUSIVE_INCLUSIVE : Spanned.SPAN_EXCLUSIVE_INCLUSIVE;

		if (!style.fontFamily.equals("sans-serif")) {
			applySpanMerged(dst, new TypefaceSpan(style.fontFamily), start, end, flags);
		} else {
			removeSpansInRange(dst, TypefaceSpan.class, start, end);
		}

		applySpanMerged(dst, new AbsoluteSizeSpan(style.textSize, true), start, end, flags);

		if (style.fontStyle != 0) {
			applySpanMerged(dst, new StyleSpan(style.fontStyle), start, end, flags);
		} else {
			removeSpansInRange(dst, StyleSpan.class, start, end);
		}

		if (style.underline) {
			applySpanMerged(dst, new UnderlineSpan(), start, end, flags);
		} else {
			removeSpansInRange(dst, UnderlineSpan.class, start, end);
		}

		if (style.strikethrough) {
			applySpanMerged(dst, new StrikethroughSpan(), start, end, flags);
		} else {
			removeSpansInRange(dst, StrikethroughSpan.class, start, end);
		}

		if (style.alignment != TextStyle.DEFAULT_ALIGNMENT) {
			applySpanMerged(dst, new AlignmentSpan.Standard(style.alignment), start, end, flags);
		} else {
			removeSpansInRange(dst, AlignmentSpan.Standard.class, start, end);
		}

		if (style.foregroundColor != Color.BLACK) {
			applySpanMerged(dst, new ForegroundColorSpan(style.foregroundColor), start, end, flags);
		} else {
			removeSpansInRange(dst, ForegroundColorSpan.class, start, end);
		}

		if (style.backgroundColor != Color.WHITE) {
			applySpanMerged(dst, new BackgroundColorSpan(style.backgroundColor), start, end, flags);
		} else {
			removeSpansInRange(dst, BackgroundColorSpan.class, start, end);
		}

		return dst;
	}

	public static void applyStyleToView(TextView view, TextStyle style) {
		// setTextKeepState keeps the current selection while the styled text replaces the old one.
		view.setTextKeepState(applyStyle(view.getText(), style));
	}

	public static void applyStyleToViewInRange(TextView view, TextStyle style, int start, int end) {
		view.setTextKeepState(applyStyleInRange(view.getText(), style, start, end));
	}

	/**
	 * Each pass takes the previous pass's result. Alignment spans are widened to paragraphs right
	 * after they are merged, and src itself comes back when no pass had work.
	 */
	public static Spanned normalizeSpans(Spanned src) {
		Spanned dst;
		dst = mergeSpansOfType(src, TypefaceSpan.class);
		dst = mergeSpansOfType(dst, AbsoluteSizeSpan.class);
		dst = mergeSpansOfType(dst, StyleSpan.class);
		dst = mergeSpansOfType(dst, UnderlineSpan.class);
		dst = mergeSpansOfType(dst, StrikethroughSpan.class);
		dst = mergeSpansOfType(dst, AlignmentSpan.Standard.class);
		dst = expandAlignmentSpans(dst);
		dst = mergeSpansOfType(dst, ForegroundColorSpan.class);
		dst = mergeSpansOfType(dst, BackgroundColorSpan.class);
		return dst;
	}
}
