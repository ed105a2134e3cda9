// Stand-in for the Hytale game server (not the real API): the server main. Started with a server folder,
// it loads the plugin jars in its mods/, loads the saved world "default", starts the world thread
// and reads console lines (see Console) from standard input until "stop" or the end of input; then
// it saves the world to the folder and shuts the plugins down.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(1, r -> {
        Thread t = new Thread(r, "HytaleServer-scheduler");
        t.setDaemon(true);
        return t;
    });
    private static volatile PrintStream out = System.out;

    private final Path folder;
    private final ComponentRegistry<ChunkStore> chunkStoreRegistry = new ComponentRegistry<>();
    private final ComponentRegistry<EntityStore> entityStoreRegistry = new ComponentRegistry<>();
    private final EventRegistry eventRegistry = new EventRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final PluginManager plugins = new PluginManager();
    private final Universe universe = new Universe();
    private final World world;
    private final Console console;

    private HytaleServer(Path folder) {
        this.folder = folder;
        new AssetModule();
        new PermissionsModule();
        world = new World("default", chunkStoreRegistry, entityStoreRegistry, folder.resolve("universe/worlds/default"));
        universe.getWorlds().put(world.getName(), world);
        console = new Console(this, world);
    }

    /** Starts a server in the folder; its output goes to the given stream. */
    public static HytaleServer start(Path folder, PrintStream output) throws Exception {
        out = output;
        HytaleServer s = new HytaleServer(folder);
        s.plugins.loadAll(s, folder.resolve("mods"));
        s.world.getChunkStore().loadSaved();
        s.world.start();
        print("[server] started in " + folder.toAbsolutePath().normalize());
        return s;
    }

    public static void print(String line) {
        synchronized (HytaleServer.class) {
            out.println(line);
        }
    }

    public static void main(String[] args) throws Exception {
        HytaleServer s = start(Path.of(args.length > 0 ? args[0] : "."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && s.console(line)) { }
        s.stop();
    }

    /** Runs one console line; false once it is "stop". */
    public boolean console(String line) { return console.run(line); }

    /** Saves the world and shuts the plugins down. */
    public void stop() throws Exception {
        world.executeAndWait(() -> {
            try {
                world.getChunkStore().save();
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        world.stop();
        plugins.shutdownAll();
        print("[server] stopped, world saved");
    }

    Path getFolder() { return folder; }

    public ComponentRegistry<ChunkStore> getChunkStoreRegistry() { return chunkStoreRegistry; }

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() { return entityStoreRegistry; }

    public EventRegistry getEventRegistry() { return eventRegistry; }

    public CommandRegistry getCommandRegistry() { return commandRegistry; }
}
