/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.entity.entities.player.movement;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player's movement settings; update sends them to the player's client. */
public class MovementManager {

    private static final ComponentType<EntityStore, MovementManager> TYPE = new ComponentType<>();

    private final MovementSettings settings = new MovementSettings();

    public static ComponentType<EntityStore, MovementManager> getComponentType() {
        return TYPE;
    }

    public MovementSettings getSettings() {
        return settings;
    }

    public void update(PacketHandler packetHandler) {
        packetHandler.write(settings.copy());
    }
}
