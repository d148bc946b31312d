package com.misatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConfigParserTest {

    @Test
    public void readsKeysInOrder() {
        ConfigParser parser = new ConfigParser("{\"A\": 2, \"B\": -3, \"C\": \"x\"}");
        assertEquals(2, parser.getInt("A"));
        assertEquals(-3, parser.getInt("B"));
        assertEquals("C", parser.peekKey());
        parser.skipKey();
        assertEquals("x", parser.readString());
        // After the last value only "}" remains, which is not a quoted key, so peekKey gives null.
        assertNull(parser.peekKey());
    }

    @Test
    public void getIntOfAnotherKeyGives0AndReadsNothing() {
        ConfigParser parser = new ConfigParser("{\"A\": 2, \"B\": 3}");
        assertEquals(0, parser.getInt("B"));
        assertEquals(2, parser.getInt("A"));
        assertEquals(3, parser.getInt("B"));
    }

    @Test
    public void readStringDecodesEscapesAndNeedsItsClosingQuote() {
        assertEquals("a\"b\\c/d\n\u00e9", new ConfigParser("\"a\\\"b\\\\c\\/d\\n\\u00e9\"").readString());
        assertNull(new ConfigParser("\"open").readString());
        assertNull(new ConfigParser("42").readString());
    }
}
