// Stand-in for the Hytale game server (not the real API): a model asset as an entity wears it.
package com.hypixel.hytale.server.core.asset.type.model.config;

public class Model {
    private final ModelAsset asset;
    private final float scale;

    private Model(ModelAsset asset, float scale) {
        this.asset = asset;
        this.scale = scale;
    }

    public static Model createUnitScaleModel(ModelAsset asset) { return new Model(asset, 1f); }

    public com.hypixel.hytale.protocol.Model toPacket() {
        return new com.hypixel.hytale.protocol.Model(asset.id, asset.model, asset.texture, scale);
    }
}
