// Stand-in for Minecraft's CommandBuildContext (Minecraft is not served by any registry); the
// stand-in server hands none to command callbacks.
package net.minecraft.commands;

public interface CommandBuildContext {}
