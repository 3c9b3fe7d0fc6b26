// Stand-in for Brigadier's RequiredArgumentBuilder (not served by any registry): a typed argument.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;
    private SuggestionProvider<S> suggestionsProvider;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) { this.name = name; this.type = type; }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> provider) {
        this.suggestionsProvider = provider;
        return this;
    }

    @Override protected RequiredArgumentBuilder<S, T> getThis() { return this; }
    @Override public String getName() { return name; }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> args) throws CommandSyntaxException {
        int start = reader.getCursor();
        T value = type.parse(reader);
        // Matching no text counts as no match, a check that Brigadier does not make.
        if (reader.getCursor() == start) return false;
        args.put(name, value);
        return true;
    }

    @Override
    public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException {
        // The returned future is ignored, so only suggestions added to this builder count.
        if (suggestionsProvider != null) suggestionsProvider.getSuggestions(context, builder);
    }
}
