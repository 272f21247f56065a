/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.server.core.HytaleServer;

/** A player's connection; the stand-in's client prints what it is sent. */
public class PacketHandler {

    public void write(Object packet) {
        HytaleServer.print("[Client] " + packet);
    }
}
