// Stand-in for Minecraft's ServerPlayer (Minecraft is not served by any registry). As with
// adventure-platform on a real server, a player is an Adventure Audience; what the player receives
// is printed as "[to <name>] ..." in plain text.
package net.minecraft.server.level;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity implements Audience {
    private final GameProfile profile;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    /**
     * Starts at 0 and changes only through setPermissionLevel, unlike Minecraft, where a player's
     * level comes from the server's operator list.
     */
    private volatile int permissionLevel;

    public ServerPlayer(GameProfile profile) { this.profile = profile; }

    public UUID getUUID() { return profile.id(); }
    public GameProfile getGameProfile() { return profile; }
    public ServerStatsCounter getStats() { return stats; }
    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    public void sendSystemMessage(Component message) { receive(message.getString()); }

    @Override
    public void sendMessage(net.kyori.adventure.text.Component message) { receive(plain(message)); }

    @Override
    public void sendActionBar(net.kyori.adventure.text.Component message) { receive("[action bar] " + plain(message)); }

    @Override
    public void showTitle(Title title) { receive("[title] " + plain(title.title()) + " / " + plain(title.subtitle())); }

    @Override
    public void clearTitle() { receive("[title cleared]"); }

    @Override
    public void playSound(Sound sound) {
        receive("[sound] " + sound.name().asString() + " volume " + sound.volume() + " pitch " + sound.pitch());
    }

    private static String plain(net.kyori.adventure.text.Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    /**
     * Everything a player receives goes to standard output, not to a client connection.
     */
    private void receive(String text) { System.out.println("[to " + profile.name() + "] " + text); }
}
