// Stand-in for the Hytale game server (not the real API): who typed a command, a player or the console.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

public interface CommandSender {
    /** null for the console */
    UUID getUuid();

    void sendMessage(Message message);
}
