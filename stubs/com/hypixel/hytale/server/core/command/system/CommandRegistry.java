/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractWorldCommand;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The commands a plugin registers, by name. */
public class CommandRegistry {

    private final Map<String, AbstractWorldCommand> commands = new ConcurrentHashMap<>();

    public void registerCommand(AbstractWorldCommand command) {
        commands.put(command.getName().toLowerCase(), command);
    }

    public AbstractWorldCommand find(String name) {
        return commands.get(name.toLowerCase());
    }
}
