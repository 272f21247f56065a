/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.protocol;

/** Whether a player may fly. */
public enum FlyMode {
    Disabled,
    Enabled
}
