// Stand-in for Minecraft's Stats (Minecraft is not served by any registry): blocks mined and the
// custom stat play_time.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class Stats {
    public static final StatType<Block> BLOCK_MINED = new StatType<>();
    public static final StatType<Identifier> CUSTOM = new StatType<>();
    public static final Identifier PLAY_TIME = Identifier.fromNamespaceAndPath("minecraft", "play_time");

    private Stats() {}
}
