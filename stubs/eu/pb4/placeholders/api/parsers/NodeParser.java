// Stand-in for Text Placeholder API's NodeParser (not served by any registry). An unknown
// placeholder, or one whose handler answers invalid, stays as written.
package eu.pb4.placeholders.api.parsers;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.pb4.placeholders.api.ParserContext;
import eu.pb4.placeholders.api.PlaceholderHandler;
import eu.pb4.placeholders.api.PlaceholderResult;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class NodeParser {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([a-z0-9_.-]+:[a-z0-9_./-]+)(?: ([^%]*))?%");

    private final Map<Identifier, PlaceholderHandler> handlers;

    public NodeParser(Map<Identifier, PlaceholderHandler> handlers) { this.handlers = handlers; }

    public Component parseComponent(String text, ParserContext context) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderHandler handler = handlers.get(Identifier.tryParse(m.group(1)));
            PlaceholderResult result = handler == null ? null : handler.onPlaceholderRequest(context.placeholders(), m.group(2));
            String replacement = result != null && result.isValid() ? result.string() : m.group();
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        // Everything is joined into one plain literal, so any styling a real placeholder result
        // carries is lost.
        return Component.literal(out.toString());
    }
}
