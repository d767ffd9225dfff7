package com.mojang.brigadier;

/** Stand-in for Brigadier's StringReader: a command line and a cursor. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public void skipWhitespace() {
        while (canRead() && string.charAt(cursor) == ' ') cursor++;
    }

    public String readUnquotedString() {
        // Stops only at a space; Brigadier stops at any character not allowed unquoted.
        int start = cursor;
        while (canRead() && string.charAt(cursor) != ' ') cursor++;
        return string.substring(start, cursor);
    }
}
