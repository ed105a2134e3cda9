// Stand-in for the Hytale game server (not the real API): moves an entity.
package com.hypixel.hytale.protocol;

public class TransformUpdate extends ComponentUpdate {
    public ModelTransform transform;

    public TransformUpdate(ModelTransform transform) { this.transform = transform; }
}
