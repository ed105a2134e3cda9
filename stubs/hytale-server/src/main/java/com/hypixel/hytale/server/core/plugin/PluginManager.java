// Stand-in for the Hytale game server (not the real API): loads every plugin jar in mods/ by its
// manifest.json: its asset pack when IncludesAssetPack is true, then Main constructed with a
// JavaPluginInit (data directory inside mods/, file = the jar) and setup().
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.AssetModule;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class PluginManager {
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public void loadAll(HytaleServer server, Path mods) throws IOException {
        if (!Files.isDirectory(mods)) return;
        List<Path> jars;
        try (Stream<Path> s = Files.list(mods)) {
            jars = s.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
        for (Path jar : jars) {
            try {
                Path root = FileSystems.newFileSystem(jar).getPath("/");
                PluginManifest m = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create()
                        .fromJson(Files.readString(root.resolve("manifest.json")), PluginManifest.class);
                String id = m.group + ":" + m.name;
                if (m.includesAssetPack) AssetModule.get().registerPack(id, root, m, AssetPack.PackSource.MODS);
                ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, HytaleServer.class.getClassLoader());
                JavaPlugin plugin = (JavaPlugin) Class.forName(m.main, true, loader)
                        .getConstructor(JavaPluginInit.class)
                        .newInstance(new JavaPluginInit(m, jar, mods.resolve(m.group + "_" + m.name), server));
                plugin.setup();
                plugins.add(plugin);
                HytaleServer.print("[server] loaded " + id + " " + m.version);
            } catch (Exception e) {
                HytaleServer.print("[server] plugin " + jar.getFileName() + " failed to start: " + e);
            }
        }
    }

    public void shutdownAll() {
        for (JavaPlugin p : plugins) p.shutdown();
    }
}
