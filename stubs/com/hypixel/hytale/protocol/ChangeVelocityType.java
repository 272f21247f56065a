/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.protocol;

/** How a velocity instruction applies: Set replaces the velocity. */
public enum ChangeVelocityType {
    Set
}
