// Stand-in for the Hytale game server (not the real API): an argument a command needs.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;

public class RequiredArg<T> {
    private final String name;
    private final ArgTypes.ArgType<T> type;

    public RequiredArg(String name, ArgTypes.ArgType<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    public T parse(String word) { return type.parse(word); }

    public Class<T> getType() { return type.type(); }
}
