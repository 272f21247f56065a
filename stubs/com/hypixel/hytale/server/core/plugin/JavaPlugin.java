/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import java.nio.file.Path;

/** A plugin: the server calls setup once it is created and shutdown when the server stops. */
public abstract class JavaPlugin {

    private final JavaPluginInit init;
    private final PluginLogger logger;
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
        this.logger = new PluginLogger(init.manifest.getName());
    }

    protected void setup() {
    }

    protected void shutdown() {
    }

    /** The server's calls. */
    public final void start() {
        setup();
    }

    public final void stop() {
        shutdown();
    }

    public Path getDataDirectory() {
        return init.dataDirectory;
    }

    public PluginManifest getManifest() {
        return init.manifest;
    }

    public PluginLogger getLogger() {
        return logger;
    }

    public EntityStoreRegistry getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }
}
