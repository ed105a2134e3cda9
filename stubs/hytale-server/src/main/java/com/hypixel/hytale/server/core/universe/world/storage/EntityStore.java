// Stand-in for the Hytale game server (not the real API): the entities of a world (its players).
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

public class EntityStore {
    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(World world, ComponentRegistry<EntityStore> registry) {
        this.world = world;
        this.store = new Store<>(this, registry);
    }

    public World getWorld() { return world; }

    public Store<EntityStore> getStore() { return store; }
}
