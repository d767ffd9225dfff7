package net.minecraft;

/** Stand-in for Minecraft's chat colours (Formatting): only the colours the mod uses. */
public enum class_124 {
    field_1065("gold"), field_1054("yellow"), field_1068("white"), field_1075("aqua"),
    field_1060("green"), field_1061("red"), field_1080("gray");

    public final String colorName;

    class_124(String colorName) {
        this.colorName = colorName;
    }
}
