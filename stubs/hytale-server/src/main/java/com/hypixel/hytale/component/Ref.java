// Stand-in for the Hytale game server (not the real API): a handle to one entity of a store.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

public class Ref<S> {
    private final Store<S> store;
    final Map<ComponentType<S, ?>, Object> components = new LinkedHashMap<>();
    boolean valid = true;

    Ref(Store<S> store) { this.store = store; }

    public boolean isValid() { return valid; }

    public Store<S> getStore() { return store; }
}
