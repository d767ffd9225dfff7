package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;

/** Stand-in for Minecraft's CommandManager: builders for command nodes. */
public class class_2170 {
    /**
     * Minecraft returns a LiteralArgumentBuilder here.
     */
    public static ArgumentBuilder<class_2168> method_9247(String literal) {
        return ArgumentBuilder.literal(literal);
    }

    public static ArgumentBuilder<class_2168> method_9244(String name, ArgumentType<?> type) {
        return ArgumentBuilder.argument(name, type);
    }
}
