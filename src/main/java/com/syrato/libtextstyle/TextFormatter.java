package com.syrato.libtextstyle;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import androidx.core.text.HtmlCompat;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Converts styled text to the stored string and back. The stored string is HTML with one
 * paragraph per line, carrying the line's alignment, and one span per run of equal styles,
 * carrying in its CSS everything SpanStyler applies: typeface, size, bold and italic, underline,
 * strikethrough and the colours with their alpha. Html reads the paragraphs and any other markup,
 * such as text stored by Html.toHtml; the spans' CSS is read here, since Html reads only part
 * of it.
 */
public class TextFormatter {

    /**
     * The flags are HtmlCompat's fromHtml flags.
     */
    public static Spanned fromStoredString(String stored, int flags) {
        // SpanStyleReader reads the span elements while Html builds the rest. The builder is
        // copied so that the text can be edited below.
        SpannableStringBuilder text = new SpannableStringBuilder(HtmlCompat.fromHtml(stored, flags, null, new SpanStyleReader()));
        // Closing the last paragraph adds a line break that the text did not end with.
        int length = text.length();
        // Only one trailing break is removed. A text that really ended with a line break was
        // written with an extra empty line.
        if (length > 0 && text.charAt(length - 1) == '\n') {
            text.delete(length - 1, length);
        }
        // Spaces that the stored text had to keep as non-breaking ones are plain spaces again.
        for (int i = TextUtils.indexOf(text, '\u00A0'); i >= 0; i = TextUtils.indexOf(text, '\u00A0', i + 1)) {
            // The replacement keeps the length, so the index stays valid and the search goes on
            // after it.
            text.replace(i, i + 1, " ");
        }
        // Only the lines' text is written, so a style that runs on over line breaks comes back
        // in pieces, one per line. Each piece is taken on over the line breaks that follow it, so
        // that the pieces meet, and equal neighbours are joined.
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            // For example, bold over "ab\ncd" comes back as 0..2 and 3..5. The first piece is
            // taken on to 3, meets the second, and normalizeSpans joins them.
            if (span instanceof CharacterStyle || span instanceof AlignmentSpan) {
                int end = text.getSpanEnd(span);
                while (end < text.length() && text.charAt(end) == '\n') {
                    end++;
                }
                // Setting a span that is already attached moves it and keeps its flags.
                text.setSpan(span, text.getSpanStart(span), end, text.getSpanFlags(span));
            }
        }
        return SpanStyler.normalizeSpans(text);
    }

    /**
     * Writes each line as a paragraph of its own, the form HtmlCompat's option 1
     * (TO_HTML_PARAGRAPH_LINES_INDIVIDUAL) names; an empty line is a line break.
     */
    public static String toStoredString(Spanned text, int option) {
        StringBuilder out = new StringBuilder();
        int end = text.length();
        // Without this, the loop below would write an empty text as one "<br>".
        if (end == 0) {
            return "";
        }
        // A text ending with a line break has an empty last line.
        for (int start = 0; start <= end; start++) {
            int next = TextUtils.indexOf(text, '\n', start, end);
            if (next < 0) {
                next = end;
            }
            if (next == start) {
                out.append("<br>\n");
            } else {
                out.append("<p");
                AlignmentSpan[] aligns = text.getSpans(start, next, AlignmentSpan.class);
                if (aligns.length > 0) {
                    // When several alignment spans touch the line, the last one getSpans returns
                    // wins.
                    out.append(" style=\"text-align:").append(alignmentCss(aligns[aligns.length - 1].getAlignment())).append(";\"");
                }
                out.append('>');
                writeRuns(out, text, start, next);
                out.append("</p>\n");
            }
            // The loop's start++ then steps over the line break.
            start = next;
        }
        return out.toString();
    }

    private static String alignmentCss(Layout.Alignment alignment) {
        switch (alignment) {
            case ALIGN_CENTER:
                return "center";
            case ALIGN_OPPOSITE:
                // ALIGN_NORMAL and any other value fall to "start".
                return "end";
            default:
                return "start";
        }
    }

    private static void writeRuns(StringBuilder out, Spanned text, int lineStart, int lineEnd) {
        for (int start = lineStart, next; start < lineEnd; start = next) {
            // Each run ends where any character style starts or ends, so every style is either on
            // over the whole run or off.
            next = text.nextSpanTransition(start, lineEnd, CharacterStyle.class);
            String css = runCss(text, start, next);
            // A run without styles is written bare, with no empty span element.
            if (!css.isEmpty()) {
                out.append("<span style=\"").append(css).append("\">");
            }
            writeText(out, text, start, next, lineStart, lineEnd);
            if (!css.isEmpty()) {
                out.append("</span>");
            }
        }
    }

    /**
     * The CSS of the styles that cover the whole run; an empty span inside it does not count.
     */
    private static String runCss(Spanned text, int start, int end) {
        String family = null;
        // -1 means that no size span covers the run.
        int size = -1;
        int fontStyle = Typeface.NORMAL;
        boolean underline = false;
        boolean strikethrough = false;
        Integer foreground = null;
        Integer background = null;
        for (CharacterStyle span : text.getSpans(start, end, CharacterStyle.class)) {
            // getSpans also returns spans that only touch the run's ends or are empty inside it.
            // Only spans from start to end count.
            if (text.getSpanStart(span) > start || text.getSpanEnd(span) < end) {
                continue;
            }
            if (span instanceof TypefaceSpan) {
                // Of several spans of one kind, the last one wins for typeface, size and colours.
                // Bold and italic are combined.
                family = ((TypefaceSpan) span).getFamily();
            } else if (span instanceof AbsoluteSizeSpan) {
                size = ((AbsoluteSizeSpan) span).getSize();
            } else if (span instanceof StyleSpan) {
                fontStyle |= ((StyleSpan) span).getStyle();
            } else if (span instanceof UnderlineSpan) {
                underline = true;
            } else if (span instanceof StrikethroughSpan) {
                strikethrough = true;
            } else if (span instanceof ForegroundColorSpan) {
                foreground = ((ForegroundColorSpan) span).getForegroundColor();
            } else if (span instanceof BackgroundColorSpan) {
                background = ((BackgroundColorSpan) span).getBackgroundColor();
            }
        }

        StringBuilder css = new StringBuilder();
        if (family != null) {
            // The family goes inside a quoted attribute, so quotes and markup in it are escaped.
            css.append("font-family:").append(TextUtils.htmlEncode(family)).append(';');
        }
        // Sizes are in dip, which CSS calls px.
        if (size >= 0) {
            css.append("font-size:").append(size).append("px;");
        }
        if ((fontStyle & Typeface.BOLD) != 0) {
            css.append("font-weight:bold;");
        }
        if ((fontStyle & Typeface.ITALIC) != 0) {
            css.append("font-style:italic;");
        }
        if (underline || strikethrough) {
            // Both together give "text-decoration:underline line-through;", which parseCss splits
            // again.
            css.append("text-decoration:").append(underline ? "underline" : "")
                    .append(underline && strikethrough ? " " : "").append(strikethrough ? "line-through" : "").append(';');
        }
        if (foreground != null) {
            css.append("color:").append(colorCss(foreground)).append(';');
        }
        if (background != null) {
            css.append("background-color:").append(colorCss(background)).append(';');
        }
        return css.toString();
    }

    /**
     * #RRGGBB for an opaque colour, #RRGGBBAA otherwise.
     */
    private static String colorCss(int color) {
        String rgb = String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
        // The unsigned shift keeps the alpha in 0..255. For example, 0x80FF0000 gives "#FF000080",
        // and 0xFF00FF00 gives "#00FF00".
        int alpha = color >>> 24;
        return alpha == 0xFF ? rgb : rgb + String.format(Locale.ROOT, "%02X", alpha);
    }

    /**
     * Html drops a space at the start of a line and joins a run of spaces into one, so such spaces
     * are written as non-breaking ones, as Html.toHtml does; fromStoredString turns them back.
     */
    private static void writeText(StringBuilder out, Spanned text, int start, int end, int lineStart, int lineEnd) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            // Only these three characters would be read as markup in element text.
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c == ' ') {
                // A space at the line start, or one followed by another space, is non-breaking.
                // For example, "a  b" is written "a&nbsp; b".
                boolean joined = i == lineStart || (i + 1 < lineEnd && text.charAt(i + 1) == ' ');
                out.append(joined ? "&nbsp;" : " ");
            } else {
                out.append(c);
            }
        }
    }

    /**
     * Parses the CSS of a span into the spans it stands for. Unknown properties and values are
     * skipped, as Html does.
     */
    private static List<Object> parseCss(String css) {
        List<Object> spans = new ArrayList<>();
        if (css == null) {
            return spans;
        }
        int fontStyle = Typeface.NORMAL;
        for (String declaration : css.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon < 0) {
                continue;
            }
            // Property names are matched in any case. Values keep their case, since font families
            // are kept as written.
            String name = declaration.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = declaration.substring(colon + 1).trim();
            switch (name) {
                case "font-family":
                    spans.add(new TypefaceSpan(value));
                    break;
                case "font-size":
                    // Only px sizes are read, as dip to match toStoredString. "14.5px" rounds to
                    // 15.
                    if (value.matches("\\d+(\\.\\d+)?px")) {
                        spans.add(new AbsoluteSizeSpan(Math.round(Float.parseFloat(value.substring(0, value.length() - 2))), true));
                    }
                    break;
                case "font-weight":
                    // Only the keyword counts. A numeric weight such as 700 is skipped.
                    if (value.equalsIgnoreCase("bold")) {
                        fontStyle |= Typeface.BOLD;
                    }
                    break;
                case "font-style":
                    if (value.equalsIgnoreCase("italic")) {
                        fontStyle |= Typeface.ITALIC;
                    }
                    break;
                case "text-decoration":
                    // The value is searched rather than compared, so one declaration can give both
                    // spans.
                    if (value.contains("underline")) {
                        spans.add(new UnderlineSpan());
                    }
                    if (value.contains("line-through")) {
                        spans.add(new StrikethroughSpan());
                    }
                    break;
                case "color":
                    if (isCssColor(value)) {
                        spans.add(new ForegroundColorSpan(parseCssColor(value)));
                    }
                    break;
                case "background":
                case "background-color":
                    if (isCssColor(value)) {
                        spans.add(new BackgroundColorSpan(parseCssColor(value)));
                    }
                    break;
            }
        }
        // Bold and italic become a single StyleSpan, as runCss combines them on writing.
        if (fontStyle != Typeface.NORMAL) {
            spans.add(new StyleSpan(fontStyle));
        }
        return spans;
    }

    private static boolean isCssColor(String value) {
        // Only #RRGGBB and #RRGGBBAA are accepted. Short forms and colour names are skipped.
        return value.matches("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?");
    }

    private static int parseCssColor(String value) {
        int rgb = Integer.parseInt(value.substring(1, 7), 16);
        // For example, "#FF000080" gives 0x80FF0000. Without AA the colour is opaque.
        int alpha = value.length() == 9 ? Integer.parseInt(value.substring(7), 16) : 0xFF;
        return alpha << 24 | rgb;
    }

    /**
     * Takes over the parser's events at the first tag Html hands on, the document's root, and
     * reads span elements itself; every other event goes on to Html's own handler.
     */
    private static class SpanStyleReader implements Html.TagHandler, ContentHandler {

        private final ArrayDeque<OpenSpan> openSpans = new ArrayDeque<>();
        private ContentHandler html;
        private Editable output;

        private static class OpenSpan {
            final int start;
            final List<Object> spans;

            OpenSpan(int start, List<Object> spans) {
                this.start = start;
                this.spans = spans;
            }
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // Only the first call swaps the handlers. Afterwards the events no longer pass through
            // Html, so one reader serves one parse, and fromStoredString makes a new one each
            // time.
            if (html == null) {
                html = xmlReader.getContentHandler();
                // The Editable Html writes into. Span positions are taken from its length.
                this.output = output;
                xmlReader.setContentHandler(this);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (localName.equalsIgnoreCase("span")) {
                // The start is the length of the text so far. The stack closes nested spans
                // innermost first.
                openSpans.push(new OpenSpan(output.length(), parseCss(atts.getValue("", "style"))));
            } else {
                html.startElement(uri, localName, qName, atts);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equalsIgnoreCase("span")) {
                // The parser closes every element it opened, so a span end always has its start.
                OpenSpan open = openSpans.pop();
                // A span element around no text sets nothing. A zero-length
                // SPAN_EXCLUSIVE_EXCLUSIVE span would make setSpan throw.
                if (open.start != output.length()) {
                    for (Object span : open.spans) {
                        output.setSpan(span, open.start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            } else {
                html.endElement(uri, localName, qName);
            }
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            html.setDocumentLocator(locator);
        }

        @Override
        public void startDocument() throws SAXException {
            html.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {
            html.endDocument();
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            html.startPrefixMapping(prefix, uri);
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
            html.endPrefixMapping(prefix);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            html.characters(ch, start, length);
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            html.ignorableWhitespace(ch, start, length);
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            html.processingInstruction(target, data);
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
            html.skippedEntity(name);
        }
    }
}
