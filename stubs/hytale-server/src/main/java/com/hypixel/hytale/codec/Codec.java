// Stand-in for the Hytale game server (not the real API): turns a value into JSON and back.
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public interface Codec<T> {

    Codec<String> STRING = new Codec<>() {
        public JsonElement encode(String value) { return new JsonPrimitive(value); }
        public String decode(JsonElement json) { return json.getAsString(); }
    };

    JsonElement encode(T value);

    T decode(JsonElement json);
}
