/*
 * Tests the singleton XML config parser by handing it an in-memory UTF-8 document and reading
 * values back through dot-separated element paths that start below the root element. The first
 * test checks typed reads of values that are present, with surrounding whitespace trimmed. The
 * second checks the fallback values given for absent paths and for text that does not parse as the
 * requested type.
 */
package com.bralevo.xmlParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;

public class JavaXMLParserTest {
    /** Loads the XML as the config, through the parser's own parse step. */
    public static JavaXMLParser load(String xml) throws Exception {
        JavaXMLParser parser = JavaXMLParser.getInstance();
        // The string is encoded to UTF-8 bytes because parse takes an InputStream rather than
        // text.
        parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return parser;
    }

    @Test
    public void readsValuesByDottedKey() throws Exception {
        JavaXMLParser parser = load("<config><a><on> true </on><off>false</off><n>42</n><s>hello world</s>"
                + "<list><item>x://</item><item> y:// </item></list></a></config>");
        assertTrue(parser.GetXMLInitialized());
        assertTrue(parser.GetXMLValueAsBool("a.on"));
        assertFalse(parser.GetXMLValueAsBool("a.off"));
        assertEquals(42, parser.GetXMLValueAsInt("a.n"));
        assertEquals("hello world", parser.GetXMLValueAsString("a.s"));
        ArrayList<JavaXMLNode> list = parser.GetXMLValueAsList("a.list");
        assertEquals(2, list.size());
        assertEquals("x://", list.get(0).m_sValue);
        assertEquals("y://", list.get(1).m_sValue);
    }

    @Test
    public void missingKeysGiveDefaults() throws Exception {
        JavaXMLParser parser = load("<config><a><s>text</s></a></config>");
        assertFalse(parser.GetXMLValueAsBool("a.missing"));
        assertEquals("", parser.GetXMLValueAsString("b.c.d"));
        assertEquals(0, parser.GetXMLValueAsInt("a.missing"));
        // "text" is not a number, so the int read falls back to 0, just as it does for a missing
        // key.
        assertEquals(0, parser.GetXMLValueAsInt("a.s"));
        assertTrue(parser.GetXMLValueAsList("a.missing").isEmpty());
        // Text that is not "true" reads as false.
        assertFalse(parser.GetXMLValueAsBool("a.s"));
    }
}
