/*
 * Starts a server with storage: mongo while nothing listens at mongo.yml's address, and checks
 * that it falls back to SQL and still ranks.
 */
package bravidex.mitraleaderboardmod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** storage: mongo while nothing answers at mongo.yml's address. */
class MongoFallbackTest {
    @TempDir
    Path dir;

    @Test
    void unreachableMongoFallsBackToSql() throws Exception {
        int port;
        // Binds port 0 to get a free port, then closes it so the address refuses connections.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        int from = TestServer.mark();
        // MongoManager.connect gives up after its three-second server selection timeout, so the
        // start takes that long before the fallback.
        TestServer s = new TestServer(dir, "storage: mongo\nholders:\n  time_played: {valueCheck: \"%mitra:play_time%\", trackOffline: true}\n",
                "host: 127.0.0.1\nport: " + port + "\n");
        String log = TestServer.output().substring(from);
        assertTrue(log.contains("Could not start Mongo, falling back to local SQL") && log.contains("Using SQL backend"), log);
        s.type("join Bob", "stat Bob minecraft:play_time 400");
        // 400 ticks of play time read as 20 from the SQL backend.
        s.runUntil("lb top time_played", "#1 Bob 20");
        s.stop();
    }
}
