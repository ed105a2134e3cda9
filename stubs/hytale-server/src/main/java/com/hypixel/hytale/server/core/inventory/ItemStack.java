// Stand-in for the Hytale game server (not the real API): an item in a hand.
package com.hypixel.hytale.server.core.inventory;

public class ItemStack {
    private final String itemId;

    public ItemStack(String itemId) { this.itemId = itemId; }

    public String getItemId() { return itemId; }
}
