// Stand-in for the Hytale game server (not the real API): the loaded assets of one kind by id, each
// remembering its pack; an id keeps the index it first got, so numeric block ids stay valid.
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AssetMap<T> {
    private final List<String> ids = new ArrayList<>();
    private final Map<String, T> assets = new LinkedHashMap<>();
    private final Map<String, String> packs = new HashMap<>();

    public synchronized T getAsset(String id) { return assets.get(id); }

    public synchronized T getAsset(int index) {
        return index >= 0 && index < ids.size() ? assets.get(ids.get(index)) : null;
    }

    public synchronized int getIndex(String id) { return ids.indexOf(id); }

    public synchronized Map<String, T> getAssetMap() { return new LinkedHashMap<>(assets); }

    public synchronized void put(String pack, String id, T asset) {
        if (!ids.contains(id)) ids.add(id);
        assets.put(id, asset);
        packs.put(id, pack);
    }

    public synchronized void removePack(String pack) {
        packs.entrySet().removeIf(e -> {
            if (!e.getValue().equals(pack)) return false;
            assets.remove(e.getKey());
            return true;
        });
    }

    public synchronized void clear() {
        ids.clear();
        assets.clear();
        packs.clear();
    }
}
