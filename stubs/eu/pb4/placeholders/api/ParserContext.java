// Stand-in for Text Placeholder API's ParserContext (not served by any registry).
package eu.pb4.placeholders.api;

public record ParserContext(PlaceholderContext placeholders) {}
