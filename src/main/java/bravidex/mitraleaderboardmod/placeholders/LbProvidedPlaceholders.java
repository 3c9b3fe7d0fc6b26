package bravidex.mitraleaderboardmod.placeholders;

import eu.pb4.placeholders.api.PlaceholderResult;
import eu.pb4.placeholders.api.Placeholders;

import net.minecraft.resources.Identifier;

import bravidex.mitraleaderboardmod.core.LeaderboardManager;

/**
 * Registers a <b>server-context</b> placeholder:
 *
 * <pre>
 * %mitra:leaderboard &lt;holder&gt;_size%
 * %mitra:leaderboard &lt;holder&gt;_value_&lt;n&gt;%
 * %mitra:leaderboard &lt;holder&gt;_player_&lt;n&gt;%
 * %mitra:leaderboard &lt;holder&gt;_uuid_&lt;n&gt;%
 * %mitra:leaderboard &lt;holder&gt;_update_in_s%
 * %mitra:leaderboard &lt;holder&gt;_update_in_hms%
 * </pre>
 *
 * <p><b>Rules:</b></p>
 * <ul>
 *   <li>Server-context only.</li>
 *   <li><b>No parsing of the whole inner input.</b> We only strip the known tails.</li>
 *   <li>Index <code>&lt;n&gt;</code> is read as a whole integer at the end (1-based; defaults to 1 if unreadable).</li>
 * </ul>
 */
public final class LbProvidedPlaceholders {

    private LbProvidedPlaceholders() {}

    /**
     * Registers the provider.
     */
    public static void register() {
        Placeholders.registerServer(
                Identifier.fromNamespaceAndPath("mitra", "leaderboard"),
                (ctx, rawArg) -> {
                    if (rawArg == null || rawArg.isBlank()) {
                        return PlaceholderResult.invalid("Missing argument!");
                    }

                    // Surrounding spaces are dropped before the suffix match.
                    final String key = rawArg.trim();

                    // 1) Fixed-size
                    if (key.endsWith("_size")) {
                        // The fixed suffixes are checked before the indexed forms, so
                        // "top_value_size" means the size of holder "top_value".
                        final String holder = key.substring(0, key.length() - "_size".length());
                        var st = LeaderboardManager.stateOf(holder);
                        return PlaceholderResult.value(Integer.toString(st.size()));
                    }

                    // 2) Update countdowns
                    if (key.endsWith("_update_in_s")) {
                        final String h = key.substring(0, key.length() - "_update_in_s".length());
                        long secs = LeaderboardManager.secondsUntilNextUpdate(h);
                        return PlaceholderResult.value(Long.toString(secs));
                    }
                    if (key.endsWith("_update_in_hms")) {
                        final String h = key.substring(0, key.length() - "_update_in_hms".length());
                        long secs = LeaderboardManager.secondsUntilNextUpdate(h);
                        return PlaceholderResult.value(LeaderboardManager.secondsAsHms(secs));
                    }

                    // 3) value_<n>
                    int iVal = key.lastIndexOf("_value_");
                    int iPlayer = key.lastIndexOf("_player_");
                    int iUuid = key.lastIndexOf("_uuid_");
                    // lastIndexOf lets holder names contain the marker, e.g. "a_value_b_value_2"
                    // is holder "a_value_b", n = 2; the marker found last in the key decides the
                    // form, so "a_value_b_player_2" is read below.
                    if (iVal != -1 && iVal > iPlayer && iVal > iUuid) {
                        String h = key.substring(0, iVal);
                        // n is 1-based. Unreadable text gives 1, and 0 or negative numbers give an
                        // empty result through at().
                        int n = safeInt(key.substring(iVal + "_value_".length()));
                        var e = LeaderboardManager.stateOf(h).at(n - 1);
                        // A missing rank gives an empty string rather than an invalid result, so
                        // leaderboard lines just show blank.
                        return PlaceholderResult.value(e == null ? "" : Long.toString(e.value()));
                    }

                    // 4) player_<n>
                    if (iPlayer != -1 && iPlayer > iUuid) {
                        String h = key.substring(0, iPlayer);
                        int n = safeInt(key.substring(iPlayer + "_player_".length()));
                        var e = LeaderboardManager.stateOf(h).at(n - 1);
                        return PlaceholderResult.value(e == null ? "" : e.name());
                    }

                    // 5) uuid_<n>
                    if (iUuid != -1) {
                        String h = key.substring(0, iUuid);
                        int n = safeInt(key.substring(iUuid + "_uuid_".length()));
                        var e = LeaderboardManager.stateOf(h).at(n - 1);
                        return PlaceholderResult.value(e == null ? "" : e.uuid().toString());
                    }

                    // Reached only when no known suffix or indexed marker matches.
                    return PlaceholderResult.invalid("Unknown argument: " + key);
                }
        );
    }

    private static int safeInt(String s) {
        // Any parse failure, including overflow and empty text, falls back to rank 1.
        try { return Integer.parseInt(s); } catch (Exception e) { return 1; }
    }
}
