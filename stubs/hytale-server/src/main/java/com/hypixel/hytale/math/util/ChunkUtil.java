// Stand-in for the Hytale game server (not the real API): chunk columns are 32 x 32 blocks.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private ChunkUtil() { }

    /** chunk x in the high 32 bits, chunk z in the low 32 bits */
    public static long indexChunkFromBlock(int x, int z) {
        return ((long) (x >> 5) << 32) | ((z >> 5) & 0xFFFFFFFFL);
    }
}
