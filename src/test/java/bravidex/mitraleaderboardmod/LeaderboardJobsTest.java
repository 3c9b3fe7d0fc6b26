/*
 * Drives a single SQL-backed server through console lines and checks /lb output, placeholders and
 * permission levels. One server is shared by every test, and test order is not fixed. So a test
 * that changes state, such as Bob leaving or Carol's permission level, puts it back before it
 * ends. Stats are set in ticks, and play time is shown divided by 20, so 2000 ticks read as 100.
 * Results that appear only after an update pass are polled with runUntil; values already ranked at
 * start are read once with run.
 */
package bravidex.mitraleaderboardmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import eu.pb4.placeholders.api.PlaceholderContext;
import eu.pb4.placeholders.api.PlaceholderResult;
import eu.pb4.placeholders.api.Placeholders;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bravidex.mitraleaderboardmod.core.LeaderboardManager;

/** Updates, /lb and the placeholders on one SQL-backed server with four players. */
class LeaderboardJobsTest {
    /**
     * Every holder updates each second so polling finishes fast. fewest has no percent signs and
     * ranks lowest first. time_played has no top, so it lists all four players.
     */
    static final String HOLDERS = """
            storage: sql
            holders:
              blocks_mined: {valueCheck: "%mitra:mined_total%", update: 1, top: 3}
              fewest: {valueCheck: "mitra:mined minecraft:stone", update: 1, top: 2, opposite: true}
              time_played: {valueCheck: "%mitra:play_time%", update: 1, trackOffline: true}
              mined_value_top: {valueCheck: "%mitra:mined_total%", update: 1, top: 1}
            """;

    @TempDir
    static Path dir;
    static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = new TestServer(dir, HOLDERS, null);
        // Alice: 5 stone, 200 ticks of play time, which read as 10.
        s.type("join Alice", "stat Alice minecraft:stone 5", "stat Alice minecraft:play_time 200");
        joinBob();
        // Dave joins before Carol with the same total, so only the name puts Carol first.
        s.type("join Dave", "stat Dave minecraft:stone 9", "join Carol", "stat Carol minecraft:stone 9",
                "stat Carol minecraft:play_time 60");
    }

    /**
     * Bob's mined total is 3 stone plus 30 dirt, 33, which also makes him first in blocks_mined.
     * Waiting for "#1 Bob 33" means the first update pass has counted him.
     */
    static void joinBob() throws Exception {
        s.type("join Bob", "stat Bob minecraft:stone 3", "stat Bob minecraft:dirt 30", "stat Bob minecraft:play_time 2000");
        s.runUntil("lb top blocks_mined", "#1 Bob 33");
    }

    static String parse(String text, ServerPlayer player) {
        return Placeholders.SERVER_PLACEHOLDER_PARSER.parseComponent(text, PlaceholderContext.of(player).asParserContext()).getString();
    }

    @Test
    void updatesRankHighestFirstTiesByNameAndKeepTop() throws Exception {
        // Carol and Dave both have 9, and Carol sorts first by name; Alice's 5 falls outside top
        // 3.
        String out = s.runUntil("lb top blocks_mined", "#3 Dave 9");
        assertTrue(out.contains("#1 Bob 33\n#2 Carol 9\n#3 Dave 9"), out);
        assertFalse(out.contains("Alice"), out);
    }

    @Test
    void oppositeRanksLowestFirst() throws Exception {
        // Stone only, ascending: Bob 3, then Alice 5. Carol and Dave at 9 are cut by top 2.
        String out = s.runUntil("lb top fewest", "#2 Alice 5");
        assertTrue(out.contains("#1 Bob 3\n#2 Alice 5"), out);
        assertFalse(out.contains("#3"), out);
    }

    @Test
    void trackOfflineKeepsPlayersWhoLeft() throws Exception {
        s.runUntil("lb top time_played", "#2 Alice 10");
        // Bob leaves; trackOffline must keep his last value of 100 rather than drop him.
        s.run("leave Bob", "left");
        String out = s.runUntil("lb top time_played", "#4 Dave 0");
        assertTrue(out.contains("#1 Bob 100\n#2 Alice 10\n#3 Carol 3\n#4 Dave 0"), out);
        // Bob rejoins and his stats are set again, so later tests still find him online.
        joinBob();
    }

    @Test
    void topWithLimitAndUnknownHolder() {
        // The optional count limits the list to one line even though the holder keeps three.
        String out = s.run("lb top blocks_mined 1", "#1 Bob 33");
        assertFalse(out.contains("#2"), out);
        s.run("lb top nosuch", "No data for nosuch.");
        // A count of 0 is refused by the argument's minimum of 1.
        s.run("lb top blocks_mined 0", "must not be less than 1");
    }

    @Test
    void reloadReadsTheFileAgain() throws Exception {
        // Rewrites the shared file with the same four holders plus added, so other tests still see
        // their holders.
        TestServer.writeConfig(dir, "leaderboard.yml", HOLDERS + "  added: {valueCheck: \"%mitra:play_time%\"}\n");
        s.run("lb reload", "Holders: blocks_mined, fewest, time_played, mined_value_top, added.");
        // added has no update key, so its countdown starts from a default interval longer than one
        // second.
        assertTrue(LeaderboardManager.secondsUntilNextUpdate("added") > 1);
    }

    @Test
    void evalShowsPlayersTheirValueAndSendsTheConsoleToEvalfor() {
        // A player gets their own value, with the argument wrapped in percent signs in the reply.
        s.run("as Alice lb eval mitra:play_time", "[to Alice] LBTEST → %mitra:play_time% = 10");
        // The console has no player of its own, so it is sent to /lb evalfor.
        s.run("lb eval mitra:play_time", "From console use: /lb evalfor");
    }

    @Test
    void evalforReadsAnotherPlayer() {
        s.run("lb evalfor Bob mitra:mined minecraft:dirt", "LBTEST [Bob] → %mitra:mined minecraft:dirt% = 30");
        s.run("lb evalfor Nobody mitra:play_time", "No player was found");
    }

    @Test
    void evalReadsNumbersLikeTheRankingDoes() {
        // test:echo returns its argument unchanged, which lets each line feed a chosen string to
        // the number parsing.
        Placeholders.registerServer(Identifier.fromNamespaceAndPath("test", "echo"), (ctx, arg) -> PlaceholderResult.value(arg));
        ServerPlayer alice = s.player("Alice");
        // Commas are dropped and the fraction is floored: 1234.9 gives 1234, and -2.5 gives -3.
        assertEquals(1234, LeaderboardManager.debugEval("test:echo 1,234.9", alice));
        assertEquals(-3, LeaderboardManager.debugEval("%test:echo -2.5%", alice));
        // A leading number followed by text gives that number, while "1-2" and an unknown
        // placeholder both give 0.
        assertEquals(7, LeaderboardManager.debugEval("test:echo 7 blocks", alice));
        assertEquals(0, LeaderboardManager.debugEval("test:echo 1-2", alice));
        assertEquals(0, LeaderboardManager.debugEval("nosuch:thing", alice));
    }

    @Test
    void tabCompletesHoldersAndConvertArguments() {
        // Only holders starting with b are offered.
        s.run("lb top b\t", "Suggestions: blocks_mined\n");
        s.run("lb convert \t", "Suggestions: sql_to_mongo, mongo_to_sql, s2m, m2s\n");
        // After a direction, the prefix f gets "all" and the holder fewest.
        s.run("lb convert s2m f\t", "Suggestions: all, fewest\n");
    }

    @Test
    void leaderboardPlaceholders() {
        // Size is 3 from top 3, value and player 1 are Bob's 33, and player 2 is Carol, who wins
        // the tie by name. A null player is enough for these suffixes.
        assertEquals("3 33 Bob Carol", parse("%mitra:leaderboard blocks_mined_size% %mitra:leaderboard blocks_mined_value_1% "
                + "%mitra:leaderboard blocks_mined_player_1% %mitra:leaderboard blocks_mined_player_2%", null));
        assertEquals(s.player("Bob").getUUID().toString(), parse("%mitra:leaderboard blocks_mined_uuid_1%", null));
        // With update 1, the seconds left are 0 or 1, and the same value as hh:mm:ss.
        assertTrue(parse("%mitra:leaderboard blocks_mined_update_in_s%", null).matches("[01]"));
        assertTrue(parse("%mitra:leaderboard blocks_mined_update_in_hms%", null).matches("00:00:0[01]"));
    }

    @Test
    void placeholderSuffixRules() {
        // A holder name may hold a marker: the last one counts, and the fixed suffixes come first.
        assertEquals("1 33", parse("%mitra:leaderboard mined_value_top_size% %mitra:leaderboard mined_value_top_value_1%", null));
        // An unreadable rank is rank 1; a rank out of range is empty.
        assertEquals("Bob||", parse("%mitra:leaderboard blocks_mined_player_x%|%mitra:leaderboard blocks_mined_player_0%|"
                + "%mitra:leaderboard blocks_mined_value_9%", null));
        // Unknown suffixes such as _top, and the placeholder with no argument at all, are left as
        // the literal text.
        assertEquals("%mitra:leaderboard blocks_mined_top% %mitra:leaderboard%",
                parse("%mitra:leaderboard blocks_mined_top% %mitra:leaderboard%", null));
    }

    @Test
    void countdownAndHms() {
        // 90061 seconds is 25 h, 1 min, 1 s; hours are not wrapped at 24.
        assertEquals("25:01:01", LeaderboardManager.secondsAsHms(90061));
        assertEquals(0, LeaderboardManager.secondsUntilNextUpdate("nosuch"));
    }

    @Test
    void statPlaceholdersNeedAPlayer() {
        ServerPlayer bob = s.player("Bob");
        // Bob has 3 stone plus 30 dirt, 33 in all. A bare block name takes the minecraft
        // namespace, and 2000 ticks read as 100.
        assertEquals("33 3 3 100", parse("%mitra:mined_total% %mitra:mined stone% %mitra:mined minecraft:stone% %mitra:play_time%", bob));
        // Without a player, stat placeholders are not resolved and stay as written.
        assertEquals("%mitra:mined_total% %mitra:mined nosuch%", parse("%mitra:mined_total% %mitra:mined nosuch%", null));
    }

    @Test
    void permissionLevelsOfEachCommand() {
        ServerPlayer carol = s.player("Carol");
        s.run("as Carol lb top fewest", "[to Carol] TOP - fewest");
        // At level 0 these subcommands are hidden, so they read as unknown, while top still works.
        for (String cmd : new String[]{"reload", "evalfor Bob mitra:play_time", "convert s2m all"}) {
            s.run("as Carol lb " + cmd, "[to Carol] Unknown or incomplete command");
        }
        // Level 2 opens evalfor and reload but not convert.
        carol.setPermissionLevel(2);
        s.run("as Carol lb evalfor Bob mitra:play_time", "[to Carol] LBTEST [Bob]");
        s.run("as Carol lb reload", "[to Carol] Leaderboard reloaded.");
        s.run("as Carol lb convert s2m all", "[to Carol] Unknown or incomplete command");
        // Level 3 reaches convert, so a bad direction now gets its own message.
        carol.setPermissionLevel(3);
        s.run("as Carol lb convert x2y all", "[to Carol] Invalid direction.");
        // Back to 0 so other tests see Carol as a plain player.
        carol.setPermissionLevel(0);
    }
}
