// Stand-in for the maker's com.ixravio.edc.core.util library: XML text escaping.
package com.ixravio.edc.core.util;

/**
 * Escapes text for XML content.
 */
public final class XmlEscape {
    private XmlEscape() {
    }

    /**
     * Escapes &amp;, &lt;, &gt;, quotes and apostrophes; with escapeWhiteSpace also tab, line feed and
     * carriage return as character references. Null gives null.
     */
    public static String escape(String text, boolean escapeWhiteSpace) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                case '\t': case '\n': case '\r':
                    if (escapeWhiteSpace) {
                        sb.append("&#").append((int) c).append(';');
                    } else {
                        sb.append(c);
                    }
                    break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
