// Stand-in for the Hytale game server (not the real API): the document a page shows and the values it sets.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

public class UICommandBuilder {
    private String document;
    private final Map<String, String> values = new LinkedHashMap<>();

    public void append(String document) { this.document = document; }

    /** the value as the page sends it, quotes escaped with a backslash */
    public void set(String selector, String value) { values.put(selector, value); }

    public String getDocument() { return document; }

    public Map<String, String> getValues() { return values; }
}
