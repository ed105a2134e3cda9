// Stand-in for the Hytale game server (not the real API): ends the upload of an asset.
package com.hypixel.hytale.protocol.packets.setup;

import com.hypixel.hytale.protocol.Packet;

public class AssetFinalize extends Packet { }
