package net.minecraft;

/** Stand-in for Minecraft's RegistryWrapper; the mod only hands a lookup on to text parsing. */
public interface class_7225 {
    interface class_7874 {}
}
