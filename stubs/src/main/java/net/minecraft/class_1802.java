package net.minecraft;

/** Stand-in for Minecraft's Items: only air. */
public class class_1802 {
    public static final class_1792 field_8162 = new class_1792("Air");
}
