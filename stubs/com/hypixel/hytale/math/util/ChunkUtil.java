/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.math.util;

/** Chunks are 32 by 32 columns; a chunk's index packs its x and z. */
public final class ChunkUtil {

    private ChunkUtil() {
    }

    public static long indexChunkFromBlock(int x, int z) {
        return ((long) (x >> 5) << 32) | ((z >> 5) & 0xFFFFFFFFL);
    }
}
