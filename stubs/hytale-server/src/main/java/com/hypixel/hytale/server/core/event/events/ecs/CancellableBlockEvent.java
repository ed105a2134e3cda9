// Stand-in for the Hytale game server (not the real API): an event on a block that a system may cancel.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import org.joml.Vector3i;

public abstract class CancellableBlockEvent {
    private final BlockType blockType;
    private final Vector3i targetBlock;
    private boolean cancelled;

    protected CancellableBlockEvent(BlockType blockType, Vector3i targetBlock) {
        this.blockType = blockType;
        this.targetBlock = targetBlock;
    }

    public BlockType getBlockType() { return blockType; }

    public Vector3i getTargetBlock() { return targetBlock; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
