// Stand-in for the Hytale game server (not the real API): the page a player has open, as his client shows
// it. A page whose document is not loaded, or that sets or binds an element its document does not
// name, is refused. A click answers like a client: the binding's data, each "@" key filled from the
// current value of the element it names.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PageManager {
    private final String player;
    private InteractiveCustomUIPage<?> page;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;
    private final Map<String, String> values = new HashMap<>();
    private Map<String, EventData> bindings = Map.of();

    public PageManager(String player) { this.player = player; }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, ui, events, store);
        Set<String> elements = ui.getDocument() == null ? null : AssetModule.get().getView(ui.getDocument());
        if (elements == null) {
            print("page refused: document " + ui.getDocument() + " is not loaded");
            return;
        }
        for (String selector : concat(ui.getValues().keySet(), events.getBindings().keySet())) {
            if (!elements.contains(element(selector))) {
                print("page refused: " + ui.getDocument() + " has no element " + selector);
                return;
            }
        }
        this.page = page;
        this.ref = ref;
        this.store = store;
        page.manager = this;
        values.clear();
        print("page open " + ui.getDocument());
        ui.getValues().forEach((k, v) -> {
            values.put(k, v.replace("\\\"", "\""));
            print("  set " + k + " = " + values.get(k));
        });
        bindings = events.getBindings();
        print("  bound " + String.join(" ", bindings.keySet()));
    }

    void close(InteractiveCustomUIPage<?> closing) {
        if (page != closing) return;
        page = null;
        print("page closed");
    }

    /** sets the value of a field of the open page */
    public void type(String element, String text) {
        if (page == null || !values.containsKey(element + ".Value")) {
            print("no field " + element + " on the open page");
            return;
        }
        values.put(element + ".Value", text);
    }

    /** activates the binding of an element of the open page */
    public void click(String element) {
        EventData data = page == null ? null : bindings.get(element);
        if (data == null) {
            print("no binding " + element + " on the open page");
            return;
        }
        JsonObject json = new JsonObject();
        data.getData().forEach((k, v) -> json.addProperty(k, k.startsWith("@") ? values.getOrDefault(v, "") : v));
        page.receive(ref, store, json);
    }

    private static String element(String selector) {
        int dot = selector.indexOf('.');
        return selector.substring(1, dot < 0 ? selector.length() : dot);
    }

    private static Set<String> concat(Set<String> a, Set<String> b) {
        Set<String> all = new java.util.LinkedHashSet<>(a);
        all.addAll(b);
        return all;
    }

    private void print(String line) { HytaleServer.print("[client " + player + "] " + line); }
}
