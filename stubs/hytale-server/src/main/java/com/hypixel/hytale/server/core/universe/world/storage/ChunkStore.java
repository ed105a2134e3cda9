// Stand-in for the Hytale game server (not the real API): the chunks of a world and their block state
// entities. A block type larger than one cell fills its other cells (turned with the block's
// rotation) with fillers; a block type whose definition names block entity components gets a block
// state entity with BlockStateInfo and those components, made with their registered codecs. Chunks
// load on demand from the world folder, one file each, and a chunk marked as needing saving is
// written back at save.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.util.FillerBlockUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.joml.Vector3d;

public class ChunkStore {
    public static final int SECTIONS = 10;   // heights 0 to 319

    private final World world;
    private final Store<ChunkStore> store;
    private final ComponentRegistry<ChunkStore> registry;
    private final Path folder;
    private final Map<Long, WorldChunk> chunks = new LinkedHashMap<>();
    private final Map<String, Ref<ChunkStore>> blockEntities = new HashMap<>();

    public ChunkStore(World world, ComponentRegistry<ChunkStore> registry, Path folder) {
        this.world = world;
        this.registry = registry;
        this.folder = folder;
        this.store = new Store<>(this, registry);
    }

    public World getWorld() { return world; }

    public Store<ChunkStore> getStore() { return store; }

    public WorldChunk getChunkIfInMemory(long index) { return chunks.get(index); }

    public Ref<ChunkStore> getChunkReference(long index) {
        WorldChunk c = chunks.get(index);
        return c == null ? null : c.getReference();
    }

    /** Loads the chunk on the world thread. */
    public CompletableFuture<Ref<ChunkStore>> getChunkReferenceAsync(long index) {
        CompletableFuture<Ref<ChunkStore>> f = new CompletableFuture<>();
        world.execute(() -> f.complete(loadChunk(index).getReference()));
        return f;
    }

    public void setTicking(Ref<ChunkStore> chunkRef, boolean ticking) {
        store.getComponent(chunkRef, WorldChunk.TYPE).ticking = ticking;
    }

    public BlockSection getSection(Ref<ChunkStore> chunkRef, int y) {
        Ref<ChunkStore> section = store.getComponent(chunkRef, WorldChunk.TYPE).sections[y >> 5];
        return store.getComponent(section, BlockSection.getComponentType());
    }

    public Ref<ChunkStore> getBlockEntity(int x, int y, int z) { return blockEntities.get(key(x, y, z)); }

    public BlockType getBlockType(int x, int y, int z) {
        return BlockType.getAssetMap().getAsset(section(x, y, z).get(BlockSection.indexOf(x, y, z)));
    }

    /** Loads the chunk from its file, or makes it empty, when it is not in memory yet. */
    public WorldChunk loadChunk(long index) {
        WorldChunk chunk = chunks.get(index);
        if (chunk != null) return chunk;
        int cx = (int) (index >> 32), cz = (int) index;
        @SuppressWarnings("unchecked")
        Ref<ChunkStore>[] sections = new Ref[SECTIONS];
        for (int s = 0; s < SECTIONS; s++) {
            sections[s] = store.addEntity(Map.of(BlockSection.getComponentType(), new BlockSection(cx, s, cz)),
                    AddReason.LOAD);
        }
        chunk = new WorldChunk(index, sections);
        chunk.setReference(store.addEntity(Map.of(WorldChunk.TYPE, chunk), AddReason.LOAD));
        chunks.put(index, chunk);
        Path file = chunkFile(index);
        if (Files.exists(file)) {
            try {
                for (JsonElement e : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                    JsonObject b = e.getAsJsonObject();
                    JsonArray p = b.getAsJsonArray("Pos");
                    setBlock(p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt(),
                            b.get("Block").getAsString(), b.get("Rotation").getAsInt(),
                            b.getAsJsonObject("Components"), AddReason.LOAD);
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            chunk.needsSaving = false;
        }
        return chunk;
    }

    /**
     * Sets the block, clearing whatever block covered its cells before; "Empty" only clears.
     * saved = the block entity's components as they were saved, null for a fresh block.
     */
    public void setBlock(int x, int y, int z, String blockTypeId, int rotation, JsonObject saved, AddReason reason) {
        BlockType type = BlockType.getAssetMap().getAsset(blockTypeId);
        if (type == null) throw new IllegalArgumentException("unknown block type " + blockTypeId);
        List<int[]> cells = cells(type, rotation);
        for (int[] c : cells) clear(x + c[0], y + c[1], z + c[2]);
        if ("Empty".equals(blockTypeId)) return;
        int block = BlockType.getAssetMap().getIndex(blockTypeId);
        for (int[] c : cells) {
            section(x + c[0], y + c[1], z + c[2]).set(BlockSection.indexOf(x + c[0], y + c[1], z + c[2]), block,
                    rotation, c == cells.get(0) ? 0 : FillerBlockUtil.pack(c[0], c[1], c[2]));
        }
        if (type.getBlockEntityComponents() == null) return;
        WorldChunk chunk = loadChunk(ChunkUtil.indexChunkFromBlock(x, z));
        Map<ComponentType<ChunkStore, ?>, Object> components = new LinkedHashMap<>();
        components.put(BlockModule.BlockStateInfo.getComponentType(),
                new BlockModule.BlockStateInfo(chunk.sections[y >> 5], BlockSection.indexOf(x, y, z)));
        for (Map.Entry<String, JsonElement> e : type.getBlockEntityComponents().entrySet()) {
            ComponentType<ChunkStore, ?> t = registry.getComponentType(e.getKey());
            JsonElement data = saved != null && saved.has(e.getKey()) ? saved.get(e.getKey()) : e.getValue();
            if (t != null) components.put(t, t.decode(data));
        }
        blockEntities.put(key(x, y, z), store.addEntity(components, reason));
    }

    /** Removes the block that covers this cell, all its cells and its block state entity. */
    private void clear(int x, int y, int z) {
        BlockSection s = section(x, y, z);
        int filler = s.getFiller(x, y, z);
        int ox = x - FillerBlockUtil.unpackX(filler), oy = y - FillerBlockUtil.unpackY(filler),
                oz = z - FillerBlockUtil.unpackZ(filler);
        BlockSection os = section(ox, oy, oz);
        int index = BlockSection.indexOf(ox, oy, oz);
        if (os.get(index) == 0) return;
        Ref<ChunkStore> entity = blockEntities.remove(key(ox, oy, oz));
        if (entity != null) store.removeEntity(entity, RemoveReason.REMOVE);
        for (int[] c : cells(BlockType.getAssetMap().getAsset(os.get(index)), os.getRotationIndex(index))) {
            section(ox + c[0], oy + c[1], oz + c[2]).set(BlockSection.indexOf(ox + c[0], oy + c[1], oz + c[2]), 0, 0, 0);
        }
    }

    /** the cells of a block type as offsets from its origin, the origin first */
    private static List<int[]> cells(BlockType type, int rotation) {
        List<int[]> out = new ArrayList<>();
        int[] size = type == null ? new int[] {1, 1, 1} : type.getSize();
        for (int dy = 0; dy < size[1]; dy++) {
            for (int dx = 0; dx < size[0]; dx++) {
                for (int dz = 0; dz < size[2]; dz++) {
                    Vector3d v = new Vector3d(dx, dy, dz);
                    RotationTuple.get(rotation & 3).applyRotationTo(v);
                    out.add(new int[] {(int) Math.round(v.x), dy, (int) Math.round(v.z)});
                }
            }
        }
        return out;
    }

    private BlockSection section(int x, int y, int z) {
        if (y < 0 || y >= SECTIONS * 32) throw new IllegalArgumentException("height " + y + " outside the world");
        WorldChunk chunk = loadChunk(ChunkUtil.indexChunkFromBlock(x, z));
        chunk.markNeedsSaving();
        return store.getComponent(chunk.sections[y >> 5], BlockSection.getComponentType());
    }

    private static String key(int x, int y, int z) { return x + "," + y + "," + z; }

    private Path chunkFile(long index) { return folder.resolve((int) (index >> 32) + "_" + (int) index + ".json"); }

    /** Writes every chunk that needs saving: its origin blocks and their block entity components. */
    public void save() throws IOException {
        Files.createDirectories(folder);
        for (WorldChunk chunk : chunks.values()) {
            if (!chunk.needsSaving) continue;
            JsonArray blocks = new JsonArray();
            for (Ref<ChunkStore> sectionRef : chunk.sections) {
                BlockSection s = store.getComponent(sectionRef, BlockSection.getComponentType());
                for (int i = 0; i < 32 * 32 * 32; i++) {
                    int x = s.cx * 32 + (i & 31), y = s.sy * 32 + (i >> 10), z = s.cz * 32 + (i >> 5 & 31);
                    if (s.get(i) == 0 || s.getFiller(x, y, z) != 0) continue;
                    JsonObject b = new JsonObject();
                    JsonArray pos = new JsonArray();
                    pos.add(x);
                    pos.add(y);
                    pos.add(z);
                    b.add("Pos", pos);
                    BlockType type = BlockType.getAssetMap().getAsset(s.get(i));
                    b.addProperty("Block", type.getId());
                    b.addProperty("Rotation", s.getRotationIndex(i));
                    Ref<ChunkStore> entity = blockEntities.get(key(x, y, z));
                    if (entity != null && type.getBlockEntityComponents() != null) {
                        JsonObject components = new JsonObject();
                        for (String id : type.getBlockEntityComponents().keySet()) {
                            ComponentType<ChunkStore, ?> t = registry.getComponentType(id);
                            Object c = t == null ? null : store.getComponent(entity, t);
                            if (c != null) components.add(id, t.encode(c));
                        }
                        b.add("Components", components);
                    }
                    blocks.add(b);
                }
            }
            Files.writeString(chunkFile(chunk.index), blocks.toString());
            chunk.needsSaving = false;
        }
    }

    /** Loads every chunk that has a file. */
    public void loadSaved() throws IOException {
        if (!Files.isDirectory(folder)) return;
        try (var files = Files.list(folder)) {
            for (Path f : files.sorted().toList()) {
                String[] xz = f.getFileName().toString().replace(".json", "").split("_");
                loadChunk(ChunkUtil.indexChunkFromBlock(Integer.parseInt(xz[0]) << 5, Integer.parseInt(xz[1]) << 5));
            }
        }
    }
}
