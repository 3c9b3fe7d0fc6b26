// Stand-in for Text Placeholder API's PlaceholderContext (not served by any registry): the player
// a placeholder is read for, or none.
package eu.pb4.placeholders.api;

import net.minecraft.server.level.ServerPlayer;

public record PlaceholderContext(ServerPlayer player) {
    public static PlaceholderContext of(ServerPlayer player) { return new PlaceholderContext(player); }

    public static PlaceholderContext of(ServerPlayer player, Object view) { return new PlaceholderContext(player); }

    public boolean hasPlayer() { return player != null; }

    public ParserContext asParserContext() { return new ParserContext(this); }
}
