// Stand-in for the Hytale game server (not the real API): the base of a plugin: its files, logger and the
// server's registries.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final PluginLogger logger;

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
        this.logger = new PluginLogger(init.manifest.name);
    }

    protected void setup() { }

    protected void shutdown() { }

    public Path getDataDirectory() { return init.dataDirectory; }

    public Path getFile() { return init.file; }

    public PluginManifest getManifest() { return init.manifest; }

    public PluginLogger getLogger() { return logger; }

    public ComponentRegistry<ChunkStore> getChunkStoreRegistry() { return init.server.getChunkStoreRegistry(); }

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() { return init.server.getEntityStoreRegistry(); }

    public EventRegistry getEventRegistry() { return init.server.getEventRegistry(); }

    public CommandRegistry getCommandRegistry() { return init.server.getCommandRegistry(); }
}
