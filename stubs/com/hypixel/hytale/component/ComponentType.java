/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.component;

/** The key a component is stored under. */
public final class ComponentType<ECS, T> {
}
