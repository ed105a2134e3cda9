// Stand-in for the Hytale game server (not the real API): packs the offset of a filler cell from the origin
// of its block, 10 signed bits per axis; 0 marks the origin itself.
package com.hypixel.hytale.server.core.util;

public final class FillerBlockUtil {
    private FillerBlockUtil() { }

    public static int pack(int x, int y, int z) { return (x & 0x3FF) | (y & 0x3FF) << 10 | (z & 0x3FF) << 20; }

    public static int unpackX(int filler) { return filler << 22 >> 22; }

    public static int unpackY(int filler) { return filler << 12 >> 22; }

    public static int unpackZ(int filler) { return filler << 2 >> 22; }
}
