/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.component.dependency;

/** An ordering constraint of a system. */
public interface Dependency<ECS> {
}
