// Stand-in for the Hytale game server (not the real API): a plugin's manifest.json.
package com.hypixel.hytale.server.core.plugin;

public class PluginManifest {
    String group, name, version, main;
    boolean includesAssetPack;

    public String getVersion() { return version; }
}
