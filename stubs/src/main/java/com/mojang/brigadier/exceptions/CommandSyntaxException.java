// Stand-in for Mojang's brigadier (com.mojang.brigadier.exceptions): a command that could not be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_LENGTH = 10;

    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        // Records a stack trace, whereas brigadier by default builds these exceptions without one.
        super(message);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return message;
        }
        int end = Math.min(cursor, input.length());
        int start = Math.max(0, end - CONTEXT_LENGTH);
        String context = (start > 0 ? "..." : "") + input.substring(start, end);
        return message + " at position " + cursor + ": " + context + "<--[HERE]";
    }
}
