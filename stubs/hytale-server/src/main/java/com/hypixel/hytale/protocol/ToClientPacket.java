// Stand-in for the Hytale game server (not the real API): a packet the server sends to a client.
package com.hypixel.hytale.protocol;

public interface ToClientPacket { }
