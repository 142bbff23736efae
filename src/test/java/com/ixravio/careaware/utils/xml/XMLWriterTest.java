/*
 * XMLWriter.writeElement turns markup characters and apostrophes into entities and keeps newlines.
 * It escapes a tab only when the flag is true, and writes nothing for null text.
 */
package com.ixravio.careaware.utils.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XMLWriterTest {

    @Test
    void escapesTextAndWhitespaceOnlyWhenAsked() {
        StringBuilder sb = new StringBuilder();
        XMLWriter.writeElement("a", "x<y & 'z'\n", sb);
        XMLWriter.writeElement("b", "1\t2", true, sb);
        XMLWriter.writeElement("n", 42, sb);
        XMLWriter.writeElement("c", (String) null, sb);
        assertEquals("<a>x&lt;y &amp; &apos;z&apos;\n</a><b>1&#9;2</b><n>42</n>", sb.toString());
    }
}
