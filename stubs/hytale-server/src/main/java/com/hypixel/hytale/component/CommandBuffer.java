// Stand-in for the Hytale game server (not the real API): what a system reads through while it runs.
package com.hypixel.hytale.component;

public class CommandBuffer<S> {
    private final Store<S> store;

    public CommandBuffer(Store<S> store) { this.store = store; }

    public <T> T getComponent(Ref<S> ref, ComponentType<S, T> type) { return store.getComponent(ref, type); }

    public S getExternalData() { return store.getExternalData(); }
}
