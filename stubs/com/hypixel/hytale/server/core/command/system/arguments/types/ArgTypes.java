/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.command.system.arguments.types;

/** The argument types the plugin uses. */
public final class ArgTypes {

    public static final ArgumentType<String> STRING = text -> text;
    public static final ArgumentType<Double> DOUBLE = Double::valueOf;

    private ArgTypes() {
    }
}
