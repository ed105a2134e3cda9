// Stand-in for the Hytale game server (not the real API): the model an entity is drawn with.
package com.hypixel.hytale.protocol;

public class Model {
    public String assetId, model, texture;
    public float scale;

    public Model(String assetId, String model, String texture, float scale) {
        this.assetId = assetId;
        this.model = model;
        this.texture = texture;
        this.scale = scale;
    }

    public Model(Model other) { this(other.assetId, other.model, other.texture, other.scale); }
}
