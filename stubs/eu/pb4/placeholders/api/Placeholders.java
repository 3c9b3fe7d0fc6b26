// Stand-in for Text Placeholder API's Placeholders (not served by any registry): handlers by
// identifier, and the parser that replaces %ns:path% and %ns:path argument% with their results.
package eu.pb4.placeholders.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eu.pb4.placeholders.api.parsers.NodeParser;
import net.minecraft.resources.Identifier;

public final class Placeholders {
    private static final Map<Identifier, PlaceholderHandler> SERVER = new ConcurrentHashMap<>();

    public static final NodeParser SERVER_PLACEHOLDER_PARSER = new NodeParser(SERVER);

    public static void registerServer(Identifier id, PlaceholderHandler handler) { SERVER.put(id, handler); }

    private Placeholders() {}
}
