// Stand-in for the Hytale game server (not the real API): runs on every world tick for each matching entity.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.QuerySystem;

public abstract class EntityTickingSystem<S> implements QuerySystem<S> {
    public abstract boolean isParallel(int archetypeChunkSize, int taskCount);

    public abstract void tick(float dt, int index, ArchetypeChunk<S> chunk, Store<S> store, CommandBuffer<S> buffer);
}
