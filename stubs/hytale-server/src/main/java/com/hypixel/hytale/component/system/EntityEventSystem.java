// Stand-in for the Hytale game server (not the real API): handles one event type invoked on an entity.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;

import java.util.Set;

public abstract class EntityEventSystem<S, E> implements QuerySystem<S> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) { this.eventType = eventType; }

    public Class<E> getEventType() { return eventType; }

    public abstract Set<Dependency<S>> getDependencies();

    public abstract void handle(int index, ArchetypeChunk<S> chunk, Store<S> store, CommandBuffer<S> buffer, E event);
}
