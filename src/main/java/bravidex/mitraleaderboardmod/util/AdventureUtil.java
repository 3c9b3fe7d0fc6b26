/*
 * Turns MiniMessage markup strings into Adventure components and sends them to server players as
 * chat lines, action-bar text or titles, and plays namespaced sounds on the master channel. The
 * single-player methods build their payload and hand it to that player. The ToAll variants build
 * the component, sound or title once and reuse that same object for every player in the iterable.
 * Title timings come in game ticks and are converted to durations through the tick helper. Only
 * broadcast uses the stored server audience, so init must run before broadcast is called.
 */
package bravidex.mitraleaderboardmod.util;

import java.time.Duration;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.platform.modcommon.MinecraftServerAudiences;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.include.com.google.common.base.Preconditions;

public class AdventureUtil {

    /**
     * Set only by init; until then it is null and broadcast cannot reach anyone.
     */
    private static MinecraftServerAudiences serverAudience;

    /**
     * Debe llamarse al iniciar el servidor o antes de enviar mensajes.
     */
    public static void init(MinecraftServer server) {
        serverAudience = MinecraftServerAudiences.of(server);
    }

    // -------- CHAT --------

    public static void sendChat(ServerPlayer player, String miniMessage) {
        player.sendMessage(parse(miniMessage));
    }

    public static void broadcast(String miniMessage) {
        // Targets the audience returned by all() on the server audience, instead of a player list
        // supplied by the caller.
        serverAudience.all().sendMessage(parse(miniMessage));
    }

    public static void sendChatToAll(Iterable<ServerPlayer> players, String miniMessage) {
        Component component = parse(miniMessage);
        for (ServerPlayer p : players) {
            p.sendMessage(component);
        }
    }

    // -------- SONIDOS --------

    public static void playSound(ServerPlayer player, String namespacedSound, float volume, float pitch) {
        // Key.key splits the string at its colon into namespace and value, and a string without a
        // colon falls into the minecraft namespace. So "block.note_block.pling" and
        // "minecraft:block.note_block.pling" name the same sound.
        Sound sound = Sound.sound(
                Preconditions.checkNotNull(Key.key(namespacedSound)),
                Sound.Source.MASTER,
                volume,
                pitch
        );
        player.playSound(sound);
    }

    public static void playSoundToAll(Iterable<ServerPlayer> players, String namespacedSound, float volume, float pitch) {
        Sound sound = Sound.sound(Key.key(namespacedSound), Sound.Source.MASTER, volume, pitch);
        for (ServerPlayer player : players) {
            player.playSound(sound);
        }
    }

    // -------- ACTION BAR --------

    public static void sendActionBar(ServerPlayer player, String miniMessage) {
        player.sendActionBar(parse(miniMessage));
    }

    public static void sendActionBarToAll(Iterable<ServerPlayer> players, String miniMessage) {
        Component component = parse(miniMessage);
        for (ServerPlayer player : players) {
            player.sendActionBar(component);
        }
    }

    // -------- TITLES --------

    public static void sendTitle(ServerPlayer player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Each of the three tick counts becomes a Duration: for example fadeIn 10, stay 70 and
        // fadeOut 20 give 500 ms, 3500 ms and 1000 ms.
        Title t = Title.title(
                parse(title),
                parse(subtitle),
                Title.Times.times(
                        Duration.ofMillis(ticksToMillis(fadeIn)),
                        Duration.ofMillis(ticksToMillis(stay)),
                        Duration.ofMillis(ticksToMillis(fadeOut))
                )
        );
        player.showTitle(t);
    }

    public static void sendTitleToAll(Iterable<ServerPlayer> players, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Title t = Title.title(
                parse(title),
                parse(subtitle),
                Title.Times.times(
                        Duration.ofMillis(ticksToMillis(fadeIn)),
                        Duration.ofMillis(ticksToMillis(stay)),
                        Duration.ofMillis(ticksToMillis(fadeOut))
                )
        );
        for (ServerPlayer player : players) {
            player.showTitle(t);
        }
    }

    public static void clearTitle(ServerPlayer player) {
        player.clearTitle();
    }

    // -------- UTILIDADES --------

    private static Component parse(String miniMessage) {
        // Parses the markup again on every call; tags such as <red> or <bold> become styling on
        // the returned component.
        return MiniMessage.miniMessage().deserialize(miniMessage);
    }

    private static long ticksToMillis(int ticks) {
        // One tick is 50 ms at the normal 20 ticks per second, so 20 ticks give 1000 ms. The long
        // literal makes the product long arithmetic, so large tick counts do not wrap around as an
        // int product would.
        return ticks * 50L;
    }
}
