// Stand-in for Minecraft's CommandSourceStack (Minecraft is not served by any registry): the
// console at level 4, or a player at the player's level.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    /** player null means the console. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public Entity getEntity() { return player; }
    public MinecraftServer getServer() { return server; }

    public boolean hasPermission(int level) {
        return (player == null ? 4 : player.getPermissionLevel()) >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) { send(message.get()); }

    public void sendFailure(Component message) { send(message); }

    private void send(Component message) {
        if (player == null) System.out.println(message.getString());
        else player.sendSystemMessage(message);
    }
}
