// Stand-in for the Hytale game server (not the real API): the commands the plugins registered.
package com.hypixel.hytale.server.core.command.system;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandRegistry {
    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    public void registerCommand(AbstractCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    public AbstractCommand get(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
}
