// Stand-in for the Hytale game server (not the real API): a plugin's logger; lines go to the console.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.HytaleServer;

public class PluginLogger {
    private final String name;

    public PluginLogger(String name) { this.name = name; }

    public Entry atInfo() { return new Entry("INFO"); }

    public class Entry {
        private final String level;

        Entry(String level) { this.level = level; }

        public void log(String message) { HytaleServer.print("[" + level + "] [" + name + "] " + message); }
    }
}
