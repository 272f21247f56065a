/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.component;

/** A handle on an entity of a store; no longer valid once the entity is removed. */
public final class Ref<ECS> {

    private final Store<ECS> store;

    Ref(Store<ECS> store) {
        this.store = store;
    }

    public boolean isValid() {
        return store.contains(this);
    }
}
