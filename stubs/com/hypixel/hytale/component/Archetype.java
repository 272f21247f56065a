/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

/** A set of component types; the empty one asks for none, so it matches every entity. */
public class Archetype<ECS> implements Query<ECS> {

    public static <ECS> Archetype<ECS> empty() {
        return new Archetype<>();
    }
}
