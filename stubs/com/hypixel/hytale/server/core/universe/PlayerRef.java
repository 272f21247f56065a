/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/** A connected player: its id, its connection and what it is told, which is printed. */
public class PlayerRef {

    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();

    private final UUID uuid;
    private final PacketHandler packetHandler = new PacketHandler();

    public PlayerRef(UUID uuid) {
        this.uuid = uuid;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    public void sendMessage(Message message) {
        HytaleServer.print("[Player] " + message.getRawText());
    }
}
