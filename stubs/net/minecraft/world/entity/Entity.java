// Stand-in for Minecraft's Entity (Minecraft is not served by any registry).
package net.minecraft.world.entity;

public abstract class Entity {}
