package net.minecraft;

/** Stand-in for Minecraft's DynamicRegistryManager: only the empty manager. */
public interface class_5455 extends class_7225.class_7874 {
    class_5455 field_40585 = new class_5455() {};
}
