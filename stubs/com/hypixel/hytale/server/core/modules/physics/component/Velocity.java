/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.modules.physics.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

/** The velocity an entity was given this tick, in blocks per second. */
public class Velocity {

    private static final ComponentType<EntityStore, Velocity> TYPE = new ComponentType<>();

    private final Vector3d velocity = new Vector3d();
    private boolean setThisTick;

    public static ComponentType<EntityStore, Velocity> getComponentType() {
        return TYPE;
    }

    /** Set replaces the velocity for this tick; the config is not used by the stand-in. */
    public void addInstruction(Vector3d value, Object config, ChangeVelocityType type) {
        velocity.set(value);
        setThisTick = true;
    }

    /** Moves the position by this tick's velocity, if one was set, and clears it. */
    public void move(Vector3d position, double seconds) {
        if (setThisTick) position.fma(seconds, velocity);
        setThisTick = false;
    }
}
