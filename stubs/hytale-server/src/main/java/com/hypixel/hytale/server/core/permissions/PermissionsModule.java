// Stand-in for the Hytale game server (not the real API): the permissions each player holds; "*" = OP.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsModule {
    private static PermissionsModule instance;
    private final Map<UUID, Set<String>> permissions = new ConcurrentHashMap<>();

    public PermissionsModule() { instance = this; }

    public static PermissionsModule get() { return instance; }

    public boolean hasPermission(UUID uuid, String permission) {
        Set<String> held = permissions.getOrDefault(uuid, Set.of());
        return held.contains("*") || held.contains(permission);
    }

    public void addPermission(UUID uuid, String permission) {
        permissions.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet()).add(permission);
    }
}
