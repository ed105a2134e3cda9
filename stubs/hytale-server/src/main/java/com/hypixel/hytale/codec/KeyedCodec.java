// Stand-in for the Hytale game server (not the real API): a codec stored under a key of an object.
package com.hypixel.hytale.codec;

public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    /** absent keys are left out on encode and skipped on decode, optional or not */
    public KeyedCodec(String key, Codec<T> codec, boolean optional) { this(key, codec); }

    public String getKey() { return key; }

    public Codec<T> getCodec() { return codec; }
}
