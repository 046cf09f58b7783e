// Stand-in for Mojang's command library (brigadier): an unknown, incomplete or unparsable command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
