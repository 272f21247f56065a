/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.math.shape;

import org.joml.Vector3d;

/** An axis-aligned box within a block, 0..1 on each axis. */
public class Box {

    public final Vector3d min;
    public final Vector3d max;

    public Box(Vector3d min, Vector3d max) {
        this.min = min;
        this.max = max;
    }
}
