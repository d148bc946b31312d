package com.misatra.util;

// Reads a status text such as {"KEY": 2, "OTHER": "text"} in order, one key at a time.
public class ConfigParser {

    private final String text;
    private int pos;

    public ConfigParser(String text) {
        this.text = text;
    }

    // the next key, or null when there is none; reads nothing
    public String peekKey() {
        int start = pos;
        skip(" \t\r\n{,");
        String key = readString();
        pos = start;
        return key;
    }

    // reads the next key and its colon
    public void skipKey() {
        skip(" \t\r\n{,");
        readString();
        skip(" \t\r\n:");
    }

    // the next key's integer when that key is the one asked for, else 0, reading nothing
    public int getInt(String key) {
        if (!key.equals(peekKey()))
            return 0;
        skipKey();
        int start = pos;
        if (pos < text.length() && text.charAt(pos) == '-')
            pos++;
        while (pos < text.length() && Character.isDigit(text.charAt(pos)))
            pos++;
        try {
            return Integer.parseInt(text.substring(start, pos));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    // a quoted string with its escapes, or null when none stands here
    public String readString() {
        skip(" \t\r\n");
        if (pos >= text.length() || text.charAt(pos) != '"')
            return null;
        StringBuilder sb = new StringBuilder();
        int at = pos + 1;
        while (at < text.length()) {
            char c = text.charAt(at++);
            if (c == '"') {
                pos = at;
                return sb.toString();
            }
            if (c == '\\' && at < text.length()) {
                c = text.charAt(at++);
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 't': c = '\t'; break;
                    case 'r': c = '\r'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u':
                        if (at + 4 > text.length())
                            return null;
                        c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                        at += 4;
                        break;
                }
            }
            sb.append(c);
        }
        return null; // no closing quote
    }

    private void skip(String chars) {
        while (pos < text.length() && chars.indexOf(text.charAt(pos)) >= 0)
            pos++;
    }
}
