/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;

/** A command's parsed arguments and its sender. */
public class CommandContext {

    private final PlayerRef sender;
    private final Map<RequiredArg<?>, Object> values;

    public CommandContext(PlayerRef sender, Map<RequiredArg<?>, Object> values) {
        this.sender = sender;
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> arg) {
        return (T) values.get(arg);
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }
}
