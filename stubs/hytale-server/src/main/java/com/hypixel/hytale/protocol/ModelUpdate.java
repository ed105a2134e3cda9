// Stand-in for the Hytale game server (not the real API): sets the model of an entity.
package com.hypixel.hytale.protocol;

public class ModelUpdate extends ComponentUpdate {
    public Model model;
    public float entityScale;

    public ModelUpdate(Model model, float entityScale) {
        this.model = model;
        this.entityScale = entityScale;
    }
}
