// Stand-in for Mojang's command library (brigadier): a single word or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.text.ParsePosition;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String input, ParsePosition position) throws CommandSyntaxException {
        int start = position.getIndex();
        int end = greedy ? input.length() : readWord(input, start);
        // An empty word throws here; brigadier's word() returns an empty string.
        if (end == start && !greedy) {
            throw new CommandSyntaxException("Expected a word at position " + start + ": " + input);
        }
        position.setIndex(end);
        return input.substring(start, end);
    }

    /** The end of the word at start: letters, digits and _ - . + */
    static int readWord(String input, int start) {
        int end = start;
        while (end < input.length() && String.valueOf(input.charAt(end)).matches("[0-9A-Za-z_.+-]")) end++;
        return end;
    }
}
