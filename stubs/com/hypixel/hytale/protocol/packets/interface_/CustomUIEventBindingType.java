/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.protocol.packets.interface_;

/** What a page event binding reacts to: Activating is a click. */
public enum CustomUIEventBindingType {
    Activating
}
