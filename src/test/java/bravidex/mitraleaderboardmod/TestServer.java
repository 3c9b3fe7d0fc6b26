package bravidex.mitraleaderboardmod;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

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
        writeConfig(dir, "leaderboard.yml", leaderboardYml);
        writeConfig(dir, "mongo.yml", mongoYml);
        server = new MinecraftServer(dir);
        int from = mark();
        server.start();
        await(from, "Done!");
    }

    static void writeConfig(Path dir, String name, String text) throws Exception {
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

    /** Types join and stat lines, each once the one before it has been answered. */
    void type(String... lines) {
        for (String line : lines) run(line, line.startsWith("join") ? "joined" : "Set ");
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

    /** A table from before the unique index: u1 three times (the newest row is "New"), u2 once. */
    static void seedDuplicates(Path dir, String holder) throws Exception {
        Path db = dir.resolve("config/mitraleaderboardmod/leaderboards.db");
        Files.createDirectories(db.getParent());
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            con.createStatement().execute("CREATE TABLE leaderboard_values(id INTEGER PRIMARY KEY AUTOINCREMENT, holder TEXT NOT NULL, "
                    + "player_uuid TEXT NOT NULL, name TEXT, value REAL NOT NULL, updated_at INTEGER NOT NULL)");
            PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO leaderboard_values(holder,player_uuid,name,value,updated_at) VALUES(?,?,?,?,?)");
            Object[][] rows = {{U1, "Old", 99, 4}, {U1, "New", 10, 5}, {U1, "Dup", 10, 5}, {U2, "Other", 50.5, 1}};
            for (Object[] row : rows) {
                ps.setString(1, holder);
                for (int i = 0; i < row.length; i++) ps.setObject(i + 2, row[i]);
                ps.execute();
            }
        }
    }

    static final String U1 = "00000000-0000-0000-0000-000000000001";
    static final String U2 = "00000000-0000-0000-0000-000000000002";

    ServerPlayer player(String name) { return server.getPlayerList().getPlayerByName(name); }

    String stop() throws InterruptedException {
        int from = mark();
        server.console("stop");
        server.join();
        return output().substring(from);
    }
}
