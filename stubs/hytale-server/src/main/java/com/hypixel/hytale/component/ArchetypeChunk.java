// Stand-in for the Hytale game server (not the real API): the entities a system is handed, by index.
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<S> {
    private final Store<S> store;
    private final List<Ref<S>> refs;

    public ArchetypeChunk(Store<S> store, List<Ref<S>> refs) {
        this.store = store;
        this.refs = refs;
    }

    public <T> T getComponent(int index, ComponentType<S, T> type) { return store.getComponent(refs.get(index), type); }

    public Ref<S> getReferenceTo(int index) { return refs.get(index); }
}
