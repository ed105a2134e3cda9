// Stand-in for the Hytale game server (not the real API): a loaded chunk column, an entity of the chunk
// store, with its section entities.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class WorldChunk {
    public static final ComponentType<ChunkStore, WorldChunk> TYPE =
            new ComponentType<>("WorldChunk", WorldChunk.class, null);

    public final long index;
    public final Ref<ChunkStore>[] sections;
    private Ref<ChunkStore> reference;
    public boolean ticking = true, needsSaving;

    public WorldChunk(long index, Ref<ChunkStore>[] sections) {
        this.index = index;
        this.sections = sections;
    }

    public Ref<ChunkStore> getReference() { return reference; }

    public void setReference(Ref<ChunkStore> reference) { this.reference = reference; }

    public void markNeedsSaving() { needsSaving = true; }
}
