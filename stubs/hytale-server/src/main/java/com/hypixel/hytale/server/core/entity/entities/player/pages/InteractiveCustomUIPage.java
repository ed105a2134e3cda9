// Stand-in for the Hytale game server (not the real API): a page the player answers; the client's events
// are decoded with the page's codec.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class InteractiveCustomUIPage<T> {
    private final BuilderCodec<T> codec;
    PageManager manager;

    public InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) {
        this.codec = codec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder events, Store<EntityStore> store);

    public abstract void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data);

    protected void close() {
        if (manager != null) manager.close(this);
    }

    void receive(Ref<EntityStore> ref, Store<EntityStore> store, JsonObject json) {
        handleDataEvent(ref, store, codec.decode(json));
    }
}
