/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import org.joml.Vector3i;

/** A player breaks the block at a position. */
public class BreakBlockEvent extends CancellableEcsEvent {

    private final Vector3i targetBlock;

    public BreakBlockEvent(Vector3i targetBlock) {
        this.targetBlock = targetBlock;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }
}
