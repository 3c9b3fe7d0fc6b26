package bravidex.mitraleaderboardmod;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Starts the stand-in server in a folder, as the README's start command does, and reads what it prints. */
final class TestServer {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (OUT) { OUT.write(b); }
                console.write(b);
            }
        }, true, StandardCharsets.UTF_8));
    }

    final Path dir;
    final MinecraftServer server;

    /** leaderboardYml and mongoYml are written to config/mitraleaderboardmod/ when not null. */
    TestServer(Path dir, String leaderboardYml, String mongoYml) throws Exception {
        this.dir = dir;
        writeConfig("leaderboard.yml", leaderboardYml);
        writeConfig("mongo.yml", mongoYml);
        server = new MinecraftServer(dir);
        int from = mark();
        server.start();
        await(from, "Done!");
    }

    void writeConfig(String name, String text) throws Exception {
        if (text == null) return;
        Path file = dir.resolve("config/mitraleaderboardmod").resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static String output() {
        synchronized (OUT) { return OUT.toString(StandardCharsets.UTF_8); }
    }

    static int mark() { return output().length(); }

    /** Types a console line and returns what was printed after it, once expected is among it. */
    String run(String line, String expected) {
        int from = mark();
        server.console(line);
        return await(from, expected);
    }

    /** Types the line again until expected shows, for results that land with a later update. */
    String runUntil(String line, String expected) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            int from = mark();
            server.console(line);
            Thread.sleep(300);
            String out = output().substring(from);
            if (out.contains(expected)) return out;
        }
        return fail("'" + expected + "' never followed '" + line + "'");
    }

    static String await(int from, String expected) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            String out = output().substring(from);
            if (out.contains(expected)) return out;
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        return fail("'" + expected + "' not printed; got:\n" + output().substring(from));
    }

    ServerPlayer player(String name) { return server.getPlayerList().getPlayerByName(name); }

    String stop() throws InterruptedException {
        int from = mark();
        server.console("stop");
        server.join();
        return output().substring(from);
    }
}
