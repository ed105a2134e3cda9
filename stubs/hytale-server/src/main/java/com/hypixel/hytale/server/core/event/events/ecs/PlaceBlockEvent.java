// Stand-in for the Hytale game server (not the real API): a player places the item in his hand as a block.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import org.joml.Vector3i;

public class PlaceBlockEvent extends CancellableBlockEvent {
    private final ItemStack itemInHand;

    public PlaceBlockEvent(ItemStack itemInHand, BlockType blockType, Vector3i targetBlock) {
        super(blockType, targetBlock);
        this.itemInHand = itemInHand;
    }

    public ItemStack getItemInHand() { return itemInHand; }
}
