// Stand-in for the Hytale game server (not the real API): the elements a page binds and what each sends.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.LinkedHashMap;
import java.util.Map;

public class UIEventBuilder {
    private final Map<String, EventData> bindings = new LinkedHashMap<>();

    public void addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.put(selector, data);
    }

    public Map<String, EventData> getBindings() { return bindings; }
}
