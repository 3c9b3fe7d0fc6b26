// Stand-in for Minecraft's Stat (Minecraft is not served by any registry): a stat type and its value.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {}
