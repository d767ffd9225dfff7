package standin;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for the dedicated Minecraft server and the Fabric loader, and no more. It finds the
 * mod's main entrypoint through fabric.mod.json on the classpath, calls onInitialize(), fires
 * command registration and SERVER_STARTED, then reads console lines until "stop" or the end of
 * input, and fires SERVER_STOPPING. Console lines:
 * <pre>
 * join NAME [op]                       a player joins (op: level 4)
 * NAME: /command ...                   runs the command as that player
 * /command ...                         runs it as the console
 * party NAME                           prints that player's party (the party screen)
 * battle P1 P2 WINNER TURNS LOGFILE    a battle ends; P2 "wild" is not PvP; WINNER is P1, P2 or none;
 *                                      LOGFILE holds the showdown messages, one a line
 * stop
 * </pre>
 */
public class StandInServer {
    public final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public static void main(String[] args) throws Exception {
        StandInServer host = start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) host.handle(line.trim());
        }
        host.stop();
    }

    public static StandInServer start() throws Exception {
        StandInServer host = new StandInServer();
        loadMod().onInitialize();
        // The registry access and environment arguments are null here, where Fabric passes real
        // objects.
        CommandRegistrationCallback.EVENT.fire(callback -> callback.register(host.dispatcher, null, null));
        host.server.runAndWait(() -> ServerLifecycleEvents.SERVER_STARTED.fire(listener -> listener.onServerStarted(host.server)));
        System.out.println("Done. Console: join NAME [op] | NAME: /command | /command | party NAME | battle P1 P2 WINNER TURNS LOGFILE | stop");
        return host;
    }

    /** The Kotlin object named by the "main" entrypoint of fabric.mod.json (kotlin adapter: its INSTANCE). */
    private static ModInitializer loadMod() throws Exception {
        String className;
        try (var reader = new InputStreamReader(StandInServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            className = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints")
                    .getAsJsonArray("main").get(0).getAsJsonObject().get("value").getAsString();
        }
        // Only the first main entrypoint is loaded, and only through a static INSTANCE field;
        // Fabric Loader calls the main entrypoints of every mod and can construct plain classes.
        return (ModInitializer) Class.forName(className).getField("INSTANCE").get(null);
    }

    /** Runs one console line on the server thread and waits for it. */
    public void handle(String line) {
        server.runAndWait(() -> {
            try {
                run(line);
            } catch (Exception e) {
                System.out.println("Error: " + e.getMessage());
            }
        });
    }

    public void stop() throws InterruptedException {
        server.runAndWait(() -> ServerLifecycleEvents.SERVER_STOPPING.fire(listener -> listener.onServerStopping(server)));
        server.halt();
    }

    public class_3222 player(String name) {
        class_3222 player = server.method_3760().getPlayer(name);
        if (player == null) throw new IllegalArgumentException("No player " + name + " is online");
        return player;
    }

    private void run(String line) throws Exception {
        String[] words = line.split(" +");
        int colon = line.indexOf(": /");
        if (line.startsWith("/")) {
            command(new class_2168(server, null), line.substring(1));
        } else if (colon > 0) {
            command(new class_2168(server, player(line.substring(0, colon))), line.substring(colon + 3));
        } else if (words[0].equals("join") && words.length > 1) {
            join(words[1], words.length > 2 && words[2].equals("op"));
        } else if (words[0].equals("party") && words.length > 1) {
            party(words[1]);
        } else if (words[0].equals("battle") && words.length > 5) {
            battle(words[1], words[2], words[3], Integer.parseInt(words[4]), Path.of(words[5]));
        } else {
            System.out.println("Unknown console line: " + line);
        }
    }

    /**
     * A runtime exception thrown by a command is not caught here but reaches handle, which prints
     * it as Error on standard output; Minecraft reports it to the source as a failed command.
     */
    private void command(class_2168 source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            // Only the message is sent; Minecraft also shows the input up to the failing position.
            source.method_9213(class_2561.method_43470(e.getMessage()));
        }
    }

    private void join(String name, boolean op) {
        if (server.method_3760().getPlayer(name) != null) {
            System.out.println(name + " is already online");
            return;
        }
        class_3222 player = new class_3222(server, name, op ? 4 : 0);
        server.method_3760().method_14571().add(player);
        System.out.println(name + " joined the game" + (op ? " (op)" : ""));
        // The packet sender is null here; Fabric passes a PacketSender to JOIN listeners.
        ServerPlayConnectionEvents.JOIN.fire(listener -> listener.onPlayReady(new class_3244(player), null, server));
    }

    private void party(String name) {
        PlayerPartyStore party = Cobblemon.storage.getParty(player(name));
        boolean empty = true;
        for (int slot = 0; slot < party.size(); slot++) {
            Pokemon pokemon = party.get(slot);
            if (pokemon == null) continue;
            empty = false;
            System.out.printf("[party %s %d] %s form=%s level=%d gender=%s shiny=%s nickname=%s nature=%s ability=%s"
                            + " item=%s moves=%s evs=%s ivs=%s friendship=%d aspects=%s tradeable=%s persistent=%s uuid=%s%n",
                    name, slot + 1, pokemon.getSpecies().getName(), pokemon.getForm().name(), pokemon.getLevel(),
                    pokemon.getGender(), pokemon.getShiny(), pokemon.getNickname(), pokemon.getNature().name(),
                    pokemon.getAbility().template().name(), pokemon.heldItem(),
                    pokemon.getMoveSet().getMoves().stream()
                            .map(move -> move.getName() + " " + move.currentPp() + "pp").toList(),
                    pokemon.getEvs(), pokemon.getIvs(), pokemon.getFriendship(), pokemon.getForcedAspects(),
                    pokemon.isTradeable(), pokemon.getPersistentData(), pokemon.getUuid());
        }
        if (empty) System.out.println("[party " + name + "] empty");
    }

    private void battle(String name1, String name2, String winner, int turns, Path logFile) throws Exception {
        BattleActor actor1 = actor(player(name1));
        boolean wild = name2.equals("wild");
        BattleActor actor2 = wild ? new BattleActor(class_2561.method_43470("Wild Pokémon"), List.of()) : actor(player(name2));
        PokemonBattle battle = new PokemonBattle(
                new PokemonBattle.Format(new PokemonBattle.BattleType("singles")),
                new PokemonBattle.Side(List.of(actor1)), new PokemonBattle.Side(List.of(actor2)),
                !wild, turns, Files.readAllLines(logFile));
        List<BattleActor> winners = new ArrayList<>();
        List<BattleActor> losers = new ArrayList<>(List.of(actor1, actor2));
        if (winner.equals(name1)) winners.add(actor1);
        if (winner.equals(name2)) winners.add(actor2);
        losers.removeAll(winners);
        CobblemonEvents.BATTLE_VICTORY.emit(new BattleVictoryEvent(battle, winners, losers));
    }

    private static PlayerBattleActor actor(class_3222 player) {
        PlayerPartyStore party = Cobblemon.storage.getParty(player);
        List<BattlePokemon> team = new ArrayList<>();
        for (int slot = 0; slot < party.size(); slot++) {
            if (party.get(slot) != null) team.add(new BattlePokemon(party.get(slot)));
        }
        return new PlayerBattleActor(player, team);
    }
}
