// Stand-in for the Hytale game server (not the real API): a player breaks a block.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import org.joml.Vector3i;

public class BreakBlockEvent extends CancellableBlockEvent {
    public BreakBlockEvent(BlockType blockType, Vector3i targetBlock) { super(blockType, targetBlock); }
}
