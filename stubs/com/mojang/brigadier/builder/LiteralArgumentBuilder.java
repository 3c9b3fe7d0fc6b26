// Stand-in for Brigadier's LiteralArgumentBuilder (not served by any registry): a fixed word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    @Override protected LiteralArgumentBuilder<S> getThis() { return this; }
    @Override public String getName() { return literal; }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> args) {
        return reader.readUnquotedString().equals(literal);
    }

    @Override
    public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // The literal is not lowercased as it is in Brigadier, so capitals stop it being offered
        // once typing starts.
        if (literal.startsWith(builder.getRemainingLowerCase())) builder.suggest(literal);
    }
}
