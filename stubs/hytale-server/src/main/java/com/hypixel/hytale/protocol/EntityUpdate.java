// Stand-in for the Hytale game server (not the real API): the updated components of one network entity.
package com.hypixel.hytale.protocol;

public class EntityUpdate {
    public int networkId;
    public int[] removed;
    public ComponentUpdate[] updates;

    public EntityUpdate(int networkId, int[] removed, ComponentUpdate[] updates) {
        this.networkId = networkId;
        this.removed = removed;
        this.updates = updates;
    }
}
