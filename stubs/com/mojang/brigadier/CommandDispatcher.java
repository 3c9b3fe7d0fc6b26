// Stand-in for Brigadier's CommandDispatcher (not served by any registry): holds the registered
// command trees, parses and runs a typed line, and lists completion suggestions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        ArgumentBuilder<S, ?> node = walk(new StringReader(input), source, args);
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    /** Suggestions for the last word of a partly typed line. */
    public List<String> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // Takes the raw line and returns a plain list, whereas Brigadier's version takes parse
        // results and gives a future of Suggestions.
        int cut = input.lastIndexOf(' ');
        Map<String, Object> args = new HashMap<>();
        ArgumentBuilder<S, ?> node = walk(new StringReader(cut < 0 ? "" : input.substring(0, cut)), source, args);
        SuggestionsBuilder builder = new SuggestionsBuilder(input.substring(cut + 1));
        CommandContext<S> context = new CommandContext<>(source, args);
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (child.getRequirement().test(source)) child.listSuggestions(context, builder);
        }
        return new ArrayList<>(builder.buildFuture().join().getList());
    }

    /** Follows the tree word by word; the first child the source may use and that parses wins. */
    private ArgumentBuilder<S, ?> walk(StringReader reader, S source, Map<String, Object> args) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        while (reader.canRead()) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = null;
            int start = reader.getCursor();
            // Children are tried in registration order and the first match wins, whereas Brigadier
            // prefers a literal that matches the input.
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                if (!child.getRequirement().test(source)) continue;
                try {
                    if (child.parse(reader, args) && (!reader.canRead() || reader.peek() == ' ')) {
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    error = e;
                }
                reader.setCursor(start);
            }
            if (next == null) {
                throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command: "
                        + reader.getString().substring(0, start) + "<--[HERE]");
            }
            node = next;
            if (reader.canRead()) reader.skip();
        }
        return node;
    }
}
