// Stand-in for Text Placeholder API's PlaceholderHandler (not served by any registry).
package eu.pb4.placeholders.api;

@FunctionalInterface
public interface PlaceholderHandler {
    PlaceholderResult onPlaceholderRequest(PlaceholderContext context, String argument);
}
