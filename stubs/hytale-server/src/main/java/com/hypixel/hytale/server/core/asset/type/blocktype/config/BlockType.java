// Stand-in for the Hytale game server (not the real API): a block type, read from the BlockType of an
// item definition: its size in cells (the cells other than the origin become fillers) and the
// components its block entity carries.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.map.AssetMap;

public class BlockType {
    private static final AssetMap<BlockType> ASSETS = new AssetMap<>();

    private final String id;
    private final int[] size;
    private final JsonObject components;

    public BlockType(String id, int[] size, JsonObject components) {
        this.id = id;
        this.size = size;
        this.components = components;
    }

    public static AssetMap<BlockType> getAssetMap() { return ASSETS; }

    public String getId() { return id; }

    public int[] getSize() { return size; }

    /** component id -> its definition, null when the block has no block entity */
    public JsonObject getBlockEntityComponents() { return components; }
}
