// Stand-in for Minecraft's BuiltInRegistries (Minecraft is not served by any registry): a block
// registry holding a few vanilla blocks.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();

    static {
        for (String name : new String[]{"stone", "dirt", "grass_block", "cobblestone", "sand", "gravel", "oak_log", "diamond_ore"}) {
            BLOCK.register(Identifier.fromNamespaceAndPath("minecraft", name), new Block());
        }
    }

    private BuiltInRegistries() {}
}
