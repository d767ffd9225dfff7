package net.minecraft;

/** Stand-in for Minecraft's text Style: colour, bold, underline, click and hover events. */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, false, false, null, null);

    public final String color;
    /**
     * Minecraft keeps bold and underlined as nullable Boolean, so an unset flag inherits the
     * parent's style; here unset is false.
     */
    public final boolean bold;
    public final boolean underlined;
    public final class_2558 clickEvent;
    public final class_2568 hoverEvent;

    private class_2583(String color, boolean bold, boolean underlined, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public class_2583 method_10977(class_124 formatting) {
        return withColorName(formatting.colorName);
    }

    /** Colour by name or "#rrggbb", as component JSON gives it. */
    public class_2583 withColorName(String color) {
        return new class_2583(color, bold, underlined, clickEvent, hoverEvent);
    }

    public class_2583 method_10982(boolean bold) {
        return new class_2583(color, bold, underlined, clickEvent, hoverEvent);
    }

    public class_2583 method_30938(boolean underlined) {
        return new class_2583(color, bold, underlined, clickEvent, hoverEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, underlined, clickEvent, hoverEvent);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, bold, underlined, clickEvent, hoverEvent);
    }
}
