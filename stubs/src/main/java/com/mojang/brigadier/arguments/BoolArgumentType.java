// Stand-in for Mojang's command library (brigadier): true or false.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.text.ParsePosition;

public class BoolArgumentType implements ArgumentType<Boolean> {
    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(String input, ParsePosition position) throws CommandSyntaxException {
        // Only an unquoted word is read; brigadier also accepts a quoted true or false.
        int end = StringArgumentType.readWord(input, position.getIndex());
        String word = input.substring(position.getIndex(), end);
        if (!word.equals("true") && !word.equals("false")) {
            throw new CommandSyntaxException("Invalid boolean, expected 'true' or 'false' but found '" + word + "' at position " + position.getIndex() + ": " + input);
        }
        position.setIndex(end);
        return Boolean.parseBoolean(word);
    }
}
