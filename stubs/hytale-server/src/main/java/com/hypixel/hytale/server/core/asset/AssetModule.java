// Stand-in for the Hytale game server (not the real API): loads the assets of registered packs: block
// types from the item definitions under Server/Item/Items that have a BlockType, model assets under
// Server/Models, editor views under Common/UI/Custom and crafting recipes under Server/Item/Recipes.
// Unregistering a pack drops what it brought.
package com.hypixel.hytale.server.core.asset;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.plugin.PluginManifest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class AssetModule {
    private static final String BUILTIN = "Hytale:Builtin";
    private static final Pattern ELEMENT = Pattern.compile("#([A-Za-z0-9_]+)");
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
    private static AssetModule instance;

    private final Map<String, AssetPack> packs = new LinkedHashMap<>();
    /** editor view path under Common/UI/Custom -> the element ids it names */
    private final AssetMap<Set<String>> views = new AssetMap<>();

    /** A fresh module for a server start, holding only the built-in blocks. */
    public AssetModule() {
        instance = this;
        BlockType.getAssetMap().clear();
        ModelAsset.getAssetMap().clear();
        CraftingRecipe.getAssetMap().clear();
        BlockType.getAssetMap().put(BUILTIN, "Empty", new BlockType("Empty", new int[] {1, 1, 1}, null));
        BlockType.getAssetMap().put(BUILTIN, "Rock_Stone", new BlockType("Rock_Stone", new int[] {1, 1, 1}, null));
    }

    public static AssetModule get() { return instance; }

    public AssetPack getAssetPack(String id) { return packs.get(id); }

    public void registerPack(String id, Path root, PluginManifest manifest, AssetPack.PackSource source) {
        packs.put(id, new AssetPack());
        for (Path p : files(root.resolve("Server/Item/Items"), ".json")) {
            JsonObject block = read(p).getAsJsonObject().getAsJsonObject("BlockType");
            if (block == null) continue;
            int[] size = block.has("Size") ? GSON.fromJson(block.get("Size"), int[].class) : new int[] {1, 1, 1};
            JsonObject entity = block.getAsJsonObject("BlockEntity");
            BlockType.getAssetMap().put(id, baseName(p), new BlockType(baseName(p), size,
                    entity == null ? null : entity.getAsJsonObject("Components")));
        }
        for (Path p : files(root.resolve("Server/Models"), ".json")) {
            JsonObject o = read(p).getAsJsonObject();
            ModelAsset.getAssetMap().put(id, baseName(p), new ModelAsset(baseName(p),
                    o.get("Model").getAsString(), o.get("Texture").getAsString()));
        }
        for (Path p : files(root.resolve("Server/Item/Recipes"), ".json")) {
            CraftingRecipe.getAssetMap().put(id, baseName(p), GSON.fromJson(read(p), CraftingRecipe.class));
        }
        Path ui = root.resolve("Common/UI/Custom");
        for (Path p : files(ui, ".ui")) {
            Set<String> elements = new LinkedHashSet<>();
            Matcher m = ELEMENT.matcher(text(p));
            while (m.find()) elements.add(m.group(1));
            views.put(id, ui.relativize(p).toString(), elements);
        }
    }

    public void unregisterPack(String id) {
        packs.remove(id);
        BlockType.getAssetMap().removePack(id);
        ModelAsset.getAssetMap().removePack(id);
        CraftingRecipe.getAssetMap().removePack(id);
        views.removePack(id);
    }

    /** the element ids an editor view names, null when no pack holds that view */
    public Set<String> getView(String path) { return views.getAsset(path); }

    private static List<Path> files(Path dir, String ending) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(p -> p.toString().endsWith(ending)).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String baseName(Path p) {
        String n = p.getFileName().toString();
        return n.substring(0, n.lastIndexOf('.'));
    }

    private static String text(Path p) {
        try {
            return Files.readString(p, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonElement read(Path p) { return JsonParser.parseString(text(p)); }
}
