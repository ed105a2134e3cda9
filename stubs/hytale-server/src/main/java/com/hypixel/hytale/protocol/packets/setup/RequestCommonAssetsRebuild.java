// Stand-in for the Hytale game server (not the real API): makes the client take up the assets uploaded so far.
package com.hypixel.hytale.protocol.packets.setup;

import com.hypixel.hytale.protocol.Packet;

public class RequestCommonAssetsRebuild extends Packet { }
