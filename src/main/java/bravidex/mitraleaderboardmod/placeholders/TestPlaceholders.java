/*
 * Registers three server placeholders in the mitra namespace that read a player's stats and return
 * them as numeric text. mined_total sums the mined count over every registered block, mined
 * returns the count for a single block given as the argument, and play_time converts the play-time
 * stat from ticks to whole seconds. Each one needs a player in the context.
 */
package bravidex.mitraleaderboardmod.placeholders;

import eu.pb4.placeholders.api.PlaceholderResult;
import eu.pb4.placeholders.api.Placeholders;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.block.Block;

public final class TestPlaceholders {

    private static final Identifier MINED_TOTAL = Identifier.fromNamespaceAndPath("mitra","mined_total");
    private static final Identifier MINED_BLOCK = Identifier.fromNamespaceAndPath("mitra","mined");

    private static final Identifier PLAY_TIME = Identifier.fromNamespaceAndPath("mitra","play_time");


    private TestPlaceholders() {}

    public static void register() {
        Placeholders.registerServer(
                MINED_TOTAL,
                (context, rawArg) -> {
                    // Without a player there are no stats to read, so an invalid result is
                    // returned instead of a zero.
                    if (!context.hasPlayer()) return PlaceholderResult.invalid("No player!");
                    ServerPlayer p = context.player();
                    // Each stat is an int, but the sum is kept in a long so a total across many
                    // blocks cannot overflow.
                    long total = 0L;
                    try {
                        ServerStatsCounter handler = p.getStats();
                        // Walks the whole block registry on every evaluation, so the cost grows
                        // with the number of registered blocks.
                        for (Block b : BuiltInRegistries.BLOCK) {
                            int v = handler.getValue(Stats.BLOCK_MINED.get(b));
                            if (v != 0) total += v;
                        }
                    } catch (Exception e) {
                        // Any failure reading stats gives an invalid result rather than a partial
                        // total.
                        return PlaceholderResult.invalid("Stat error");
                    }
                    return PlaceholderResult.value(Component.literal(Long.toString(total)));
                }
        );

        Placeholders.registerServer(
                MINED_BLOCK,
                (context, rawArg) -> {
                    if (!context.hasPlayer()) return PlaceholderResult.invalid("No player!");
                    if (rawArg == null || rawArg.isBlank()) {
                        return PlaceholderResult.invalid("Usage: %mitra:mined <namespace:block>%");
                    }
                    // A malformed id makes tryParse return null, and a well-formed id with no
                    // registered block fails containsKey; both give the same error.
                    Identifier id = Identifier.tryParse(rawArg.trim());
                    if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
                        return PlaceholderResult.invalid("Block not found: " + rawArg);
                    }
                    Block block = BuiltInRegistries.BLOCK.getValue(id);
                    ServerStatsCounter handler = context.player().getStats();
                    int value = handler.getValue(Stats.BLOCK_MINED.get(block));
                    return PlaceholderResult.value(Component.literal(Integer.toString(value)));
                }
        );

        Placeholders.registerServer(PLAY_TIME, (context, rawArg) -> {
            if (!context.hasPlayer()) return PlaceholderResult.invalid("No player!");

            int ticks = context.player().getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME));
            // Integer division drops partial seconds, so 59 ticks gives 2 seconds.
            long seconds = ticks / 20L;

            return PlaceholderResult.value(Component.literal(Long.toString(seconds)));
        });
    }
}
