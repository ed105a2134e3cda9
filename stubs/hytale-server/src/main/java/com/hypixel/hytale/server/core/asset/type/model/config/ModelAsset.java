// Stand-in for the Hytale game server (not the real API): a model asset from Server/Models: its model and
// default texture.
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.assetstore.map.AssetMap;

public class ModelAsset {
    private static final AssetMap<ModelAsset> ASSETS = new AssetMap<>();

    final String id, model, texture;

    public ModelAsset(String id, String model, String texture) {
        this.id = id;
        this.model = model;
        this.texture = texture;
    }

    public static AssetMap<ModelAsset> getAssetMap() { return ASSETS; }
}
