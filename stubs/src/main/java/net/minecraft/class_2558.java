package net.minecraft;

/** Stand-in for Minecraft's ClickEvent. */
public class class_2558 {
    /**
     * Only one action exists; Minecraft has several.
     */
    public enum class_2559 { field_11749 }

    public final class_2559 action;
    public final String value;

    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }
}
