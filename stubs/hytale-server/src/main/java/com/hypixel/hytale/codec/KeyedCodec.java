// Stand-in for the Hytale game server (not the real API): a codec stored under a key of an object.
package com.hypixel.hytale.codec;

public class KeyedCodec<T> {
    final String key;
    final Codec<T> codec;
    final boolean optional;

    public KeyedCodec(String key, Codec<T> codec) { this(key, codec, false); }

    public KeyedCodec(String key, Codec<T> codec, boolean optional) {
        this.key = key;
        this.codec = codec;
        this.optional = optional;
    }

    public String getKey() { return key; }

    public Codec<T> getCodec() { return codec; }
}
