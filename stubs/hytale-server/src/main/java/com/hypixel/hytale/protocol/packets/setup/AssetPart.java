// Stand-in for the Hytale game server (not the real API): bytes of the asset being uploaded.
package com.hypixel.hytale.protocol.packets.setup;

import com.hypixel.hytale.protocol.Packet;

public class AssetPart extends Packet {
    public byte[] part;

    public AssetPart(byte[] part) { this.part = part; }
}
