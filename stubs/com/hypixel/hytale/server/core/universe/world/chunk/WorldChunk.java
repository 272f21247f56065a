/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 32 by 32 columns of blocks: a block index and a rotation per position, Empty where nothing was set. */
public class WorldChunk {

    private final Map<Long, int[]> blocks = new ConcurrentHashMap<>();

    private static long key(int x, int y, int z) {
        return ((long) y << 10) | ((z & 31) << 5) | (x & 31);
    }

    public BlockType getBlockType(int x, int y, int z) {
        int[] block = blocks.get(key(x, y, z));
        return BlockType.getAssetMap().getAsset(block == null ? BlockType.getAssetMap().getIndex("Empty") : block[0]);
    }

    /** Filler and settings (multi-block parts, particles) have no effect in the stand-in. */
    public void setBlock(int x, int y, int z, int index, BlockType type, int rotation, int filler, int settings) {
        blocks.put(key(x, y, z), new int[]{index, rotation});
    }

    public int getRotationIndex(int x, int y, int z) {
        int[] block = blocks.get(key(x, y, z));
        return block == null ? 0 : block[1];
    }
}
