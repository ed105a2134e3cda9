// Stand-in for the Hytale game server (not the real API): a player uses a block; Pre comes before the
// block's own interaction, which runs unless Pre is cancelled.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import org.joml.Vector3i;

public abstract class UseBlockEvent extends CancellableBlockEvent {
    protected UseBlockEvent(BlockType blockType, Vector3i targetBlock) { super(blockType, targetBlock); }

    public static class Pre extends UseBlockEvent {
        public Pre(BlockType blockType, Vector3i targetBlock) { super(blockType, targetBlock); }
    }
}
