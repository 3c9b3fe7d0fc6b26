// Stand-in for Minecraft's ServerStatsCounter (Minecraft is not served by any registry): a
// player's stat values, 0 when never set.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new ConcurrentHashMap<>();

    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }

    public void setValue(Stat<?> stat, int value) { values.put(stat, value); }
}
