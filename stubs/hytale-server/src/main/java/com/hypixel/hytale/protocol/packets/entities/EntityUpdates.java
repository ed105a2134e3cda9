// Stand-in for the Hytale game server (not the real API): despawns the removed network entities and
// spawns or updates the others.
package com.hypixel.hytale.protocol.packets.entities;

import com.hypixel.hytale.protocol.EntityUpdate;
import com.hypixel.hytale.protocol.Packet;

public class EntityUpdates extends Packet {
    public int[] removed;
    public EntityUpdate[] updates;

    public EntityUpdates(int[] removed, EntityUpdate[] updates) {
        this.removed = removed;
        this.updates = updates;
    }
}
