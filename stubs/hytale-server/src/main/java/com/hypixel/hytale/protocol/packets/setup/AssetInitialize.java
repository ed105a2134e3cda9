// Stand-in for the Hytale game server (not the real API): starts the upload of an asset of the given size.
package com.hypixel.hytale.protocol.packets.setup;

import com.hypixel.hytale.protocol.Asset;
import com.hypixel.hytale.protocol.Packet;

public class AssetInitialize extends Packet {
    public Asset asset;
    public int size;

    public AssetInitialize(Asset asset, int size) {
        this.asset = asset;
        this.size = size;
    }
}
