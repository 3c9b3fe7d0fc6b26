// Stand-in for Text Placeholder API's PlaceholderResult (not served by any registry): a text, or
// invalid.
package eu.pb4.placeholders.api;

import net.minecraft.network.chat.Component;

public record PlaceholderResult(String string, boolean isValid) {
    public static PlaceholderResult value(String text) { return new PlaceholderResult(text, true); }
    public static PlaceholderResult value(Component text) { return value(text.getString()); }
    public static PlaceholderResult invalid(String reason) { return new PlaceholderResult(reason, false); }
}
