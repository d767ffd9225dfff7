package net.minecraft;

/** Stand-in for Minecraft's HoverEvent. */
public class class_2568 {
    public static final class class_5247 {
        /**
         * Minecraft has more than one action.
         */
        public static final class_5247 field_24342 = new class_5247();
    }

    public final class_5247 action;
    public final Object contents;

    public class_2568(class_5247 action, Object contents) {
        this.action = action;
        this.contents = contents;
    }
}
