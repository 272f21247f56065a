/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.codec;

/** Reads a value from the text a client sends. */
public interface Codec<T> {

    Codec<String> STRING = text -> text;

    T decode(String text);
}
