/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.protocol.packets.interface_;

/** How a custom page may be closed. */
public enum CustomPageLifetime {
    CanDismiss
}
