package me.lucko.fabric.api.permissions.v0;

import java.util.function.Predicate;
import net.minecraft.class_2168;

/** Stand-in for fabric-permissions-api: with no permission plugin, the source's level decides. */
public final class Permissions {
    private Permissions() {}

    public static Predicate<class_2168> require(String permission, int defaultRequiredLevel) {
        return source -> source.method_9259(defaultRequiredLevel);
    }
}
