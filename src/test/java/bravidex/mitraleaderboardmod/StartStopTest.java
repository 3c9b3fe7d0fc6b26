/*
 * Starts a server in an empty folder, then uses the helpers that other code calls, and stops it.
 * @Order keeps the sequence: the first test adds the players the second needs, and the last stops
 * the server that the others use. Each check reads console output captured after a mark.
 */
package bravidex.mitraleaderboardmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import bravidex.mitraleaderboardmod.command.CommandRegistry;
import bravidex.mitraleaderboardmod.config.LeaderboardConfig;
import bravidex.mitraleaderboardmod.config.LeaderboardConfigLoader;
import bravidex.mitraleaderboardmod.util.AdventureUtil;
import bravidex.mitraleaderboardmod.util.ServerScheduler;
import bravidex.mitraleaderboardmod.util.SqlManager;

/** A first start with no config, the helpers other code calls, then stop. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartStopTest {
    @TempDir
    static Path dir;
    static TestServer s;
    static String startLog;

    @BeforeAll
    static void start() throws Exception {
        int from = TestServer.mark();
        // Neither leaderboard.yml nor mongo.yml is written, so the start must create its own
        // template.
        s = new TestServer(dir, null, null);
        startLog = TestServer.output().substring(from);
    }

    @Test
    @Order(1)
    void firstStartWritesTheTemplateAndRanksItsHolders() throws Exception {
        // The template holds the two default holders, blocks_mined and time_played, and its
        // comments are written to the file.
        assertTrue(startLog.contains("Wrote example configuration"), startLog);
        assertTrue(startLog.contains("Loaded 2 holders from leaderboard.yml"), startLog);
        assertTrue(startLog.contains("Active holders: [blocks_mined, time_played]"), startLog);
        assertTrue(Files.readString(dir.resolve("config/mitraleaderboardmod/leaderboard.yml")).contains("# Update interval in seconds"));
        s.type("join Alice", "stat Alice minecraft:stone 12", "join Bob", "stat Bob minecraft:dirt 30");
        // Stone and dirt both count as mined blocks: Bob 30, Alice 12.
        s.runUntil("lb top blocks_mined", "#1 Bob 30\n#2 Alice 12\n");
    }

    @Test
    @Order(2)
    void adventureUtilReachesPlayersAndConsole() {
        ServerPlayer alice = s.player("Alice");
        int from = TestServer.mark();
        // Each helper's MiniMessage tags are removed in the printed text, and the title shows
        // title and subtitle joined by a slash.
        AdventureUtil.sendChat(alice, "<red>Hello</red>");
        AdventureUtil.broadcast("<bold>To all</bold>");
        AdventureUtil.sendActionBar(alice, "<green>bar");
        AdventureUtil.sendTitle(alice, "Big", "<gray>small", 10, 70, 20);
        AdventureUtil.clearTitle(alice);
        AdventureUtil.playSound(alice, "entity.player.levelup", 1f, 2f);
        // The sound line is sent last, so waiting for it means all the earlier lines have been
        // printed.
        String out = TestServer.await(from, "[to Alice] [sound] minecraft:entity.player.levelup volume 1.0 pitch 2.0");
        // A broadcast reaches the console and each online player.
        for (String line : new String[]{"[to Alice] Hello\n", "\nTo all\n", "[to Alice] To all\n", "[to Bob] To all\n",
                "[to Alice] [action bar] bar\n", "[to Alice] [title] Big / small\n", "[to Alice] [title cleared]\n"}) {
            assertTrue(out.contains(line), line + " missing in:\n" + out);
        }
    }

    @Test
    @Order(3)
    void helpersForOtherCode() throws Exception {
        CompletableFuture<Boolean> later = new CompletableFuture<>();
        // The task is given a delay of 2 and must run on the server thread.
        ServerScheduler.runLater(s.server, () -> later.complete(s.server.isSameThread()), 2);
        assertTrue(later.get(5, TimeUnit.SECONDS));
        AtomicInteger runs = new AtomicInteger();
        // The counter grows with each run; after three runs the task is cancelled.
        ServerScheduler.ScheduledTask task = ServerScheduler.runRepeating(s.server, runs::incrementAndGet, 1, 0);
        while (runs.get() < 3) Thread.sleep(20);
        ServerScheduler.cancelTask(task);
        // A run already under way at cancel time may still land in the first 200 ms; the count
        // must not grow in the second 200 ms.
        Thread.sleep(200);
        int stopped = runs.get();
        Thread.sleep(200);
        assertEquals(stopped, runs.get());
        Supplier<String> thread = () -> Thread.currentThread().getName();
        // Async work runs on the MitraLB-Worker thread.
        assertEquals("MitraLB-Worker", ServerScheduler.submitAsync(thread).get());

        // The database name cannot be changed once SqlManager is running.
        assertThrows(IllegalStateException.class, () -> SqlManager.setDatabaseName("other.db"));
        Consumer<Connection> failing = con -> {
            try {
                con.createStatement().execute("CREATE TABLE helper_probe(x INTEGER)");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            throw new IllegalStateException("boom");
        };
        // The consumer creates a table and then throws. The exception passes through unchanged,
        // and the rollback must leave no helper_probe table.
        assertThrows(IllegalStateException.class, () -> SqlManager.inTransaction(failing));
        int tables = SqlManager.withConnection(con -> {
            try (ResultSet rs = con.createStatement().executeQuery("SELECT count(*) FROM sqlite_master WHERE name='helper_probe'")) {
                return rs.getInt(1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(0, tables);

        LeaderboardConfig cfg = LeaderboardConfigLoader.get();
        // Sets the legacy alias field top_size; after save and a reload, it shows as top 5 and is
        // written to the file as top: 5.
        cfg.holders.get("blocks_mined").top_size = 5;
        LeaderboardConfigLoader.save(cfg);
        assertEquals(5, LeaderboardConfigLoader.get().holders.get("blocks_mined").top);
        assertTrue(Files.readString(dir.resolve("config/mitraleaderboardmod/leaderboard.yml")).contains("top: 5"));

        // registerAll adds a Fabric command listener; the newest one is run against a fresh
        // dispatcher to show that /lb registers there too.
        CommandRegistry.registerAll();
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        var listeners = CommandRegistrationCallback.EVENT.listeners();
        listeners.get(listeners.size() - 1).register(dispatcher, null, null);
        int from = TestServer.mark();
        // An unknown holder makes the command return 0 and print its message.
        assertEquals(0, dispatcher.execute("lb top nosuch", new CommandSourceStack(s.server, null)));
        TestServer.await(from, "No data for nosuch.");
    }

    @Test
    @Order(4)
    void stopReleasesStorageAndEndsThePool() throws Exception {
        String out = s.stop();
        // After stop, SQLite is closed, so getConnection throws, and new async work is not run
        // right away because the worker pool has ended.
        assertTrue(out.contains("[SQL] Manager cerrado (SQLite).") && out.contains("Recursos liberados."), out);
        assertThrows(IllegalStateException.class, SqlManager::getConnection);
        assertFalse(ServerScheduler.runAsync(() -> {}).isDone());
    }
}
