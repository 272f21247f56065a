/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.server.core.command.system.arguments.types;

/** Reads an argument from its typed text; throws on text it cannot read. */
public interface ArgumentType<T> {

    T parse(String text);
}
