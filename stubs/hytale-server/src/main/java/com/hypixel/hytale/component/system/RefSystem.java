// Stand-in for the Hytale game server (not the real API): told when a matching entity is added or removed.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;

public abstract class RefSystem<S> implements QuerySystem<S> {
    public abstract void onEntityAdded(Ref<S> ref, AddReason reason, Store<S> store, CommandBuffer<S> buffer);

    public abstract void onEntityRemove(Ref<S> ref, RemoveReason reason, Store<S> store, CommandBuffer<S> buffer);
}
