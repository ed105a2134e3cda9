// Stand-in for the Hytale game server (not the real API): 32 x 32 x 32 cells of a chunk: block type index,
// rotation and filler value of each.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class BlockSection {
    private static final ComponentType<ChunkStore, BlockSection> TYPE =
            new ComponentType<>("BlockSection", BlockSection.class, null);

    /** chunk x, section y and chunk z, in units of 32 blocks */
    public final int cx, sy, cz;
    private final int[] blocks = new int[32 * 32 * 32];
    private final byte[] rotations = new byte[32 * 32 * 32];
    private final int[] fillers = new int[32 * 32 * 32];

    public BlockSection(int cx, int sy, int cz) {
        this.cx = cx;
        this.sy = sy;
        this.cz = cz;
    }

    public static ComponentType<ChunkStore, BlockSection> getComponentType() { return TYPE; }

    public static int indexOf(int x, int y, int z) { return (y & 31) << 10 | (z & 31) << 5 | (x & 31); }

    public int get(int index) { return blocks[index]; }

    public int getRotationIndex(int index) { return rotations[index]; }

    public int getRotationIndex(int x, int y, int z) { return rotations[indexOf(x, y, z)]; }

    public int getFiller(int x, int y, int z) { return fillers[indexOf(x, y, z)]; }

    public void set(int index, int block, int rotation, int filler) {
        blocks[index] = block;
        rotations[index] = (byte) rotation;
        fillers[index] = filler;
    }
}
