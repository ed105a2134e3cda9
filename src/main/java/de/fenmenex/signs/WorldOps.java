package de.fenmenex.signs;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

/** The few world and chunk lookups the plugin makes, in one place. */
final class WorldOps {

    private WorldOps() { }

    /** null when the chunk is not loaded; nothing is loaded here */
    @Nullable
    static WorldChunk getChunkIfInMemory(World world, long chunkIndex) {
        return world.getChunkStore().getChunkIfInMemory(chunkIndex);
    }

    /** the section of the chunk that holds height y */
    static BlockSection sectionAtBlockY(World world, Ref<ChunkStore> chunkRef, int y) {
        return world.getChunkStore().getSection(chunkRef, y);
    }

    static BlockType getBlockType(World world, int x, int y, int z) {
        return world.getBlockType(x, y, z);
    }

    /** the block state entity of the block, null where it has none */
    @Nullable
    static Ref<ChunkStore> getBlockComponentEntity(World world, int x, int y, int z) {
        return world.getBlockComponentEntity(x, y, z);
    }

    /** "Empty" clears the block */
    static void setBlock(World world, int x, int y, int z, String blockTypeId) {
        world.setBlock(x, y, z, blockTypeId);
    }

    /** loads the chunk if needed */
    static CompletableFuture<Ref<ChunkStore>> getChunkRefAsync(World world, long chunkIndex) {
        return world.getChunkStore().getChunkReferenceAsync(chunkIndex);
    }

    @Nullable
    static Ref<ChunkStore> chunkRef(World world, long chunkIndex) {
        return world.getChunkStore().getChunkReference(chunkIndex);
    }

    static void setTicking(World world, Ref<ChunkStore> chunkRef, boolean ticking) {
        world.getChunkStore().setTicking(chunkRef, ticking);
    }
}
