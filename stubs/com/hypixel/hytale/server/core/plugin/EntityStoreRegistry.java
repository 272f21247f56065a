/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The entity systems a plugin registers. */
public class EntityStoreRegistry {

    private final List<EntityEventSystem<EntityStore, ?>> systems = new CopyOnWriteArrayList<>();

    public void registerSystem(EntityEventSystem<EntityStore, ?> system) {
        systems.add(system);
    }

    public List<EntityEventSystem<EntityStore, ?>> getSystems() {
        return systems;
    }
}
