// Stand-in for the Hytale game server (not the real API): holds the entities of one kind and their
// components, and runs the registered systems: ref systems when an entity that matches their query
// is added or removed, event systems when an event is invoked on a matching entity, ticking systems
// on every tick for each matching entity.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.QuerySystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store<S> {
    private final S externalData;
    private final ComponentRegistry<S> registry;
    private final Set<Ref<S>> entities = new LinkedHashSet<>();

    public Store(S externalData, ComponentRegistry<S> registry) {
        this.externalData = externalData;
        this.registry = registry;
    }

    public S getExternalData() { return externalData; }

    public <T> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        return ref == null || !ref.valid ? null : type.cast(ref.components.get(type));
    }

    public <T> void addComponent(Ref<S> ref, ComponentType<S, T> type, T component) {
        ref.components.put(type, component);
    }

    public Ref<S> addEntity(Map<ComponentType<S, ?>, Object> components, AddReason reason) {
        Ref<S> ref = new Ref<>(this);
        ref.components.putAll(components);
        entities.add(ref);
        for (QuerySystem<S> s : matching(ref)) {
            if (s instanceof RefSystem<S> rs) rs.onEntityAdded(ref, reason, this, new CommandBuffer<>(this));
        }
        return ref;
    }

    public void removeEntity(Ref<S> ref, RemoveReason reason) {
        if (!ref.valid) return;
        for (QuerySystem<S> s : matching(ref)) {
            if (s instanceof RefSystem<S> rs) rs.onEntityRemove(ref, reason, this, new CommandBuffer<>(this));
        }
        entities.remove(ref);
        ref.valid = false;
    }

    /** Runs the event systems for this event whose query matches the entity. */
    public void invoke(Ref<S> ref, Object event) {
        for (QuerySystem<S> s : matching(ref)) {
            if (s instanceof EntityEventSystem<S, ?> es && es.getEventType().isInstance(event)) {
                handle(es, ref, event);
            }
        }
    }

    private <E> void handle(EntityEventSystem<S, E> system, Ref<S> ref, Object event) {
        system.handle(0, new ArchetypeChunk<>(this, List.of(ref)), this, new CommandBuffer<>(this),
                system.getEventType().cast(event));
    }

    public void tick(float dt) {
        for (QuerySystem<S> s : registry.systems) {
            if (!(s instanceof EntityTickingSystem<S> ts)) continue;
            for (Ref<S> ref : new ArrayList<>(entities)) {
                if (ref.valid && ts.getQuery().test(ref.components.keySet())) {
                    ts.tick(dt, 0, new ArchetypeChunk<>(this, List.of(ref)), this, new CommandBuffer<>(this));
                }
            }
        }
    }

    private List<QuerySystem<S>> matching(Ref<S> ref) {
        List<QuerySystem<S>> out = new ArrayList<>();
        for (QuerySystem<S> s : registry.systems) if (s.getQuery().test(ref.components.keySet())) out.add(s);
        return out;
    }
}
