/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.component.dependency;

import java.util.Set;

/** Orders a system after all others. */
public final class RootDependency<ECS> implements Dependency<ECS> {

    public static <ECS> Set<Dependency<ECS>> lastSet() {
        return Set.of(new RootDependency<>());
    }
}
