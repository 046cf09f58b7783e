// Stand-in for Mojang's command library (brigadier): a parser for one argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.text.ParsePosition;

public interface ArgumentType<T> {
    /** Reads the value at the position in the input and moves the position past it. */
    T parse(String input, ParsePosition position) throws CommandSyntaxException;
}
