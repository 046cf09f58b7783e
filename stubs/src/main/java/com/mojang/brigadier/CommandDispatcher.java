// Stand-in for Mojang's command library (brigadier): parses, executes and completes commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.text.ParsePosition;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * Returns nothing, unlike brigadier, which returns the registered node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        Command<S> command = parse(input, context).getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(context);
    }

    /** What Tab offers for the last, unfinished word of the input. */
    @SuppressWarnings("unchecked")
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Takes the raw text and source; brigadier takes the ParseResults of an earlier parse.
        int start = input.lastIndexOf(' ') + 1;
        CommandContext<S> context = new CommandContext<>(source);
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        try {
            ArgumentBuilder<S, ?> node = start == 0 ? root : parse(input.substring(0, start - 1), context);
            for (ArgumentBuilder<S, ?> child : node.getArguments()) {
                if (!child.getRequirement().test(source)) continue;
                // An argument without a provider offers nothing here, whereas brigadier falls back
                // to the type's own suggestions, such as true and false for a boolean.
                if (child instanceof LiteralArgumentBuilder<?> literal) {
                    if (literal.getLiteral().startsWith(builder.getRemaining().toLowerCase())) builder.suggest(literal.getLiteral());
                } else if (child instanceof RequiredArgumentBuilder<?, ?> argument && argument.getSuggestionsProvider() != null) {
                    ((SuggestionProvider<S>) argument.getSuggestionsProvider()).getSuggestions(context, builder);
                }
            }
        } catch (CommandSyntaxException e) {
            // Nothing to offer after a part that does not parse.
        }
        return builder.buildFuture();
    }

    /** Walks the tree word by word: a literal named by the next word wins, else the arguments are tried. */
    private ArgumentBuilder<S, ?> parse(String input, CommandContext<S> context) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        ParsePosition position = new ParsePosition(0);
        while (position.getIndex() < input.length()) {
            if (node != root) {
                if (input.charAt(position.getIndex()) != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data at position " + position.getIndex() + ": " + input);
                }
                position.setIndex(position.getIndex() + 1);
            }
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = null;
            int wordEnd = input.indexOf(' ', position.getIndex());
            String word = input.substring(position.getIndex(), wordEnd < 0 ? input.length() : wordEnd);
            for (ArgumentBuilder<S, ?> child : node.getArguments()) {
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word) && child.getRequirement().test(context.getSource())) {
                    next = child;
                    position.setIndex(position.getIndex() + word.length());
                    break;
                }
            }
            for (int i = 0; next == null && i < node.getArguments().size(); i++) {
                ArgumentBuilder<S, ?> child = node.getArguments().get(i);
                if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.getRequirement().test(context.getSource())) {
                    try {
                        context.putArgument(argument.getName(), argument.getType().parse(input, position));
                        next = child;
                    } catch (CommandSyntaxException e) {
                        error = e;
                    }
                }
            }
            if (next == null) {
                throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command at position " + position.getIndex() + ": " + input);
            }
            node = next;
        }
        return node;
    }
}
