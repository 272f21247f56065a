/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.component;

import java.util.List;

/** The entities a system is handed, by index. */
public class ArchetypeChunk<ECS> {

    private final Store<ECS> store;
    private final List<Ref<ECS>> refs;

    public ArchetypeChunk(Store<ECS> store, List<Ref<ECS>> refs) {
        this.store = store;
        this.refs = refs;
    }

    public <T> T getComponent(int index, ComponentType<ECS, T> type) {
        return store.getComponent(refs.get(index), type);
    }

    public Ref<ECS> getReferenceTo(int index) {
        return refs.get(index);
    }
}
