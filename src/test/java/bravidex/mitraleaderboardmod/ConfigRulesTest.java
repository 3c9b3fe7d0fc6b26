/*
 * Checks how LeaderboardConfigLoader turns leaderboard.yml into a LeaderboardConfig: aliases,
 * clamps and the fallback to default holders. Each case writes YAML into a temporary folder,
 * builds a server on it and reads the loaded config back. A later load in the same test overwrites
 * the earlier file.
 */
package bravidex.mitraleaderboardmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bravidex.mitraleaderboardmod.config.LeaderboardConfig;
import bravidex.mitraleaderboardmod.config.LeaderboardConfigLoader;

/** How leaderboard.yml is read: aliases, clamps, and defaults when it holds no holders. */
class ConfigRulesTest {
    @TempDir
    Path dir;

    /**
     * Overwrites the single leaderboard.yml in dir and runs init again, so each call sees only the
     * text it is given.
     */
    LeaderboardConfig load(String yml) throws Exception {
        TestServer.writeConfig(dir, "leaderboard.yml", yml);
        LeaderboardConfigLoader.init(new MinecraftServer(dir));
        return LeaderboardConfigLoader.get();
    }

    @Test
    void legacyAliasesApplyWhenTheirKeyIsAbsentAndValuesAreClamped() throws Exception {
        LeaderboardConfig cfg = load("""
                backend: " Mongo "
                engine: sql
                holders:
                  legacy:
                    value_check: "%mitra:play_time%"
                    update_ticks: 40
                    top_size: 3
                    track_offline: true
                    opposite_order: false
                    inverse: true
                  both:
                    valueCheck: "%mitra:mined_total%"
                    value_check: "%mitra:play_time%"
                    update: 0
                    top: -5
                    top_size: 0
                """);
        // No storage key is present, so backend wins over engine here; its value " Mongo " is
        // trimmed and lowercased to "mongo".
        assertEquals("mongo", cfg.storage);
        LeaderboardConfig.Holder legacy = cfg.holders.get("legacy");
        assertEquals("%mitra:play_time%", legacy.valueCheck);
        // update_ticks and top_size only fill update and top because this holder has neither
        // camel-case key.
        assertEquals(40, legacy.update);
        assertEquals(3, legacy.top);
        // opposite comes out true even though opposite_order is false, because inverse is true.
        assertTrue(legacy.trackOffline && legacy.opposite);
        LeaderboardConfig.Holder both = cfg.holders.get("both");
        // This holder has both valueCheck and value_check, so the camel-case value is kept.
        assertEquals("%mitra:mined_total%", both.valueCheck);
        // update 0 is raised to 1, and top -5 becomes 1 while top_size 0 is ignored because top is
        // present.
        assertEquals(1, both.update);
        assertEquals(1, both.top);
        assertEquals("sql", load("engine: SQL\nholders: {a: {}}\n").storage);
        // A holder with no valueCheck gets %unknown:0%.
        assertEquals("%unknown:0%", load("holders: {a: {update: 5}}\n").holders.get("a").valueCheck);
    }

    @Test
    void noHoldersOrBrokenYamlGiveTheDefaultHolders() throws Exception {
        // An empty holders map replaces the whole config with the defaults, storage sql included,
        // and writes the template back to disk.
        LeaderboardConfig cfg = load("storage: mongo\nholders: {}\n");
        assertEquals("sql", cfg.storage);
        assertEquals("[blocks_mined, time_played]", cfg.holders.keySet().toString());
        assertTrue(Files.readString(dir.resolve("config/mitraleaderboardmod/leaderboard.yml")).contains("time_played:"));
        // Unparseable YAML also yields the two default holders.
        assertEquals(2, load("holders: [not: closed\n").holders.size());
    }
}
