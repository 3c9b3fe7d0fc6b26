// Stand-in for Minecraft's Block (Minecraft is not served by any registry).
package net.minecraft.world.level.block;

public class Block {}
