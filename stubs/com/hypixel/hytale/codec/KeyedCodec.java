/* Stand-in of the game server (it cannot be had here), written from what FenmenexLift calls; not the server's code. */
package com.hypixel.hytale.codec;

/** A codec for the value under one key. */
public class KeyedCodec<T> {

    private final String key;
    private final Codec<T> codec;
    private final boolean required;

    public KeyedCodec(String key, Codec<T> codec, boolean required) {
        this.key = key;
        this.codec = codec;
        this.required = required;
    }

    public String getKey() {
        return key;
    }

    public Codec<T> getCodec() {
        return codec;
    }

    public boolean isRequired() {
        return required;
    }
}
