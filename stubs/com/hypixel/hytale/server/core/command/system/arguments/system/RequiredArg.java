/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

/** A positional argument that must be given. */
public class RequiredArg<T> {

    private final String name;
    private final ArgumentType<T> type;

    public RequiredArg(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public T parse(String text) {
        return type.parse(text);
    }
}
