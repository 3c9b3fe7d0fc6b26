// Stand-in for Minecraft's dedicated server (Minecraft is not served by any registry). It loads the
// mods named by fabric.mod.json files on the class path, as Fabric Loader does, fires the Fabric
// events, ticks 20 times a second on its own thread, and runs console lines on that thread.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.Stats;

public class MinecraftServer {
    static {
        // Mod logs and console output share standard output.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.log.org.mongodb.driver", "warn");
    }

    private final Path directory;
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = new Thread(this::run, "Server thread");
    private volatile boolean running = true;

    public MinecraftServer(Path directory) {
        this.directory = directory.toAbsolutePath();
        FabricLoader.getInstance().setGameDir(this.directory);
    }

    /** Loads the mods, then starts the server thread. */
    public void start() throws Exception {
        // Only main entrypoints given as plain class names are run, unlike Fabric Loader, which on
        // a dedicated server also runs the server entrypoints.
        Enumeration<URL> files = MinecraftServer.class.getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (var reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("main")) continue;
                for (JsonElement main : entrypoints.getAsJsonArray("main")) {
                    ((ModInitializer) Class.forName(main.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        }
        thread.start();
    }

    private void run() {
        // The registry access argument is null here, unlike the real server, which passes a
        // CommandBuildContext to each listener.
        CommandRegistrationCallback.EVENT.listeners()
                .forEach(l -> l.register(dispatcher, null, Commands.CommandSelection.DEDICATED));
        // SERVER_STARTED is never fired in this stub, unlike Fabric API, which fires it once the
        // server has finished starting.
        fire(ServerLifecycleEvents.SERVER_STARTING);
        System.out.println("Done! Type join/leave/op/stat/as <name> ..., a command, or stop.");
        long nextTick = System.nanoTime();
        while (running) {
            // Only START_SERVER_TICK fires each tick, unlike Fabric API, which also fires
            // END_SERVER_TICK at the end of every tick, so its listeners never run here.
            fire(ServerTickEvents.START_SERVER_TICK);
            Runnable task;
            while ((task = tasks.poll()) != null) runSafely(task);
            nextTick += 50_000_000L;
            LockSupport.parkNanos(nextTick - System.nanoTime());
        }
        System.out.println("Stopping the server");
        // No worlds or player data are saved between these two events, unlike the real server.
        fire(ServerLifecycleEvents.SERVER_STOPPING);
        fire(ServerLifecycleEvents.SERVER_STOPPED);
    }

    private void fire(Event<Consumer<MinecraftServer>> event) {
        event.listeners().forEach(l -> runSafely(() -> l.accept(this)));
    }

    private static void runSafely(Runnable task) {
        try {
            task.run();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /** Runs at once on the server thread, else queues for it. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public PlayerList getPlayerList() { return playerList; }
    public Path getServerDirectory() { return directory; }

    private void halt() { running = false; }

    public void join() throws InterruptedException { thread.join(); }

    /** One console line, run on the server thread. */
    public void console(String line) {
        execute(() -> handle(line));
    }

    private void handle(String line) {
        String[] w = line.split(" ", 3);
        String name = w.length > 1 ? w[1].trim() : "";
        ServerPlayer player = playerList.getPlayerByName(name);
        switch (w[0]) {
            case "join" -> {
                if (name.isEmpty()) {
                    System.out.println("Usage: join <name>");
                    return;
                }
                UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                if (player == null) playerList.getPlayers().add(new ServerPlayer(new GameProfile(uuid, name)));
                System.out.println(name + " joined the game");
            }
            case "leave", "op", "stat", "as" -> {
                if (player == null) {
                    System.out.println("No player was found");
                } else if (w[0].equals("leave")) {
                    playerList.getPlayers().remove(player);
                    System.out.println(name + " left the game");
                } else if (w[0].equals("op")) {
                    player.setPermissionLevel(4);
                    System.out.println("Made " + name + " a server operator");
                } else if (w[0].equals("stat")) {
                    setStat(player, w.length > 2 ? w[2] : "");
                } else {
                    runCommand(new CommandSourceStack(this, player), w.length > 2 ? w[2] : "");
                }
            }
            case "stop" -> halt();
            default -> runCommand(new CommandSourceStack(this, null), line);
        }
    }

    private static void setStat(ServerPlayer player, String args) {
        String[] a = args.trim().split(" ");
        Identifier id = Identifier.tryParse(a[0]);
        try {
            int value = Integer.parseInt(a[a.length - 1]);
            if (Stats.PLAY_TIME.equals(id)) {
                player.getStats().setValue(Stats.CUSTOM.get(Stats.PLAY_TIME), value);
            } else if (id != null && BuiltInRegistries.BLOCK.containsKey(id)) {
                player.getStats().setValue(Stats.BLOCK_MINED.get(BuiltInRegistries.BLOCK.getValue(id)), value);
            } else {
                System.out.println("Unknown stat: " + a[0]);
                return;
            }
            System.out.println("Set " + id + " of " + player.getGameProfile().name() + " to " + value);
        } catch (NumberFormatException e) {
            System.out.println("Usage: stat <name> <block id | minecraft:play_time> <value>");
        }
    }

    /** Runs a command, or lists completions when the line ends in a Tab. */
    private void runCommand(CommandSourceStack source, String command) {
        if (command.startsWith("/")) command = command.substring(1);
        try {
            if (command.endsWith("\t")) {
                List<String> suggestions = dispatcher.getCompletionSuggestions(command.substring(0, command.length() - 1), source);
                source.sendSuccess(() -> Component.literal("Suggestions: " + String.join(", ", suggestions)), false);
            } else {
                dispatcher.execute(command, source);
            }
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (Exception e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }
}
