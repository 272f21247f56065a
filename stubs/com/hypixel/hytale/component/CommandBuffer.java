/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.component;

/** Deferred entity changes of a system; the plugin queues none. */
public class CommandBuffer<ECS> {
}
