// Stand-in for the Hytale game server (not the real API): a player's connection: who he is, his chat and
// his packets.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class PlayerRef implements CommandSender {
    private static final ComponentType<EntityStore, PlayerRef> TYPE =
            new ComponentType<>("PlayerRef", PlayerRef.class, null);

    private final String name;
    private final UUID uuid;
    private final PacketHandler packetHandler;

    public PlayerRef(String name, UUID uuid, PacketHandler packetHandler) {
        this.name = name;
        this.uuid = uuid;
        this.packetHandler = packetHandler;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public String getName() { return name; }

    public UUID getUuid() { return uuid; }

    public PacketHandler getPacketHandler() { return packetHandler; }

    /**
     * This stub prints the message to the server console; the Hytale server sends it to the
     * player's client instead.
     */
    public void sendMessage(Message message) { HytaleServer.print("[chat " + name + "] " + message.getText()); }
}
