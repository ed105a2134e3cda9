// Stand-in for the Hytale game server (not the real API): a crafting recipe from Server/Item/Recipes.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.AssetMap;

public class CraftingRecipe {
    private static final AssetMap<CraftingRecipe> ASSETS = new AssetMap<>();

    private MaterialQuantity[] input;
    private MaterialQuantity primaryOutput;
    private BenchRequirement[] benchRequirement;

    public static AssetMap<CraftingRecipe> getAssetMap() { return ASSETS; }

    public MaterialQuantity[] getInput() { return input; }

    public MaterialQuantity getPrimaryOutput() { return primaryOutput; }

    public BenchRequirement[] getBenchRequirement() { return benchRequirement; }

    public static class MaterialQuantity {
        private String itemId, resourceTypeId;
        private int quantity;

        public String getItemId() { return itemId; }

        public int getQuantity() { return quantity; }
    }

    public static class BenchRequirement {
        public String id;
        public String[] categories;
    }
}
