package net.minecraft;

import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's ServerCommandSource: the console (level 4, "Server") or a player. */
public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;

    public class_2168(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
    }

    public class_3222 method_44023() {
        return player;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public String method_9214() {
        return player == null ? "Server" : player.method_5477().getString();
    }

    public boolean method_9259(int level) {
        return player == null || player.method_5687(level);
    }

    /**
     * broadcastToOps is ignored here; in Minecraft, true also relays the feedback to other online
     * operators.
     */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        send(feedback.get());
    }

    public void method_9213(class_2561 error) {
        send(class_2561.method_43470("").method_10852(error).method_27692(class_124.field_1061));
    }

    private void send(class_2561 text) {
        if (player != null) player.method_43496(text);
        else server.sendToConsole(text);
    }
}
