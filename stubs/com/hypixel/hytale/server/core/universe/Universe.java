/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The server's worlds by name. */
public class Universe {

    private static volatile Universe instance = new Universe();

    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    public static Universe get() {
        return instance;
    }

    /** A fresh universe for a server that starts. */
    public static Universe reset() {
        instance = new Universe();
        return instance;
    }

    public void addWorld(World world) {
        worlds.put(world.getName(), world);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public PlayerRef getPlayer(UUID uuid) {
        for (World world : worlds.values()) {
            for (PlayerRef player : world.getPlayerRefs()) {
                if (player.getUuid().equals(uuid)) return player;
            }
        }
        return null;
    }
}
