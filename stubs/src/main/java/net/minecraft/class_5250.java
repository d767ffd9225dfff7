package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's MutableText: a literal, its style and its siblings. */
public class class_5250 implements class_2561 {
    private final String literal;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String literal) {
        this.literal = literal;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        return method_10862(style.method_10977(formatting));
    }

    public class_2583 getStyle() {
        return style;
    }

    public List<class_2561> getSiblings() {
        return siblings;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(literal);
        for (class_2561 sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    /**
     * Minecraft's toString gives a debug form with content, style and siblings, not the plain
     * string.
     */
    @Override
    public String toString() {
        return getString();
    }
}
