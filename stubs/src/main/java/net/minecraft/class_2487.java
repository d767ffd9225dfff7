package net.minecraft;

import java.util.TreeMap;

/** Stand-in for Minecraft's NbtCompound: named values. */
public class class_2487 extends TreeMap<String, Object> {
    public void method_10556(String key, boolean value) {
        put(key, value);
    }
}
