/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.HytaleServer;

/** A plugin's log: each line is printed with the plugin's name. */
public class PluginLogger {

    private final String name;

    PluginLogger(String name) {
        this.name = name;
    }

    public PluginLogger atInfo() {
        return this;
    }

    public PluginLogger atWarning() {
        return this;
    }

    public void log(String message) {
        HytaleServer.print("[" + name + "] " + message);
    }
}
