// Stand-in for Brigadier's checked exception of a refused command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's real constructors take an exception type and a Message, not a String.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
