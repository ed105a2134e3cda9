// Stand-in for the Hytale game server (not the real API): a registered asset pack, a folder or a jar root.
package com.hypixel.hytale.assetstore;

import java.nio.file.Path;

public class AssetPack {
    public enum PackSource { MODS }

    private final String id;
    private final Path root;

    public AssetPack(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    public String getId() { return id; }

    public Path getRoot() { return root; }
}
