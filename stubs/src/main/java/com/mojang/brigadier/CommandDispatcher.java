/*
 * At each step, the first option that passes its requirement and parses to non-null wins, with no
 * backtracking; empty input, an unmatched word or a final node without a command throws.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Brigadier's CommandDispatcher: walks the registered tree word by word, skipping
 * nodes whose requirement the source fails, and runs the command of the last node.
 */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(ArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S>> options = roots;
        ArgumentBuilder<S> node = null;
        reader.skipWhitespace();
        while (reader.canRead()) {
            node = next(options, reader, context);
            if (node == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            options = node.children;
            reader.skipWhitespace();
        }
        if (node == null || node.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.command.run(context);
    }

    private ArgumentBuilder<S> next(List<ArgumentBuilder<S>> options, StringReader reader, CommandContext<S> context) {
        int start = reader.getCursor();
        for (ArgumentBuilder<S> option : options) {
            if (!option.requirement.test(context.getSource())) continue;
            reader.setCursor(start);
            try {
                Object value = option.parse(reader);
                if (value == null) continue;
                if (option.type != null) context.putArgument(option.name, value);
                return option;
            } catch (CommandSyntaxException ignored) {
                // not this option
            }
        }
        return null;
    }
}
