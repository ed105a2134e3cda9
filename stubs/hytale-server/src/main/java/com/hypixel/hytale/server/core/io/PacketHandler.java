// Stand-in for the Hytale game server (not the real API): the simulated client of one player. It prints a
// line for each packet and keeps each uploaded asset as a file in the player's client folder.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.EntityUpdate;
import com.hypixel.hytale.protocol.ModelUpdate;
import com.hypixel.hytale.protocol.ComponentUpdate;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.packets.entities.EntityUpdates;
import com.hypixel.hytale.protocol.packets.setup.AssetFinalize;
import com.hypixel.hytale.protocol.packets.setup.AssetInitialize;
import com.hypixel.hytale.protocol.packets.setup.AssetPart;
import com.hypixel.hytale.protocol.packets.setup.RequestCommonAssetsRebuild;
import com.hypixel.hytale.server.core.HytaleServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class PacketHandler {
    private final String player;
    private final Path clientFolder;
    private String uploading;
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();

    public PacketHandler(String player, Path clientFolder) {
        this.player = player;
        this.clientFolder = clientFolder;
    }

    public synchronized void write(ToClientPacket... packets) {
        for (ToClientPacket p : packets) writeNoCache(p);
    }

    /**
     * This stub prints each packet and writes uploaded assets into the client folder; the Hytale
     * server sends the packet over the player's network connection instead.
     */
    public synchronized void writeNoCache(ToClientPacket packet) {
        String line;
        if (packet instanceof AssetInitialize a) {
            uploading = a.asset.name;
            upload.reset();
            return;
        } else if (packet instanceof AssetPart part) {
            upload.writeBytes(part.part);
            return;
        } else if (packet instanceof AssetFinalize) {
            try {
                Path file = clientFolder.resolve(uploading);
                Files.createDirectories(file.getParent());
                Files.write(file, upload.toByteArray());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            line = "asset upload " + uploading + " (" + upload.size() + " B)";
        } else if (packet instanceof RequestCommonAssetsRebuild) {
            line = "common-assets rebuild";
        } else if (packet instanceof EntityUpdates u) {
            StringBuilder b = new StringBuilder();
            if (u.removed != null) b.append("despawn ").append(Arrays.toString(u.removed));
            if (u.updates != null) {
                for (EntityUpdate e : u.updates) {
                    if (b.length() > 0) b.append(", ");
                    b.append("spawn ").append(e.networkId);
                    for (ComponentUpdate c : e.updates) {
                        if (c instanceof ModelUpdate m) b.append(" model ").append(m.model.assetId)
                                .append(" texture ").append(m.model.texture);
                    }
                }
            }
            line = b.toString();
        } else {
            line = packet.getClass().getSimpleName();
        }
        HytaleServer.print("[client " + player + "] " + line);
    }
}
