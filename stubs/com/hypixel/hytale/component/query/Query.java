/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.component.query;

/** Which entities a system runs for. */
public interface Query<ECS> {
}
