// Stand-in for adventure-platform's MinecraftServerAudiences (not served by any registry): all()
// is the console and every online player.
package net.kyori.adventure.platform.modcommon;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.server.MinecraftServer;

public final class MinecraftServerAudiences {
    private static final Audience CONSOLE = new Audience() {
        @Override
        public void sendMessage(Component message) {
            // Prints to standard output as plain text, so all styling is dropped.
            System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
        }
    };

    private final MinecraftServer server;

    private MinecraftServerAudiences(MinecraftServer server) { this.server = server; }

    public static MinecraftServerAudiences of(MinecraftServer server) { return new MinecraftServerAudiences(server); }

    public Audience all() {
        return Audience.audience(CONSOLE, Audience.audience(server.getPlayerList().getPlayers()));
    }
}
