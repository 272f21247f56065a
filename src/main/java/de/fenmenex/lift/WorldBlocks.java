package de.fenmenex.lift;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

/** Block access of the plugin: each call hands on to the world or the chunk that holds the block. */
final class WorldBlocks {

    private WorldBlocks() {
    }

    static BlockType getBlockType(World world, int x, int y, int z) {
        return world.getBlockType(x, y, z);
    }

    /** plain set by block key, rotation 0 */
    static void setBlock(World world, int x, int y, int z, String key) {
        world.setBlock(x, y, z, key);
    }

    /**
     * Looks up the chunk from x and z only, so y plays no part. Unlike the key overload above,
     * this passes index, rotation, filler and settings on as given.
     */
    static void setBlock(World world, int x, int y, int z, int index, BlockType type, int rotation, int filler, int settings) {
        getChunk(world, ChunkUtil.indexChunkFromBlock(x, z)).setBlock(x, y, z, index, type, rotation, filler, settings);
    }

    static WorldChunk getChunk(World world, long index) {
        return world.getChunk(index);
    }

    static WorldChunk getChunkIfInMemory(World world, long index) {
        return world.getChunkIfInMemory(index);
    }

    /**
     * Reads the rotation through getChunk, not getChunkIfInMemory.
     */
    static int getRotationIndex(World world, int x, int y, int z) {
        return getChunk(world, ChunkUtil.indexChunkFromBlock(x, z)).getRotationIndex(x, y, z);
    }
}
