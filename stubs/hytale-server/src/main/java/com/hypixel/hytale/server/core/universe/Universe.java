// Stand-in for the Hytale game server (not the real API): the worlds and the players online.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {
    private static Universe instance;
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    public Universe() { instance = this; }

    public static Universe get() { return instance; }

    public World getWorld(String name) { return worlds.get(name); }

    public PlayerRef getPlayer(UUID uuid) { return players.get(uuid); }

    public Map<String, World> getWorlds() { return worlds; }

    public Map<UUID, PlayerRef> getPlayers() { return players; }
}
