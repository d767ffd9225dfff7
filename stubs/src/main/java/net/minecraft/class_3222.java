package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's ServerPlayerEntity: a name, an offline-mode UUID and an op level.
 * Every message it receives is printed as "[to NAME] text" and kept for tests.
 */
public class class_3222 {
    public final MinecraftServer field_13995;
    private final String name;
    private final UUID uuid;
    private final int permissionLevel;
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public class_3222(MinecraftServer server, String name, int permissionLevel) {
        this.field_13995 = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.permissionLevel = permissionLevel;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public UUID method_5667() {
        return uuid;
    }

    public boolean method_5687(int level) {
        return permissionLevel >= level;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        String line = MinecraftServer.render(message);
        messages.add(line);
        System.out.println("[to " + name + "] " + line);
    }

    public void method_43496(class_2561 message) {
        method_7353(message, false);
    }
}
