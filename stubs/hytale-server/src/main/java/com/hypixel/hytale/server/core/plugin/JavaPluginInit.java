// Stand-in for the Hytale game server (not the real API): what the server hands a plugin it constructs.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.HytaleServer;

import java.nio.file.Path;

public class JavaPluginInit {
    final PluginManifest manifest;
    final Path file, dataDirectory;
    final HytaleServer server;

    public JavaPluginInit(PluginManifest manifest, Path file, Path dataDirectory, HytaleServer server) {
        this.manifest = manifest;
        this.file = file;
        this.dataDirectory = dataDirectory;
        this.server = server;
    }
}
