// Stand-in for the Hytale game server (not the real API): a command with its subcommands and required
// arguments. A word that names a subcommand hands the rest on to it; otherwise the words are parsed
// by the argument types, and a wrong or missing one prints the usage. Unless the command requires no
// permission, only OPs may run it.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractCommand {
    private final String name, description;
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
    private final List<RequiredArg<?>> args = new ArrayList<>();
    private AbstractCommand parent;
    private boolean permissionRequired = true;

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() { return name; }

    public void requireNoPermission() { permissionRequired = false; }

    public void addSubCommand(AbstractCommand command) {
        command.parent = this;
        subCommands.put(command.name.toLowerCase(Locale.ROOT), command);
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgTypes.ArgType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, type);
        args.add(arg);
        return arg;
    }

    public void dispatch(CommandSender sender, World world, List<String> words) {
        AbstractCommand sub = words.isEmpty() ? null : subCommands.get(words.get(0).toLowerCase(Locale.ROOT));
        if (sub != null) {
            sub.dispatch(sender, world, words.subList(1, words.size()));
            return;
        }
        if (permissionRequired && sender.getUuid() != null
                && !PermissionsModule.get().hasPermission(sender.getUuid(), "*")) {
            sender.sendMessage(Message.raw("You do not have permission to use /" + path() + "."));
            return;
        }
        Map<RequiredArg<?>, Object> values = new HashMap<>();
        try {
            if (words.size() != args.size()) throw new IllegalArgumentException();
            for (int i = 0; i < args.size(); i++) values.put(args.get(i), args.get(i).parse(words.get(i)));
        } catch (RuntimeException e) {
            StringBuilder usage = new StringBuilder("Usage: /" + path());
            for (RequiredArg<?> a : args) usage.append(" <").append(a.getName()).append('>');
            for (String s : subCommands.keySet()) usage.append(" | ").append(s);
            sender.sendMessage(Message.raw(usage + " - " + description));
            return;
        }
        run(new CommandContext(sender, values), world);
    }

    private String path() { return parent == null ? name : parent.path() + " " + name; }

    protected abstract void run(CommandContext ctx, World world);
}
