/*
 * Exercises the SQLite backend alone, without starting the server: a storage name it does not know
 * falls back to SQL, the seeded duplicate table is reduced to one row per player, and fetchTop's
 * ordering, tie-break and limits are checked.
 */
package bravidex.mitraleaderboardmod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bravidex.mitraleaderboardmod.config.LeaderboardConfigLoader;
import bravidex.mitraleaderboardmod.core.LeaderboardManager.Entry;
import bravidex.mitraleaderboardmod.storage.LeaderboardStorage;

/** The SQLite backend: schema healing, upserts and the order of the top list. */
class SqlStorageTest {
    @TempDir
    Path dir;

    static String names(List<Entry> top) {
        return top.stream().map(e -> e.name() + " " + e.value()).toList().toString();
    }

    @Test
    void unknownStorageUsesSqlWhoseSchemaHealsDuplicatesAndRanksBothWays() throws Exception {
        TestServer.seedDuplicates(dir, "h");
        MinecraftServer server = new MinecraftServer(dir);
        // bogus is not a known storage, so LeaderboardStorage.init opens SQLite on the seeded
        // file.
        TestServer.writeConfig(dir, "leaderboard.yml", "storage: bogus\nholders: {h: {}}\n");
        LeaderboardConfigLoader.init(server);
        LeaderboardStorage.init(server);

        // The newest row of u1 stays; the others are deleted so the unique index can be built.
        assertEquals("[Other 50, New 10]", names(LeaderboardStorage.fetchTop("h", 10)));
        // An upsert adds Adam and replaces Other's 50.5 with 5 rather than adding a second row.
        LeaderboardStorage.bulkUpsert("h", List.of(new Entry(UUID.randomUUID(), "Adam", 10),
                new Entry(UUID.fromString(TestServer.U2), "Other", 5)));
        // Descending; Adam and New tie at 10 and are ordered by name.
        assertEquals("[Adam 10, New 10, Other 5]", names(LeaderboardStorage.fetchTop("h", 10, false)));
        // Ascending with a limit of 2: Other 5, then Adam, who wins the tie with New by name.
        assertEquals("[Other 5, Adam 10]", names(LeaderboardStorage.fetchTop("h", 2, true)));
        // A limit of 0 still returns one entry, the first of the default descending order.
        assertEquals("[Adam 10]", names(LeaderboardStorage.fetchTop("h", 0)));
    }
}
