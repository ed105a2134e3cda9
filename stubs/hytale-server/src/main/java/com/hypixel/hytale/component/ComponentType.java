// Stand-in for the Hytale game server (not the real API): a registered component type; as a query it matches
// the entities that carry it.
package com.hypixel.hytale.component;

import com.google.gson.JsonElement;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public class ComponentType<S, T> implements Query<S> {
    private final Class<T> type;
    private final Codec<T> codec;

    public ComponentType(String id, Class<T> type, Codec<T> codec) {
        this.type = type;
        this.codec = codec;
    }

    public T decode(JsonElement json) { return codec.decode(json); }

    public JsonElement encode(Object component) { return codec.encode(type.cast(component)); }

    T cast(Object component) { return type.cast(component); }

    @Override
    public boolean test(Set<ComponentType<S, ?>> types) { return types.contains(this); }
}
