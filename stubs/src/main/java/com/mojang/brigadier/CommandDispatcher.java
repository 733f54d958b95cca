// Stand-in for Mojang's brigadier (com.mojang.brigadier): holds the command tree, parses input against it and runs the matched command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds a top-level literal; registering an existing name merges the new children into it. */
    @SuppressWarnings("unchecked")
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        // Returns the node held in the tree, which for a repeated name is the earlier, merged
        // node; brigadier returns the freshly built one.
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), source, new HashMap<>());
        if (parse.error() != null) {
            throw parse.error();
        }
        if (parse.cursor() < input.length()) {
            String reason = parse.node() == root ? "Unknown or incomplete command" : "Incorrect argument for command";
            throw new CommandSyntaxException(reason, input, parse.cursor());
        }
        Command<S> command = parse.node().getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        // Only this node's command runs; brigadier's redirects and forks have no counterpart here.
        return command.run(new CommandContext<>(source, input, parse.arguments()));
    }

    /**
     * How far parsing got below one node: the last matched node, the arguments read on the way,
     * where reading stopped, and the error that stopped it (null if the next token simply matched
     * nothing).
     */
    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, int cursor,
                            CommandSyntaxException error) {
        boolean complete(int length) {
            return error == null && cursor == length;
        }

        int reach() {
            return error == null ? cursor : Math.max(cursor, error.getCursor());
        }
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        int length = reader.getString().length();
        Parse<S> best = new Parse<>(node, arguments, start, null);
        if (!reader.canRead()) {
            return best;
        }
        // Each usable child is tried, literals first; brigadier tries only the literal matching
        // the next word, and arguments only when none matches.
        for (CommandNode<S> child : literalsFirst(node)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            Parse<S> result;
            try {
                if (!read(child, reader, childArguments)) {
                    continue;
                }
                if (reader.canRead()) {
                    if (reader.peek() != ' ') {
                        throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                    }
                    reader.skip();
                }
                result = parseNodes(child, reader, source, childArguments);
            } catch (CommandSyntaxException e) {
                result = new Parse<>(node, arguments, start, e);
            }
            if (result.complete(length) && result.node().getCommand() != null) {
                return result;
            }
            // A failed attempt that reaches furthest wins, so its error is the one reported;
            // brigadier instead prefers attempts that read all input, then those without errors.
            if (isBetter(result, best, length)) {
                best = result;
            }
        }
        return best;
    }

    /** Reads the child's token at the cursor; false if a literal does not match. */
    private boolean read(CommandNode<S> child, StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (child instanceof ArgumentCommandNode<S, ?> argument) {
            arguments.put(argument.getName(), argument.getType().parse(reader));
            return true;
        }
        String remaining = reader.getRemaining();
        int space = remaining.indexOf(' ');
        String token = space < 0 ? remaining : remaining.substring(0, space);
        if (!token.equals(child.getName())) {
            return false;
        }
        reader.setCursor(reader.getCursor() + token.length());
        return true;
    }

    private static <S> List<CommandNode<S>> literalsFirst(CommandNode<S> node) {
        List<CommandNode<S>> ordered = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode)) {
                ordered.add(child);
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode) {
                ordered.add(child);
            }
        }
        return ordered;
    }

    private static boolean isBetter(Parse<?> a, Parse<?> b, int length) {
        if (a.complete(length) != b.complete(length)) {
            return a.complete(length);
        }
        if (a.reach() != b.reach()) {
            return a.reach() > b.reach();
        }
        return a.error() != null && b.error() == null;
    }
}
