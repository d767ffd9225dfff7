package net.minecraft.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executor;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_3324;
import net.minecraft.class_5250;

/**
 * Stand-in for Minecraft's dedicated server: one server thread that runs tasks in order, the
 * online players, and a console that prints what is sent to it.
 */
public class MinecraftServer implements Executor {
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final class_3324 playerManager = new class_3324();
    /** Everything printed to the console, kept for tests. */
    public final List<String> consoleMessages = new CopyOnWriteArrayList<>();

    @Override
    public void execute(Runnable task) {
        serverThread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /** Runs the task on the server thread and waits for it. */
    public void runAndWait(Runnable task) {
        try {
            serverThread.submit(task).get();
        } catch (Exception e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Lets queued tasks finish, then ends the server thread. */
    public void halt() throws InterruptedException {
        serverThread.shutdown();
        serverThread.awaitTermination(60, TimeUnit.SECONDS);
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public void sendToConsole(class_2561 text) {
        String line = render(text);
        consoleMessages.add(line);
        System.out.println("[console] " + line);
    }

    /** A chat line as printed here: its text, then each click URL in angle brackets. */
    public static String render(class_2561 text) {
        StringBuilder urls = new StringBuilder();
        collectUrls(text, urls);
        return text.getString() + urls;
    }

    private static void collectUrls(class_2561 text, StringBuilder urls) {
        if (!(text instanceof class_5250 mutable)) return;
        class_2558 click = mutable.getStyle().clickEvent;
        if (click != null) urls.append(" <").append(click.value).append('>');
        for (class_2561 sibling : mutable.getSiblings()) collectUrls(sibling, urls);
    }
}
