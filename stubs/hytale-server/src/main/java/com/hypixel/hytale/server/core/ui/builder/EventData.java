// Stand-in for the Hytale game server (not the real API): what a page binding sends back; a key starting with
// "@" names an element value that the client fills in.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventData {
    private final Map<String, String> data = new LinkedHashMap<>();

    public static EventData of(String key, String value) { return new EventData().append(key, value); }

    public EventData append(String key, String value) {
        data.put(key, value);
        return this;
    }

    public Map<String, String> getData() { return data; }
}
