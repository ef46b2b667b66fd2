/*
 * Rewrites every address in an HTML document, its inline styles and its style sheets so the
 * browser fetches it through the proxy, and inserts the proxy's script element into the page.
 * html() builds a Page that scans the source once from left to right, copying text to a buffer,
 * parsing each start tag into Attribute records and replacing only the attributes whose value
 * changes. All address decisions go through url(), which resolves a reference against the current
 * base with ProxyUrls.resolve and passes it to the caller's map function. Page keeps three pieces
 * of mutable state: the base, which the first base element may replace; whether the script has
 * been written; and the fallback insertion point.
 */
package de.dn.synapse.web;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites the addresses in HTML documents, inline styles and stylesheets so they point
 * through the proxy, and injects the proxy's script into documents.
 */
final class HtmlRewriter {

    /** HTML attributes whose value is a single URL. */
    private static final Set<String> ADDRESS = Set.of(
            "href", "src", "action", "poster", "formaction", "background",
            "manifest", "xlink:href");

    /** HTML attributes whose value is a {@code srcset}-style list of URLs. */
    private static final Set<String> ADDRESS_LIST = Set.of("srcset", "imagesrcset");

    /**
     * HTML elements whose content is raw text ({@code style} is the CSS case).
     */
    private static final Set<String> RAW_TEXT = Set.of(
            "script", "style", "textarea", "title", "xmp", "iframe", "noembed", "noframes");

    /**
     * Base target values that get replaced by "_self". They are compared after trimming and
     * lowercasing.
     */
    private static final Set<String> FRAME_DESTINATIONS = Set.of("_blank", "_top", "_parent");

    /**
     * Group 1 holds a double-quoted value, group 2 a single-quoted one, and group 3 an unquoted
     * one with no quotes, parentheses or whitespace. Quoted values cannot span a newline.
     */
    private static final Pattern CSS_URL = Pattern.compile(
            "(?i)url\\(\\s*+(?:\"([^\"\\n]*+)\"|'([^'\\n]*+)'|([^'\"()\\s]++))\\s*+\\)");
    private static final Pattern CSS_IMPORT = Pattern.compile(
            "(?i)(@import\\s++)(?:\"([^\"\\n]++)\"|'([^'\\n]++)')");

    /** Leading RFC 3986 scheme: "data:", "mailto:", "tel:", ... */
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");

    /** HTML character references as they occur in attribute values. */
    private static final Pattern ENTITY = Pattern.compile(
            "&(amp|lt|gt|quot|apos|#\\d{1,7}|#[xX][0-9a-fA-F]{1,6});");

    /**
     * start and end cover the whole attribute, from the name through the closing quote. valueStart
     * and valueEnd bound the value without its quotes, and are -1 for an attribute written without
     * "=".
     */
    private record Attribute(String name, int start, int end, int valueStart, int valueEnd) {
        boolean hasValue() {
            return valueStart >= 0;
        }
    }

    private HtmlRewriter() {
    }

    /**
     * Rewrites a complete HTML document.
     *
     * @param base    URL used to resolve relative references
     * @param hostMode {@code true} when the document is served on a mapped {@code .localhost}
     *                 host
     * @param map     maps a resolved absolute upstream URL to the URL the client must use
     * @param script  body of the script element injected into the page, or {@code null}
     */
    static String html(String html, URI base, boolean hostMode,
                       Function<URI, String> map, String script) {
        // A new Page is built for each call because its base, injection flag and fallback position
        // change while one document is rewritten.
        return new Page(html, base, hostMode, map, script).rewrite();
    }

    /** Rewrites {@code url(...)} and {@code @import} references in a stylesheet. */
    static String css(String css, URI base, boolean hostMode, Function<URI, String> map) {
        // First pass. Each url(...) keeps its original quote style, and an unmapped match is
        // copied verbatim, so spacing such as "url( a.png )" survives. A mapped value is written
        // without that inner spacing.
        String result = replace(CSS_URL, css, matcher -> {
            String quote = matcher.group(1) != null ? "\"" : matcher.group(2) != null ? "'" : "";
            String value = matcher.group(1) != null ? matcher.group(1)
                    : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            String mapped = url(value, base, hostMode, map);
            return mapped.equals(value) ? matcher.group() : "url(" + quote + mapped + quote + ")";
        });
        // Second pass, over the output of the first. Rebuilding the match from group 1, the quote
        // and an unchanged value reproduces the original text, so no equality check is needed.
        return replace(CSS_IMPORT, result, matcher -> {
            String quote = matcher.group(2) != null ? "\"" : "'";
            String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            return matcher.group(1) + quote + url(value, base, hostMode, map) + quote;
        });
    }

    /**
     * Maps one reference, unless it needs no mapping: some other scheme, a plain relative
     * path, a template token or an in-page anchor.
     */
    static String url(String raw, URI base, boolean hostMode, Function<URI, String> map) {
        // Tabs and line breaks are removed anywhere in the value and outer whitespace is trimmed.
        // The cleaned value is used only for the decisions and for resolving; every early return
        // hands back raw unchanged.
        String value = raw.trim().replace("\t", "").replace("\n", "").replace("\r", "");
        if (value.isEmpty() || value.startsWith("#")
                || value.startsWith("{") || value.startsWith("$")) {
            return raw;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        // http and https always go on to mapping. Any other leading scheme, such as "data:" or
        // "mailto:", is returned as it is.
        boolean web = lower.startsWith("http:") || lower.startsWith("https:");
        if (!web && SCHEME.matcher(value).find()) {
            return raw;
        }
        // Leading backslashes count as slashes, as they do in browsers.
        int slashes = 0;
        // For example, "\\cdn.example/x" has two leading separators, becomes "//cdn.example/x" and
        // then counts as absolute, meaning scheme-relative.
        while (slashes < value.length()
                && (value.charAt(slashes) == '/' || value.charAt(slashes) == '\\')) {
            slashes++;
        }
        if (slashes > 0) {
            value = "/".repeat(slashes) + value.substring(slashes);
        }
        boolean absolute = web || slashes >= 2;
        boolean rootRelative = slashes == 1;
        boolean climbs = value.startsWith("../") || value.equals("..");
        // In host mode only absolute references are mapped, because relative ones already resolve
        // against the mapped host. In path mode, root-relative ("/x") and climbing ("../x")
        // references are mapped as well, since the browser would resolve them outside the
        // /b/<token>/ prefix. Plain relative paths such as "img/a.png" stay as they are.
        if (!absolute && (hostMode || (!rootRelative && !climbs))) {
            return raw;
        }
        try {
            // ProxyUrls.resolve also percent-encodes the reference and drops leading "/.."
            // segments. It throws IllegalArgumentException for input it cannot parse.
            URI resolved = ProxyUrls.resolve(base, value);
            String scheme = resolved.getScheme();
            // A reference already pointing at a mapped .localhost host is left alone, so rewriting
            // it a second time does not change it again.
            if (resolved.getHost() == null || scheme == null
                    || ProxyUrls.isMappedHost(resolved.getHost())
                    || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                return raw; // mapped or browser-local addresses pass through rewriting untouched
            }
            return map.apply(resolved);
        } catch (IllegalArgumentException bad) {
            return raw; // leave unparsable references untouched rather than failing the page
        }
    }

    /** Rewrites every candidate address in a {@code srcset}-style list. */
    static String srcset(String value, URI base, boolean hostMode, Function<URI, String> map) {
        // Public entry point that discards the change flag and always returns the normalised list.
        return srcset(value, base, hostMode, map, new boolean[1]);
    }

    /**
     * Each candidate runs from the first non-separator character to the next whitespace; its
     * descriptor runs from there to the next comma. Output is rebuilt with ", " between candidates
     * and a single space before each descriptor. For example, "a.png 1x,/b.png 2x" in path mode
     * becomes "a.png 1x, <mapped /b.png> 2x". changed[0] reports whether any address was mapped,
     * which lets tag() keep the original text when only the spacing would differ.
     */
    private static String srcset(String value, URI base, boolean hostMode,
                                 Function<URI, String> map, boolean[] changed) {
        StringBuilder list = new StringBuilder();
        int length = value.length();
        int position = 0;
        while (position < length) {
            while (position < length && (Character.isWhitespace(value.charAt(position))
                    || value.charAt(position) == ',')) {
                position++;
            }
            int start = position;
            while (position < length && !Character.isWhitespace(value.charAt(position))) {
                position++;
            }
            // Only separators were left, so the list is finished.
            if (start == position) {
                break;
            }
            String address = value.substring(start, position);
            String descriptor = "";
            // For "a.png, b.png" the first candidate is read as "a.png,"; its trailing commas are
            // stripped and it gets no descriptor.
            if (address.endsWith(",")) {
                // A candidate ending in a comma has no descriptor.
                address = address.replaceFirst(",+$", "");
            } else {
                int comma = value.indexOf(',', position);
                int end = comma < 0 ? length : comma;
                descriptor = value.substring(position, end).trim();
                position = end;
            }
            if (address.isEmpty()) {
                continue;
            }
            if (list.length() > 0) {
                list.append(", ");
            }
            String mapped = url(address, base, hostMode, map);
            // The flag is OR-ed, so it stays true once any candidate in the list has been mapped.
            changed[0] |= !mapped.equals(address);
            list.append(mapped).append(descriptor.isEmpty() ? "" : " " + descriptor);
        }
        return list.toString();
    }

    /**
     * Group 1 is the delay, the separator and an optional "url=". Group 2 is an optional opening
     * quote, which the backreference requires to close the value. Group 3 is the URL, matched
     * lazily before any trailing whitespace. DOTALL lets a value span lines.
     */
    private static final Pattern REFRESH = Pattern.compile(
            "(?is)^(\\s*[\\d.]*\\s*[;,]?\\s*(?:url\\s*=\\s*)?)(['\"]?)(.*?)\\2\\s*$");

    /**
     * Rewrites the URL inside a {@code refresh} value;
     * anything else in the value is left untouched.
     */
    static String refresh(String value, URI base, boolean hostMode, Function<URI, String> map) {
        Matcher matcher = REFRESH.matcher(value);
        // A delay on its own, such as "5", leaves group 3 blank and is returned unchanged.
        if (!matcher.matches() || matcher.group(3).isBlank()) {
            return value;
        }
        String mapped = url(matcher.group(3), base, hostMode, map);
        // The mapped result is group 1 plus the new URL, so any quotes are dropped. For example,
        // "0; url='/next'" becomes "0; url=" followed by the mapped address.
        return mapped.equals(matcher.group(3)) ? value : matcher.group(1) + mapped;
    }

    /**
     * Returns the same String instance when nothing matches. quoteReplacement keeps "$" and "\" in
     * replacement text from being read as group references.
     */
    private static String replace(Pattern pattern, String text,
                                  Function<Matcher, String> replacement) {
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length() + 1024);
        do {
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement.apply(matcher)));
        } while (matcher.find());
        matcher.appendTail(out);
        return out.toString();
    }

    /** Decodes HTML character references in an attribute value. */
    static String decode(String value) {
        // Without "&" there are no references, so the regex is skipped.
        if (value.indexOf('&') < 0) {
            return value;
        }
        // Only the five named references and numeric ones ending in ";" are decoded. Others, such
        // as "&nbsp;", stay literal.
        return replace(ENTITY, value, matcher -> switch (matcher.group(1)) {
            case "amp" -> "&";
            case "lt" -> "<";
            case "gt" -> ">";
            case "quot" -> "\"";
            case "apos" -> "'";
            default -> {
                try {
                    int code = matcher.group(1).charAt(1) == 'x' || matcher.group(1).charAt(1) == 'X'
                            ? Integer.parseInt(matcher.group(1).substring(2), 16)
                            : Integer.parseInt(matcher.group(1).substring(1));
                    // Code point 0 and values above 0x10FFFF keep their reference text; "&#x41;"
                    // decodes to "A".
                    yield Character.isValidCodePoint(code) && code != 0
                            ? new String(Character.toChars(code)) : matcher.group();
                } catch (NumberFormatException malformed) {
                    yield matcher.group(); // leave malformed references untouched
                }
            }
        });
    }

    /** Escapes a value for use inside a double-quoted attribute. */
    static String encode(String value) {
        // "&" is escaped first so the entities added afterwards are not escaped twice. Single
        // quotes are left alone because rewritten values are always written inside double quotes.
        return value.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Single-pass rewriting of one document. */
    private static final class Page {

        private final String html;
        private final int length;
        private final boolean hostMode;
        private final Function<URI, String> map;
        private final String script;

        /**
         * Receives the whole document in source order, either copied verbatim or rewritten.
         */
        private final StringBuilder out;
        /**
         * Starts as the request base and may be replaced once by rebase(); later references
         * resolve against the new value.
         */
        private URI base;
        /**
         * Set by the first base href even when it cannot be parsed, so later base elements never
         * change the base.
         */
        private boolean baseSeen;
        /** Whether the script has been written, or there is none to write. */
        private boolean injected;
        /**
         * Output position where the script is inserted if no element triggered its injection.
         */
        private int fallback;

        Page(String html, URI base, boolean hostMode, Function<URI, String> map, String script) {
            this.html = html;
            this.length = html.length();
            this.base = base;
            this.hostMode = hostMode;
            this.map = map;
            this.script = script;
            // With no script, injected starts true, which turns off every injection branch and the
            // final fallback insert.
            this.injected = script == null;
            this.out = new StringBuilder(html.length() + (script == null ? 0 : script.length()) + 4096);
        }

        /**
         * Each iteration copies the text before the next "<" verbatim, then handles one construct
         * and moves position past it. The script is inserted at the end only if no element
         * triggered it.
         */
        String rewrite() {
            int position = 0;
            while (position < length) {
                int open = html.indexOf('<', position);
                // A missing "<", or one at the very end, stops the loop; the rest is appended
                // below.
                if (open < 0 || open + 1 >= length) {
                    break;
                }
                out.append(html, position, open);
                char next = html.charAt(open + 1);
                // Comments are copied whole, and an unterminated comment copies the rest of the
                // document. Comments do not move the fallback point.
                if (html.startsWith("<!--", open)) {
                    int end = html.indexOf("-->", open + 4);
                    position = end < 0 ? length : end + 3;
                    out.append(html, open, position);
                } else if (next == '!' || next == '?') {
                    // Declarations and processing instructions are copied as they are.
                    int end = html.indexOf('>', open);
                    position = end < 0 ? length : end + 1;
                    out.append(html, open, position);
                    // Puts the fallback script after declarations such as a doctype.
                    fallback = out.length();
                } else if (next == '/' && open + 2 < length
                        && Character.isLetter(html.charAt(open + 2))) {
                    int end = html.indexOf('>', open);
                    position = end < 0 ? length : end + 1;
                    out.append(html, open, position);
                } else if (Character.isLetter(next)) {
                    position = element(open);
                } else {
                    // A "<" that starts no markup, as in "a < b", is copied on its own and
                    // scanning resumes after it.
                    out.append('<');
                    position = open + 1;
                }
            }
            if (position < length) {
                out.append(html, position, length);
            }
            if (!injected) {
                // No element qualified for the script; insert it at the fallback position
                // instead of dropping it.
                out.insert(fallback, scriptTag());
            }
            return out.toString();
        }

        private String scriptTag() {
            // The script body is inserted exactly as given, with no escaping.
            return "<script data-synapse-proxy>" + script + "</script>";
        }

        /**
         * Parses one start tag beginning at open, writes it, and returns the source position where
         * scanning continues. For a raw-text element this is the start of its end tag.
         */
        private int element(int open) {
            int position = open + 1;
            while (position < length && !isSpace(html.charAt(position))
                    && html.charAt(position) != '/' && html.charAt(position) != '>') {
                position++;
            }
            String name = html.substring(open + 1, position).toLowerCase(Locale.ROOT);

            List<Attribute> attributes = new ArrayList<>();
            int end = -1;
            while (position < length) {
                char c = html.charAt(position);
                // Treating "/" like whitespace lets self-closing tags such as "<img/>" parse.
                if (isSpace(c) || c == '/') {
                    position++;
                    continue;
                }
                if (c == '>') {
                    end = position + 1;
                    break;
                }
                int start = position;
                // The first character always becomes part of the name, even if it is "=", so the
                // loop always makes progress.
                position++;
                while (position < length && !isSpace(html.charAt(position))
                        && "/>=".indexOf(html.charAt(position)) < 0) {
                    position++;
                }
                String attribute = html.substring(start, position).toLowerCase(Locale.ROOT);
                int after = position;
                while (after < length && isSpace(html.charAt(after))) {
                    after++;
                }
                // An attribute with no "=" is recorded without a value and is never rewritten.
                if (after >= length || html.charAt(after) != '=') {
                    attributes.add(new Attribute(attribute, start, position, -1, -1));
                    continue;
                }
                after++;
                while (after < length && isSpace(html.charAt(after))) {
                    after++;
                }
                if (after >= length) {
                    position = length;
                    break;
                }
                char quote = html.charAt(after);
                if (quote == '"' || quote == '\'') {
                    int close = html.indexOf(quote, after + 1);
                    if (close < 0) {
                        // An unbalanced quote leaves everything from the tag onwards untouched.
                        position = length;
                        break;
                    }
                    attributes.add(new Attribute(attribute, start, close + 1, after + 1, close));
                    position = close + 1;
                } else {
                    int close = after;
                    while (close < length && !isSpace(html.charAt(close))
                            && html.charAt(close) != '>') {
                        close++;
                    }
                    attributes.add(new Attribute(attribute, start, close, after, close));
                    position = close;
                }
            }

            // The tag never reached ">", either because input ran out or a quote was unbalanced,
            // so the rest of the document is copied unchanged.
            if (end < 0) {
                out.append(html, open, length);
                return length;
            }
            boolean head = name.equals("head");
            // For "<html><body>" the script goes before <body>. For "<html><head>" it is skipped
            // here and written just after the head tag below.
            if (!injected && !head && !name.equals("html")) {
                // The script goes before the first element other than html and head.
                out.append(scriptTag());
                injected = true;
            }
            // A dropped meta element is omitted entirely and none of its attributes are rewritten.
            if (!name.equals("meta") || !dropped(attributes)) {
                tag(name, open, end, attributes);
            }
            if (!injected && head) {
                out.append(scriptTag());
                injected = true;
            }
            if (!injected) {
                // Only the html start tag can get here while injected is still false, so
                // "<html></html>" gets the script right after "<html>".
                fallback = out.length();
            }
            // The content of a raw-text element is copied without parsing tags, so a "<" inside a
            // script is not taken for markup. Only style content is rewritten, as CSS.
            if (!RAW_TEXT.contains(name)) {
                return end;
            }
            int close = endTag(name, end);
            String content = html.substring(end, close);
            out.append(name.equals("style") ? css(content, base, hostMode, map) : content);
            // The end tag itself is handled afterwards by the end-tag branch of rewrite().
            return close;
        }

        /**
         * Whether a {@code meta} element is to be dropped: a {@code Content-Security-Policy}
         * one, or outside host mode a {@code referrer} one.
         */
        private boolean dropped(List<Attribute> attributes) {
            for (Attribute attribute : attributes) {
                if (!attribute.hasValue()) {
                    continue;
                }
                // The value is trimmed but not decoded. A prefix test, so
                // "Content-Security-Policy-Report-Only" is dropped too.
                String value = html.substring(attribute.valueStart(), attribute.valueEnd()).trim();
                if (attribute.name().equals("http-equiv") && value
                        .toLowerCase(Locale.ROOT).startsWith("content-security-policy")) {
                    return true;
                }
                // In host mode referrer meta elements are kept.
                if (!hostMode && attribute.name().equals("name")
                        && value.equalsIgnoreCase("referrer")) {
                    return true;
                }
            }
            return false;
        }

        private void tag(String name, int open, int end, List<Attribute> attributes) {
            // Detected before the loop because http-equiv may come after content.
            boolean refresh = name.equals("meta") && attributes.stream().anyMatch(meta -> meta.hasValue()
                    && meta.name().equals("http-equiv")
                    && html.substring(meta.valueStart(), meta.valueEnd()).trim().equalsIgnoreCase("refresh"));
            // copied marks how far the original tag text has been written. Unchanged attributes
            // keep their exact original spelling and quoting.
            int copied = open;
            for (Attribute attribute : attributes) {
                String key = attribute.name();
                String replacement = null;
                boolean remove = false;
                if (key.equals("integrity") || key.equals("ping")) {
                    // Integrity and ping attributes are removed.
                    remove = true;
                } else if (attribute.hasValue()) {
                    // The value is decoded before mapping, so "a?x=1&amp;y=2" is mapped as the
                    // real URL, and encode() restores the escaping when the value is written out.
                    String value = decode(html.substring(attribute.valueStart(), attribute.valueEnd()));
                    String changed = value;
                    if (ADDRESS.contains(key) || (key.equals("data") && name.equals("object"))) {
                        changed = url(value, base, hostMode, map);
                        // The base element's own href is mapped against the previous base, and
                        // only then adopted as the new base.
                        if (name.equals("base") && key.equals("href") && !baseSeen) {
                            rebase(value);
                        }
                    } else if (ADDRESS_LIST.contains(key)) {
                        boolean[] any = new boolean[1];
                        String list = srcset(value, base, hostMode, map, any);
                        // The original value is kept unless some candidate was actually mapped, so
                        // changes in spacing alone never rewrite the attribute.
                        changed = any[0] ? list : value;
                    } else if (key.equals("style")) {
                        changed = css(value, base, hostMode, map);
                    } else if (key.equals("content") && refresh) {
                        changed = refresh(value, base, hostMode, map);
                    } else if (key.equals("target") && name.equals("base")
                            && FRAME_DESTINATIONS.contains(value.trim().toLowerCase(Locale.ROOT))) {
                        // A base target naming another browsing context is kept in the current one.
                        changed = "_self";
                    }
                    if (!changed.equals(value)) {
                        // A rewritten attribute is always written with the lowercased name and a
                        // double-quoted value.
                        replacement = key + "=\"" + encode(changed) + "\"";
                    }
                }
                if (remove || replacement != null) {
                    // The text before a removed attribute, including its leading whitespace, is
                    // still copied.
                    out.append(html, copied, attribute.start());
                    if (replacement != null) {
                        out.append(replacement);
                    }
                    copied = attribute.end();
                }
            }
            // Copies the rest of the tag, including ">".
            out.append(html, copied, end);
        }

        /**
         * Adopts the first {@code base} element's href as the base later references are
         * resolved against.
         */
        private void rebase(String href) {
            // Set before parsing, so a first base that fails to parse still blocks later ones.
            baseSeen = true;
            try {
                URI next = ProxyUrls.resolve(base, href.trim());
                if (next.getHost() == null) {
                    return;
                }
                base = next.getRawPath() == null || next.getRawPath().isEmpty()
                        ? next.resolve("/") : next;
            } catch (IllegalArgumentException ignored) {
                // An href that cannot be parsed cannot be a base either.
            }
        }

        /**
         * Matches "</name" case-insensitively when followed by whitespace, ">", "/" or end of
         * input. So "</SCRIPT >" ends a script but "</scripts" does not. Returns length when there
         * is no end tag, which copies the rest as content.
         */
        private int endTag(String name, int from) {
            int position = from;
            while (true) {
                int open = html.indexOf("</", position);
                if (open < 0) {
                    return length;
                }
                int after = open + 2 + name.length();
                if (html.regionMatches(true, open + 2, name, 0, name.length())
                        && (after >= length || isSpace(html.charAt(after))
                        || html.charAt(after) == '>' || html.charAt(after) == '/')) {
                    return open;
                }
                position = open + 2;
            }
        }

        private static boolean isSpace(char c) {
            // Only the five HTML whitespace characters count here, unlike Character.isWhitespace.
            return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
        }
    }

}
