// Stand-in for the Hytale game server (not the real API): whether the player may close a page himself.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime { CanDismiss }
