package net.minecraft;

/** Stand-in for Minecraft's Language. The server side holds no translations here. */
public class class_2477 {
    private static final class_2477 INSTANCE = new class_2477();

    public static class_2477 method_10517() {
        return INSTANCE;
    }

    public boolean method_4678(String key) {
        return false;
    }

    public String method_48307(String key) {
        return key;
    }
}
