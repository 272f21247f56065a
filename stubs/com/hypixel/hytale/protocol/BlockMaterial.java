/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.protocol;

/** What a block is made of: Empty blocks are passable. */
public enum BlockMaterial {
    Empty,
    Solid
}
