/*
 * Server plugin that stores text, colour, font and an owner on sign blocks and keeps a display of
 * that text in sync for nearby players. Setup reads config.json and the bundled variant table,
 * loads the sign fonts, registers the per-block SignText component, five entity-event and ticking
 * systems plus one block system, writes the crafting recipes and registers the gsign command.
 * Placing a sign records the placer in recentPlacers for five seconds. When the block state then
 * spawns, SignBlockSystem takes that placer as owner and hands the text to SignDisplay. Using a
 * sign is cancelled and the editor page opens instead, and editing, damaging and breaking are all
 * gated by mayTouch. All block and entity-store handlers swallow every Throwable, so a failure
 * never reaches the server's event dispatch.
 */
package de.fenmenex.signs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractWorldCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.FillerBlockUtil;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Plugin entry point. The constructor sets INSTANCE so the static command classes can reach the
 * config, the display and the logger.
 */
public class FenmenexSigns extends JavaPlugin {

    /**
     * Set in the constructor. SignCommand's constructor and every subcommand read it, so none of
     * them may be built before the plugin object exists.
     */
    static FenmenexSigns INSTANCE;
    /**
     * Replaced as a whole by loadConfig when config.json parses. TuneCmd changes single fields in
     * place and then saves.
     */
    Config config = new Config();
    /**
     * Variant id to its layout, kept in the order of variants.json. The self test derives grid
     * cells from this order, and variantOf, PlaceSystem and the recipe writer look ids up here.
     */
    static final Map<String, Variant> VARIANTS = new LinkedHashMap<>();

    /**
     * Id under which setup registers the SignText component in the chunk store.
     */
    static final String TEXT_COMPONENT_ID = "FenmenexSignText";
    /**
     * Fallback colour of parseColor, and the first palette entry.
     */
    static final int DEFAULT_COLOR = 0x2B1A0E;
    /**
     * COLOR_NAMES and COLOR_VALUES are parallel arrays. colorName matches a value at index i and
     * returns the name at the same index, so both must keep the same length and order.
     */
    static final String[] COLOR_NAMES =
            {"Black", "White", "Red", "Blue", "Green", "Yellow", "Brown"};
    static final int[] COLOR_VALUES =
            {DEFAULT_COLOR, 0xFFFFFF, 0xC62828, 0x1E4FC2, 0x2E7D32, 0xF2C300, 0x6B4423};

    /**
     * One sign type as Gson reads it from variants.json. Gson fills the fields by reflection, and
     * id is transient so Gson skips it and loadVariants copies the map key into it.
     */
    public static final class Variant {
        transient String id;   // filled from the map key
        String size;            // S / W / L / N
        /**
         * Upper limits for the text: cleanLines and the test text builders cut to at most lines
         * rows of chars code points.
         */
        int lines, chars;
        int texW, texH;        // bake size of the text texture
        String model;
        String ui;              // client asset
        double offX, offY;      // position of the text on the sign front
        String defaultColor;    // the variant's factory colour (hex)
        String plank;           // wood item the default recipe costs
        /**
         * Boxed Double, so a variant that omits the key leaves it null instead of 0.
         */
        Double offZ;            // front face depth
        /**
         * Each entry takes ResourceTypeId or ItemId plus an optional Quantity. An empty or absent
         * list makes applyRecipePack fall back to the plank rule.
         */
        List<Map<String, Object>> recipe; // nullable, explicit recipe input instead of the plank rule
        String nativeId;
        String support;         // support block the self test places: "EW" = beside, "Down" = below
    }

    /**
     * Serialized by Gson in both directions. Field order is the key order in the written JSON. The
     * underscore-prefixed strings are explanation text that loadConfig resets to these defaults
     * before every save, so edits to them in the file do not survive.
     */
    public static final class Config {
        // config.json is written in this order, so the top block is the one people read
        public String _info = "recipesEnabled=false removes all sign recipes at the next server start (creative only then). A sign costs planksSmall / planksWide / planksLarge planks of its own wood at bench benchId (tab benchCategory; default = Furniture Bench, tab Misc), crafting time craftSeconds. ownerProtection=true: only the player who placed a sign and server operators can rewrite or break it. showRadius / preloadRadius (blocks): the text is drawn within showRadius, its picture is already sent to a player within preloadRadius so that it is there at once when he comes closer. The remaining values place and time the text and normally stay as they are.";
        // --- the knobs you actually want to turn ---
        public boolean recipesEnabled = true;   // false = no sign recipes at all (server start, creative only)
        /**
         * Planks per size class: L uses planksLarge, W uses planksWide, everything else uses
         * planksSmall. applyRecipePack raises 0 or negative counts to 1.
         */
        public int planksSmall = 1, planksWide = 2, planksLarge = 4;
        public String benchId = "Furniture_Bench";       // crafting bench the sign recipes use
        /** crafting-bench category tab, default = the Misc tab of the Furniture Bench. */
        public String benchCategory = "Furniture_Misc";
        /**
         * A value of 0 or below leaves TimeSeconds out of the written recipes.
         */
        public float craftSeconds = 1.0f;
        /**
         * When false, mayTouch returns true for everyone before looking at any sign.
         */
        public boolean ownerProtection = true;
        /** Typeface of a sign nobody picked one for yet (every player chooses per sign in the editor).
         *  classic = the bold sign font of all earlier versions, pixel = Jersey 10 pixel font, cute = CutePixel. */
        public String _defaultFont = "Typeface of a sign nobody picked one for yet (every player chooses per sign in the editor). classic = the bold sign font of all earlier versions, pixel = Jersey 10 pixel font, cute = CutePixel. Default: classic";
        /**
         * Normalized through SignFont.normalize at load. It is used for every sign whose own font
         * field is null or empty.
         */
        public String defaultFont = "classic";
        /**
         * loadConfig forces hideRadius above showRadius and preloadRadius to at least showRadius.
         * For example, showRadius 60 with hideRadius 50 becomes hideRadius 68.
         */
        public int showRadius = 48;
        public int hideRadius = 56;
        public int preloadRadius = 96;
        /** Milliseconds after a player joined the server (or changed world) in which no sign picture is
         *  sent to him yet. 0 = off (default, pictures go out as soon as a sign is in range). Set it to a
         *  few seconds (e.g. 8000) if on some clients the signs that are in view right at the join stay
         *  blank while signs written later show fine - the client is still busy with its own asset build
         *  at that moment. Live: /gsign tune joinGraceMs <ms> */
        public String _joinGraceMs = "Milliseconds after a player joined the server (or changed world) in which no sign picture is sent to him yet. 0 = off (default, pictures go out as soon as a sign is in range). Set it to a few seconds (e.g. 8000) if on some clients the signs that are in view right at the join stay blank while signs written later show fine - the client is still busy with its own asset build at that moment. Live: /gsign tune joinGraceMs <ms>";
        /**
         * Negative values become 0 at load, and the tune command clamps them the same way.
         */
        public long joinGraceMs = 0;
        // --- rarely changed ---
        // placement of the text quad on the sign face
        public double textScale = 0.2083, textForward = -0.394, textUp = 0.0;
        // delays after a fresh upload before the sign picture is shown
        public long assetSettleMs = 1000;
        /**
         * The tune command sets this field under the key settleMs, not textureSettleMs.
         */
        public long textureSettleMs = 1500;
        /** enables the /gsign test self test commands */
        public boolean testCommands = false;
    }

    /**
     * Per-block component kept in the chunk store. A null field means the default applies: the
     * variant colour, no owner, or the server font.
     */
    public static final class SignText implements Component<ChunkStore> {
        String text;        // lines separated by \n
        String color;       // hex RRGGBB, absent = the variant's default colour
        String owner;       // placer uuid, absent = anyone may write
        /** own typeface per sign: id from SignFont.FONT_IDS, absent = the default font */
        String font;

        /**
         * Persists all four fields under the keys Text, Color, Owner and Font. Renaming a key
         * would drop that value from signs already saved.
         */
        public static final BuilderCodec<SignText> CODEC =
                BuilderCodec.builder(SignText.class, SignText::new)
                        .append(new KeyedCodec<>("Text", Codec.STRING),
                                (o, v) -> o.text = v, o -> o.text).add()
                        .append(new KeyedCodec<>("Color", Codec.STRING),
                                (o, v) -> o.color = v, o -> o.color).add()
                        .append(new KeyedCodec<>("Owner", Codec.STRING),
                                (o, v) -> o.owner = v, o -> o.owner).add()
                        .append(new KeyedCodec<>("Font", Codec.STRING),
                                (o, v) -> o.font = v, o -> o.font).add()
                        .build();

        @Override
        public Component<ChunkStore> clone() {
            // A field-by-field copy. Sharing the String references is enough because strings are
            // immutable.
            SignText t = new SignText();
            t.text = this.text;
            t.color = this.color;
            t.owner = this.owner;
            t.font = this.font;
            return t;
        }
    }

    /**
     * Assigned in setup. It is null until then, and SignBlockSystem's query and textAt both depend
     * on it.
     */
    ComponentType<ChunkStore, SignText> textType;
    /** every font the sign textures can be baked in, loaded once at setup */
    final Map<String, SignFont> fonts = new LinkedHashMap<>();
    /** shows the sign texts to the players near them */
    SignDisplay display;
    /** who just placed a sign at a position (kept 5 s), so the block state spawn can take
     *  the placer as owner */
    final java.util.concurrent.ConcurrentHashMap<String, java.util.UUID> recentPlacers = new java.util.concurrent.ConcurrentHashMap<>();

    public FenmenexSigns(@Nonnull JavaPluginInit init) {
        super(init);
        // The static INSTANCE is overwritten if a second plugin object is built.
        INSTANCE = this;
    }

    @Override
    protected void setup() {
        // Config must be loaded first: the recipe pack and SignCommand's test switch read it later
        // in this method.
        loadConfig();
        loadVariants();
        try {
            // One SignFont is built per id in FONT_IDS. Any failure aborts setup, just as a broken
            // variant table does.
            for (String fid : SignFont.FONT_IDS) fonts.put(fid, new SignFont(fid));
        } catch (Exception e) {
            throw new IllegalStateException("FenmenexSigns: sign fonts could not be loaded", e);
        }
        // The display needs this plugin for its config and fonts, so it is built after both have
        // been loaded.
        display = new SignDisplay(this);
        // Must run before SignBlockSystem is constructed, because that system's query field reads
        // textType during construction.
        textType = getChunkStoreRegistry().registerComponent(
                SignText.class, TEXT_COMPONENT_ID, SignText.CODEC);
        // Watches block-state entities in the chunk store. The five systems below handle player
        // events and ticks in the entity store.
        getChunkStoreRegistry().registerSystem(new SignBlockSystem());
        getEntityStoreRegistry().registerSystem(new UsePreSystem());
        getEntityStoreRegistry().registerSystem(new PlaceSystem());
        getEntityStoreRegistry().registerSystem(new ViewerSystem());
        getEntityStoreRegistry().registerSystem(new DamageSystem());
        getEntityStoreRegistry().registerSystem(new BreakSystem());
        // Runs after loadConfig and loadVariants because it reads recipesEnabled, the plank counts
        // and every variant.
        applyRecipePack();

        // forget a player's sign state when he leaves; this must never throw
        getEventRegistry().register(com.hypixel.hytale.server.core.event.events.player
                .PlayerDisconnectEvent.class, ev -> {
            // Frees the display's per-player state. The Throwable catch keeps a failing cleanup
            // out of the disconnect event.
            try {
                if (ev.getPlayerRef() != null) display.forgetPlayer(ev.getPlayerRef().getUuid());
            } catch (Throwable ignored) { }
        });

        // SignCommand checks testCommands in its constructor, so the test subcommand exists only
        // if config.json enabled it at startup. Tuning later cannot add it.
        getCommandRegistry().registerCommand(new SignCommand());
    }

    @Override
    protected void shutdown() { if (display != null) display.shutdown(); }

    void loadVariants() {
        // A missing resource makes getResourceAsStream return null, and the InputStreamReader
        // constructor then throws. That exception is rewrapped below.
        try (InputStreamReader r = new InputStreamReader(
                FenmenexSigns.class.getResourceAsStream("/glymerasigns/variants.json"),
                StandardCharsets.UTF_8)) {
            // The TypeToken asks for a LinkedHashMap, so entry order from the file is preserved.
            Map<String, Variant> map = new Gson().fromJson(r,
                    new TypeToken<LinkedHashMap<String, Variant>>() {}.getType());
            // Cleared before filling, so calling this again leaves no entries from an earlier
            // table.
            VARIANTS.clear();
            for (Map.Entry<String, Variant> e : map.entrySet()) {
                // Variant.id is transient and therefore empty after parsing. The map key is the
                // only source of the id.
                e.getValue().id = e.getKey();
                VARIANTS.put(e.getKey(), e.getValue());
            }
        } catch (Exception e) {
            throw new IllegalStateException("FenmenexSigns: variants.json could not be loaded", e);
        }
    }

    java.nio.file.Path configFile() {
        return getDataDirectory().resolve("config.json");
    }

    void loadConfig() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            java.nio.file.Path f = configFile();
            // When the file does not exist, the defaults stay in place and saveConfig below writes
            // them out as a new file.
            if (java.nio.file.Files.exists(f)) {
                Config parsed = gson.fromJson(
                        java.nio.file.Files.readString(f, StandardCharsets.UTF_8), Config.class);
                // An empty file parses to null and leaves the defaults in place. A file that fails
                // to parse throws, so saveConfig below is skipped, the unreadable file is left as it
                // is and the operator is told that the defaults are used.
                if (parsed != null) config = parsed;
            }
            // keep hideRadius above showRadius and preloadRadius at least at showRadius
            if (config.hideRadius <= config.showRadius) config.hideRadius = config.showRadius + 8;
            // Example: showRadius 48 with preloadRadius 30 gives preloadRadius 48.
            if (config.preloadRadius < config.showRadius) config.preloadRadius = config.showRadius;
            // A null or empty bench id or tab in the file falls back to the default Furniture
            // bench values.
            if (config.benchId == null || config.benchId.isEmpty()) config.benchId = "Furniture_Bench";
            if (config.benchCategory == null || config.benchCategory.isEmpty()) config.benchCategory = "Furniture_Misc";
            config._info = new Config()._info;   // keep the explanation in every save
            // Same reset for the two other explanation strings.
            config._defaultFont = new Config()._defaultFont;
            config._joinGraceMs = new Config()._joinGraceMs;
            // Negative grace times become 0, which means off.
            if (config.joinGraceMs < 0) config.joinGraceMs = 0;
            // normalize the font id before it is saved
            config.defaultFont = SignFont.normalize(config.defaultFont);
            // Saves even when nothing changed. Gson starts from a Config built with its defaults,
            // so any key missing from the file is written with its default, and clamped or
            // normalized values replace what was read.
            saveConfig();
        } catch (Exception e) {
            // Reached only when reading, parsing or fixing the values throws. The config keeps
            // whatever state it had at that point.
            log("FenmenexSigns: config.json could not be read, the defaults are used until it is fixed: " + e);
        }
    }

    void saveConfig() {
        try {
            java.nio.file.Path f = configFile();
            // The data directory may not exist on the first start.
            java.nio.file.Files.createDirectories(f.getParent());
            // Writes a temporary sibling first and then moves it over config.json with
            // ATOMIC_MOVE, so a failed write never leaves half a file in place.
            java.nio.file.Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            // HTML escaping is off, so characters such as = and < in the explanation texts stay
            // readable instead of becoming unicode escapes.
            java.nio.file.Files.writeString(tmp,
                    new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(config),
                    StandardCharsets.UTF_8);
            // Any I/O failure is swallowed. The config in memory still applies but is not
            // persisted.
            java.nio.file.Files.move(tmp, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) { }
    }

    // --- sign recipes: signs cost wood of their own type ---
    // The recipes are written as a loose asset pack next to the plugin file and registered,
    // and the pack is removed again when the config switches them off.
    static final String RECIPE_PACK = "FenmenexSignsRecipes";
    /**
     * The pack is registered and looked up under this id.
     */
    static final String RECIPE_PACK_ID = "de.fenmenex:" + RECIPE_PACK;

    private java.nio.file.Path recipePackDir() {
        // The pack folder sits next to the plugin file, not in the data directory.
        return getFile().getParent().resolve(RECIPE_PACK);
    }

    private static JsonObject itemStack(String itemId, int quantity) {
        // JSON item stack with ItemId and Quantity, the shape used for recipe inputs and outputs.
        JsonObject o = new JsonObject();
        o.addProperty("ItemId", itemId);
        o.addProperty("Quantity", quantity);
        return o;
    }

    /** Writes one recipe file per sign variant and registers the pack, or unregisters it
     *  and deletes the files when recipes are switched off. Runs at setup. */
    private void applyRecipePack() {
        // Runs once at setup, so a change to recipesEnabled or the costs takes effect only at the
        // next start.
        java.nio.file.Path root = recipePackDir();
        AssetModule mod = AssetModule.get();
        try {
            if (config.recipesEnabled) {
                // One JSON file per variant is written into this folder on every start,
                // overwriting the files from the last run.
                java.nio.file.Path recipeDir = root.resolve("Server/Item/Recipes/FenmenexSigns");
                java.nio.file.Files.createDirectories(recipeDir);
                java.nio.file.Files.createDirectories(root.resolve("Common"));
                // The manifest is rewritten on every start as a fixed JSON string.
                java.nio.file.Files.writeString(root.resolve("manifest.json"),
                        "{\"Group\":\"de.glymera\",\"Name\":\"" + RECIPE_PACK
                        + "\",\"Version\":\"1.0.0\",\"ServerVersion\":\"*\"}");

                Gson g = new GsonBuilder().setPrettyPrinting().create();
                // Builds one crafting recipe per variant: the inputs, the sign itself as output,
                // the bench and tab from the config, and the crafting time.
                for (Variant v : VARIANTS.values()) {
                    JsonObject o = new JsonObject();
                    JsonArray in = new JsonArray();
                    // An explicit recipe list replaces the plank rule entirely.
                    if (v.recipe != null && !v.recipe.isEmpty()) {
                        // explicit costs: items or resource types
                        for (Map<String, Object> part : v.recipe) {
                            JsonObject ing = new JsonObject();
                            // If an entry has both keys, ResourceTypeId wins and ItemId is
                            // ignored.
                            if (part.get("ResourceTypeId") != null) {
                                ing.addProperty("ResourceTypeId", String.valueOf(part.get("ResourceTypeId")));
                            } else {
                                ing.addProperty("ItemId", String.valueOf(part.get("ItemId")));
                            }
                            // Gson reads JSON numbers inside Map<String, Object> as Double, so the
                            // value is truncated and floored at 1. For example, 2.7 gives 2, 0
                            // gives 1, and a missing or non-numeric Quantity gives 1.
                            ing.addProperty("Quantity", part.get("Quantity") instanceof Number
                                    ? Math.max(1, ((Number) part.get("Quantity")).intValue()) : 1);
                            in.add(ing);
                        }
                    } else {
                        // Size L costs planksLarge and W costs planksWide. S, N or no size costs
                        // planksSmall. With the defaults a large sign costs four of its plank
                        // item.
                        int planks = "L".equals(v.size) ? config.planksLarge
                                   : "W".equals(v.size) ? config.planksWide
                                   : config.planksSmall;
                        in.add(itemStack(v.plank, Math.max(1, planks)));
                    }
                    o.add("Input", in);
                    // PrimaryOutput and the Output list both name exactly one sign of this
                    // variant.
                    o.add("PrimaryOutput", itemStack(v.id, 1));
                    JsonArray out = new JsonArray();
                    out.add(itemStack(v.id, 1));
                    o.add("Output", out);
                    JsonObject bench = new JsonObject();
                    // The bench id and category tab come from the config, which loadConfig has
                    // already filled with the defaults if they were empty.
                    bench.addProperty("Id", config.benchId);
                    bench.addProperty("Type", "Crafting");
                    JsonArray cats = new JsonArray();
                    cats.add(config.benchCategory);
                    bench.add("Categories", cats);
                    JsonArray benches = new JsonArray();
                    benches.add(bench);
                    o.add("BenchRequirement", benches);
                    if (config.craftSeconds > 0) o.addProperty("TimeSeconds", config.craftSeconds);
                    // no knowledge gate
                    o.addProperty("KnowledgeRequired", false);
                    java.nio.file.Files.writeString(recipeDir.resolve(v.id + ".json"), g.toJson(o));
                }
                // Registers only when the asset module does not know the id yet. Files rewritten
                // while the pack is registered are not reloaded here.
                if (mod.getAssetPack(RECIPE_PACK_ID) == null) {
                    mod.registerPack(RECIPE_PACK_ID, root, getManifest(), AssetPack.PackSource.MODS);
                }
            } else {
                // The disabled branch unregisters first and then deletes the files, so the asset
                // module no longer points at the folder being removed.
                if (mod.getAssetPack(RECIPE_PACK_ID) != null) mod.unregisterPack(RECIPE_PACK_ID);
                if (java.nio.file.Files.exists(root)) {
                    try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(root)) {
                        // Sorting paths in reverse order puts each child before its parent, so
                        // files are deleted before the folders that hold them.
                        walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> {
                            // A path that cannot be deleted is skipped and the walk continues.
                            try { java.nio.file.Files.deleteIfExists(p); } catch (Exception ignored) { }
                        });
                    }
                }
            }
        } catch (Exception ignored) { }
    }

    /** OP check for the admin commands. Any failure of the permission lookup counts as
     *  not OP. */
    static boolean isOp(java.util.UUID uuid) {
        try {
            // Operator means holding the wildcard permission "*". A null uuid or any exception
            // from the permission module gives false.
            return uuid != null
                    && PermissionsModule.get().hasPermission(uuid, "*");
        } catch (Exception ignored) {
            return false;
        }
    }

    // --- sign identity, positions, colours (shared by placement and viewer) ---

    // block state ids may start with "*" and carry a "_State_Definitions_" suffix; both are stripped
    static String baseId(String id) {
        // A null id yields an empty string, which matches no variant.
        if (id == null) return "";
        if (id.startsWith("*")) id = id.substring(1);
        int at = id.indexOf("_State_Definitions_");
        // Example: "*Foo_State_Definitions_Bar" becomes "Foo". A marker found at index 0 is left
        // in place, so the id is never cut down to nothing.
        return at > 0 ? id.substring(0, at) : id;
    }

    @Nullable
    static Variant variantOf(@Nullable BlockType type) {
        if (type == null) return null;
        // Lookup by the stripped id, so every state of a sign block maps to the same variant.
        return VARIANTS.get(baseId(type.getId()));
    }

    /**
     * A block counts as a sign only if its stripped id is a key in VARIANTS.
     */
    static boolean isSign(BlockType type) { return variantOf(type) != null; }

    /** Origin block of a (possibly multi-block) sign from any of its cells: filler cells
     *  point back to it. */
    static Vector3i originOf(World world, Vector3i pos) {
        try {
            // Only a chunk that is already in memory is used, so this never triggers a load. If
            // the chunk is not loaded, the position itself is returned.
            WorldChunk chunk = WorldOps.getChunkIfInMemory(world,
                    ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
            if (chunk == null) return pos;
            // The filler value packs the cell's offset from the sign's origin block.
            int filler = WorldOps.sectionAtBlockY(world, chunk.getReference(), pos.y)
                    .getFiller(pos.x, pos.y, pos.z);
            // Filler 0 means this cell is the origin itself, or the block has a single cell.
            if (filler == 0) return pos;
            // Subtracts the unpacked offset. Example: a cell at (11, 65, 5) whose filler unpacks
            // to (1, 1, 0) leads to the origin (10, 64, 5).
            return new Vector3i(pos.x - FillerBlockUtil.unpackX(filler),
                    pos.y - FillerBlockUtil.unpackY(filler),
                    pos.z - FillerBlockUtil.unpackZ(filler));
        } catch (Throwable ignored) {
            // Any failure treats the given cell as its own origin.
            return pos;
        }
    }

    static String posKey(String worldName, int x, int y, int z) {
        // Example: world "w" and block (10, 64, -3) give "w|10,64,-3". The world name keeps equal
        // coordinates in different worlds apart.
        return worldName + "|" + x + "," + y + "," + z;
    }

    /** stored hex, or the variant's default colour when none is stored, or DEFAULT_COLOR
     *  when neither is usable */
    static int parseColor(String hex, Variant v) {
        try {
            // An empty or null stored value falls back to the variant's defaultColor, if a variant
            // is given.
            if (hex == null || hex.isEmpty()) hex = v == null ? null : v.defaultColor;
            // Parses base-16 and keeps only the low 24 bits. For example, "c62828" gives 0xC62828,
            // and "1ffffff" gives 0xFFFFFF. Unparseable text falls into the catch and returns
            // DEFAULT_COLOR.
            return hex == null || hex.isEmpty() ? DEFAULT_COLOR : Integer.parseInt(hex, 16) & 0xFFFFFF;
        } catch (Exception ignored) {
            return DEFAULT_COLOR;
        }
    }

    /** the typeface a sign is written in: its own choice if the player picked one, the
     *  server default otherwise */
    String fontOf(SignText t) {
        // An empty font string counts as unset, just like null. The result is always passed
        // through normalize.
        return SignFont.normalize(t != null && t.font != null && !t.font.isEmpty()
                ? t.font : config.defaultFont);
    }

    /** renderer of a font id, falls back to classic */
    SignFont font(String fontId) {
        SignFont f = fonts.get(SignFont.normalize(fontId));
        // Unknown ids fall back to the font stored under the classic key.
        return f != null ? f : fonts.get("classic");
    }

    static String colorName(int rgb) {
        // Only an exact match with a palette value returns a name.
        for (int i = 0; i < COLOR_VALUES.length; i++) {
            if (COLOR_VALUES[i] == rgb) return COLOR_NAMES[i];
        }
        // Any other colour is printed as # followed by six lowercase hex digits, for example
        // "#123456".
        return "#" + String.format("%06x", rgb);
    }

    /** Clamps text to what fits on the panel: at most maxLines lines, at most maxChars
     *  characters per line, control characters out, trailing empty lines off. */
    static String[] cleanLines(String[] raw, int maxLines, int maxChars) {
        List<String> out = new ArrayList<>();
        // Lines beyond maxLines are dropped without notice.
        for (int i = 0; i < raw.length && i < maxLines; i++) {
            String s = raw[i] == null ? "" : raw[i];
            StringBuilder b = new StringBuilder();
            int chars = 0;
            // Counts code points, not chars, so a surrogate pair counts as one character. Skipped
            // control characters do not count toward maxChars.
            for (int j = 0; j < s.length() && chars < maxChars;) {
                int cp = s.codePointAt(j);
                j += Character.charCount(cp);
                // Drops everything below 0x20, including tab and newline, and the DEL character
                // 0x7F.
                if (cp >= 0x20 && cp != 0x7F) {   // no control characters in sign text
                    b.appendCodePoint(cp);
                    chars++;
                }
            }
            // Strips after cutting, so leading spaces use up the limit first. Example with
            // maxChars 5: "  abcdef" is cut to "  abc" and stored as "abc".
            out.add(b.toString().strip());
        }
        // Only trailing empty lines go. Blank lines in the middle stay as spacers, so
        // ["a","","b","",""] becomes ["a","","b"].
        while (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) {
            out.remove(out.size() - 1);
        }
        return out.toArray(new String[0]);
    }

    /** Stored text back into lines, empty text gives no lines. */
    static String[] splitLines(String stored) {
        // The limit -1 keeps trailing empty strings. "a\n\nb" gives ["a","","b"], and "a\n" gives
        // ["a",""].
        return stored == null || stored.isEmpty() ? new String[0] : stored.split("\n", -1);
    }

    @Nullable
    SignText textAt(World world, int x, int y, int z, boolean create) {
        try {
            WorldChunk chunk = WorldOps.getChunkIfInMemory(world,
                    ChunkUtil.indexChunkFromBlock(x, z));
            // Returns null without loading anything when the chunk is not in memory or the block
            // is not a sign.
            if (chunk == null || !isSign(WorldOps.getBlockType(world, x, y, z))) return null;
            // The sign's data lives on a chunk-store entity attached to the block. Without a valid
            // one there is nowhere to store text.
            Ref<ChunkStore> blockRef = WorldOps.getBlockComponentEntity(world, x, y, z);
            if (blockRef == null || !blockRef.isValid()) return null;
            Store<ChunkStore> store = blockRef.getStore();
            SignText text = store.getComponent(blockRef, textType);
            // With create set, a sign that has no text yet gets an empty component, which
            // writeSign and the editor then fill.
            if (text == null && create) {
                text = new SignText();
                store.addComponent(blockRef, textType, text);
            }
            return text;
        } catch (Throwable t) {
            // Any exception reads as "no sign here" to every caller.
            return null;
        }
    }

    // --- owner protection ---
    /** false = the sign belongs to another player. OPs are exempt, unowned signs stay open. */
    boolean mayTouch(World world, Vector3i pos, @Nullable java.util.UUID who) {
        // Protection switched off allows everyone before any world lookup happens.
        if (!config.ownerProtection) return true;
        // Resolves filler cells to the origin, because only the origin block carries the SignText.
        Vector3i o = originOf(world, pos);
        SignText text = textAt(world, o.x, o.y, o.z, false);
        // A missing sign, a missing component or an empty owner leaves the sign open to anyone.
        if (text == null || text.owner == null || text.owner.isEmpty()) return true;
        // A null caller, such as a non-player entity, is refused on owned signs. Otherwise the
        // owner's uuid string must match exactly, or the caller must be OP.
        return who != null && (text.owner.equals(who.toString()) || FenmenexSigns.isOp(who));
    }

    /**
     * Time of each player's last refused attempt, used to throttle the refusal message.
     */
    private final java.util.concurrent.ConcurrentHashMap<java.util.UUID, Long> lastDenied =
            new java.util.concurrent.ConcurrentHashMap<>();

    private void deny(@Nullable PlayerRef player, String what) {
        if (player == null || player.getUuid() == null) return;
        long now = System.currentTimeMillis();
        // The timestamp is replaced on every attempt, even when no message is sent. Example:
        // attempts at 0, 2000 and 4000 ms give one message at 0, because no gap exceeds 2500 ms. A
        // pause of more than 2.5 s brings the message back.
        Long last = lastDenied.put(player.getUuid(), now);
        if (last == null || now - last > 2500) {   // one notice per burst, not one per held-key event
            player.sendMessage(Message.raw("Only the owner of this sign can " + what + " it."));
        }
    }

    /** Hitting a foreign sign is cancelled, so it keeps its place. */
    public class DamageSystem extends EntityEventSystem<EntityStore, DamageBlockEvent> {
        /**
         * Cancels block damage on signs that mayTouch refuses for the acting entity.
         */
        public DamageSystem() { super(DamageBlockEvent.class); }
        @Nullable public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull DamageBlockEvent event) {
            try {
                // Ignores every block that is not a sign and every event without a target
                // position.
                if (!isSign(event.getBlockType()) || event.getTargetBlock() == null) return;
                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                PlayerRef player = null;
                // Entities without a PlayerRef leave player null, and mayTouch then refuses them
                // on owned signs.
                try { player = chunk.getComponent(index, PlayerRef.getComponentType()); }
                catch (Exception ignored) { }
                if (!mayTouch(world, event.getTargetBlock(), player == null ? null : player.getUuid())) {
                    // Cancelling the damage keeps the block in place. The message names removal
                    // because damage leads to breaking.
                    event.setCancelled(true);
                    deny(player, "remove");
                }
            } catch (Throwable ignored) { }
        }
    }

    /** Breaking a foreign sign is cancelled. */
    public class BreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        /**
         * The same owner gate as DamageSystem, applied to break events.
         */
        public BreakSystem() { super(BreakBlockEvent.class); }
        @Nullable public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull BreakBlockEvent event) {
            try {
                if (!isSign(event.getBlockType()) || event.getTargetBlock() == null) return;
                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                PlayerRef player = null;
                try { player = chunk.getComponent(index, PlayerRef.getComponentType()); }
                catch (Exception ignored) { }
                // Resolves the hit cell through mayTouch, so breaking any filler cell of a foreign
                // multi-block sign is refused too.
                if (!mayTouch(world, event.getTargetBlock(), player == null ? null : player.getUuid())) {
                    event.setCancelled(true);
                    deny(player, "remove");
                }
            } catch (Throwable ignored) { }
        }
    }

    /** Writes the text to the sign at the position and updates its display right away;
     *  false if there is no sign. */
    boolean writeSign(World world, int x, int y, int z, String[] lines, int rgb,
                      @Nullable java.util.UUID placer) {
        // A null font keeps whatever font the sign already stores.
        return writeSign(world, x, y, z, lines, rgb, null, placer);
    }

    /** font null = keep what the sign has. The placer becomes owner only of an unowned
     *  sign, protection is the caller's business. */
    boolean writeSign(World world, int x, int y, int z, String[] lines, int rgb, @Nullable String font,
                      @Nullable java.util.UUID placer) {
        // Creates the component if the sign has none. A null result means no loaded sign stands at
        // this position.
        SignText text = textAt(world, x, y, z, true);
        if (text == null) return false;
        // Lines are stored as given. cleanLines is not applied here, so callers clamp them first.
        text.text = String.join("\n", lines);
        // Stored as six lowercase hex digits, for example 0xC62828 becomes "c62828", which
        // parseColor reads back.
        text.color = String.format("%06x", rgb & 0xFFFFFF);
        if (font != null) text.font = SignFont.normalize(font);
        // A placer is recorded only on an unowned sign, so writing with a placer never takes over
        // a sign that already has an owner.
        if ((text.owner == null || text.owner.isEmpty()) && placer != null) {
            text.owner = placer.toString();
        }
        // save the chunk and show the new text right away
        try {
            WorldChunk chunk = WorldOps.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z));
            if (chunk != null) {
                // The component was changed directly, so the chunk is flagged in order to persist
                // the new text.
                chunk.markNeedsSaving();
                // The rotation is read from the block section, so the display can orient the text
                // to the sign's facing.
                int rot = WorldOps.sectionAtBlockY(world, chunk.getReference(), y)
                        .getRotationIndex(x, y, z);
                Variant v = variantOf(WorldOps.getBlockType(world, x, y, z));
                // Updates the display at once, with the lines and colour passed in, instead of
                // waiting for a component event.
                if (v != null) display.put(world.getName(), x, y, z, rot, lines, rgb, fontOf(text), v);
            }
        } catch (Throwable ignored) { }
        return true;
    }

    /** Keeps the display in sync with the loaded signs: text components arrive with the
     *  block state and are removed with it. */
    final class SignBlockSystem extends RefSystem<ChunkStore> {
        /**
         * Matches block-state entities that carry both BlockStateInfo and SignText. Blocks without
         * a SignText never reach this system.
         */
        private final Query<ChunkStore> query = Query.and(BlockModule.BlockStateInfo.getComponentType(), textType);

        @Override
        public Query<ChunkStore> getQuery() { return query; }

        @Override
        public void onEntityAdded(Ref<ChunkStore> ref, AddReason reason, Store<ChunkStore> store,
                                  CommandBuffer<ChunkStore> buffer) {
            try {
                BlockModule.BlockStateInfo info = buffer.getComponent(ref,
                        BlockModule.BlockStateInfo.getComponentType());
                if (info == null) return;
                Vector3i pos = new Vector3i();
                // Skips entities whose world position cannot be resolved.
                if (!info.fillWorldPos(buffer, pos)) return;
                World world = buffer.getExternalData().getWorld();
                if (world == null) return;
                SignText text = buffer.getComponent(ref, textType);
                if (text == null) return;
                // fresh placement: take the owner the place system noted for this position
                if (reason == AddReason.SPAWN
                        && (text.owner == null || text.owner.isEmpty())) {
                    // remove() consumes the claim, so each placement note can set an owner at most
                    // once.
                    java.util.UUID claim = recentPlacers.remove(posKey(world.getName(),
                            pos.x, pos.y, pos.z));
                    // With no fresh note, for example when the sign was placed by a command, the
                    // sign stays unowned.
                    if (claim != null) text.owner = claim.toString();
                }
                Ref<ChunkStore> sectionRef = info.getSectionRef();
                // Reads the block id and rotation from the section component, because the
                // BlockStateInfo only gives the section and the index within it.
                BlockSection section = sectionRef == null || !sectionRef.isValid()
                        ? null : buffer.getComponent(sectionRef, BlockSection.getComponentType());
                if (section == null) return;
                // Looks up the block type at this index, so a component on a block that is no
                // longer a sign variant is not displayed.
                Variant v = variantOf(BlockType.getAssetMap()
                        .getAsset(section.get(info.getIndex())));
                if (v == null) return;
                // Shows the stored text. The colour falls back to the variant's default when none
                // is stored.
                display.put(world.getName(), pos.x, pos.y, pos.z,
                        section.getRotationIndex(info.getIndex()),
                        splitLines(text.text), parseColor(text.color, v), fontOf(text), v);
            } catch (Throwable ignored) { }
        }

        @Override
        public void onEntityRemove(Ref<ChunkStore> ref, RemoveReason reason, Store<ChunkStore> store,
                                   CommandBuffer<ChunkStore> buffer) {
            try {
                BlockModule.BlockStateInfo info = buffer.getComponent(ref,
                        BlockModule.BlockStateInfo.getComponentType());
                if (info == null) return;
                Vector3i pos = new Vector3i();
                if (!info.fillWorldPos(buffer, pos)) return;
                World world = buffer.getExternalData().getWorld();
                if (world == null) return;
                // Drops the display entry at this position for any removal reason, including chunk
                // unloads.
                display.remove(world.getName(), pos.x, pos.y, pos.z);
            } catch (Throwable ignored) { }
        }
    }

    /** Remembers who is about to place a variant sign, so the block state spawn can take
     *  the placer as owner (entries expire after 5 s). */
    public class PlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public PlaceSystem() { super(PlaceBlockEvent.class); }
        /**
         * Only entities that carry a PlayerRef are considered, so placements by other entities
         * leave no owner note.
         */
        @Nullable public Query<EntityStore> getQuery() { return PlayerRef.getComponentType(); }
        @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull PlaceBlockEvent event) {
            try {
                // Skips cancelled placements and items whose id is not exactly a variant key.
                if (event.isCancelled() || event.getItemInHand() == null
                        || !VARIANTS.containsKey(event.getItemInHand().getItemId())) return;
                PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
                Vector3i target = event.getTargetBlock();
                World world = cb.getExternalData().getWorld();
                if (player == null || target == null || world == null) return;
                // Keyed by the target position, which is where SignBlockSystem later looks the
                // placer up.
                String key = posKey(world.getName(), target.x, target.y, target.z);
                recentPlacers.put(key, player.getUuid());
                // The note expires after five seconds. If the block state spawns later than that,
                // the sign stays unowned.
                com.hypixel.hytale.server.core.HytaleServer.SCHEDULED_EXECUTOR.schedule(
                        () -> recentPlacers.remove(key), 5, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Throwable ignored) { }
        }
    }

    /** Using a sign opens the editor instead of the native interaction. */
    public class UsePreSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
        public UsePreSystem() { super(UseBlockEvent.Pre.class); }
        @Nullable public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull UseBlockEvent.Pre event) {
            try {
                // An event that is already cancelled is left alone.
                if (!isSign(event.getBlockType()) || event.isCancelled()) return;
                // Cancelling before anything else means the native interaction never runs, even if
                // the editor then fails to open.
                event.setCancelled(true);
                World world = cb.getExternalData().getWorld();
                Vector3i target = event.getTargetBlock();
                PlayerRef player = null;
                try { player = chunk.getComponent(index, PlayerRef.getComponentType()); }
                catch (Exception ignored) { }
                if (world == null || target == null || player == null) return;
                Ref<EntityStore> entity = chunk.getReferenceTo(index);
                PlayerRef fp = player;
                // A copy, so the lambda does not depend on the event's vector after the handler
                // returns.
                Vector3i fpos = new Vector3i(target);
                // the editor opens in a later world task, outside this event
                world.execute(() -> openEditor(world, originOf(world, fpos), fp, entity, store, null, -1));
            } catch (Throwable ignored) { }
        }
    }

    /** lines null = the stored text, colorOverride -1 = the stored colour */
    void openEditor(World world, Vector3i pos, PlayerRef player, Ref<EntityStore> entity,
                    Store<EntityStore> store, @Nullable String[] lines, int colorOverride) {
        // A null fontOverride keeps the sign's own font.
        openEditor(world, pos, player, entity, store, lines, colorOverride, null);
    }

    /** fontOverride null = the sign's own font */
    void openEditor(World world, Vector3i pos, PlayerRef player, Ref<EntityStore> entity,
                    Store<EntityStore> store, @Nullable String[] lines, int colorOverride,
                    @Nullable String fontOverride) {
        try {
            // With create set, a sign that has not been written yet gets an empty component, so
            // the editor can open on it.
            SignText text = textAt(world, pos.x, pos.y, pos.z, true);
            WorldChunk wch = WorldOps.getChunkIfInMemory(world,
                    ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
            // The variant is resolved only when the chunk is loaded. Without it the editor does
            // not open.
            Variant v = wch == null ? null : variantOf(WorldOps.getBlockType(world, pos.x, pos.y, pos.z));
            if (text == null || v == null) return;
            // The owner check runs on the origin position the caller passed in. A refusal sends
            // the throttled message instead of opening the page.
            if (!mayTouch(world, pos, player.getUuid())) {
                deny(player, "change");
                return;
            }
            Player p = store.getComponent(entity, Player.getComponentType());
            if (p == null) return;
            // The overrides restore an editor state when the page is reopened. Null lines, a
            // negative colour or a null font fall back to what the sign stores.
            String[] l = lines != null ? lines : splitLines(text.text);
            int color = colorOverride >= 0 ? colorOverride : parseColor(text.color, v);
            String fid = fontOverride != null ? SignFont.normalize(fontOverride) : fontOf(text);
            // The page receives the world name and origin position so that it can write back
            // through the plugin.
            p.getPageManager().openCustomPage(entity, store,
                    new SignEditorPage(this, player, world.getName(), pos, v, l, color, fid));
        } catch (Throwable ignored) { }
    }

    /** Opens the editor again 150 ms later on the world thread, outside the flow that
     *  closed the previous page. */
    void reopenLater(java.util.UUID uuid, String worldName, Vector3i pos, String[] lines, int color,
                     String font) {
        // Waits 150 ms on the shared scheduler, then hands the work to the world thread.
        com.hypixel.hytale.server.core.HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try {
                PlayerRef pr = Universe.get().getPlayer(uuid);
                World w = Universe.get().getWorld(worldName);
                // If the player left or the world is gone, nothing is reopened.
                if (pr == null || w == null) return;
                w.execute(() -> {
                    try {
                        // The entity reference is looked up again, because the one from the closed
                        // page may no longer be valid.
                        Ref<EntityStore> ent = w.getEntityRef(uuid);
                        if (ent == null || !ent.isValid()) return;
                        // Goes through the full openEditor path, so the owner check runs again
                        // before the page reopens.
                        openEditor(w, pos, pr, ent, w.getEntityStore().getStore(), lines, color, font);
                    } catch (Throwable ignored) { }
                });
            } catch (Throwable ignored) { }
        }, 150, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Updates every player's view of the signs around him on every tenth tick, and not
     *  at all while the display is idle. */
    final class ViewerSystem extends EntityTickingSystem<EntityStore> {
        /**
         * Only entities that are players and have a position are ticked.
         */
        private final Query<EntityStore> query = Query.and(
                Player.getComponentType(), PlayerRef.getComponentType(), TransformComponent.getComponentType());
        // ticks since the last view update, per player
        private final java.util.concurrent.ConcurrentHashMap<java.util.UUID, Integer> counters
                = new java.util.concurrent.ConcurrentHashMap<>();

        @Override public Query<EntityStore> getQuery() { return query; }
        /**
         * Entities are ticked one at a time, not in parallel.
         */
        @Override public boolean isParallel(int archetypeChunkSize, int taskCount) { return false; }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk,
                         Store<EntityStore> store, CommandBuffer<EntityStore> cb) {
            try {
                // While the display is idle the counters do not advance either. They resume from
                // where they stopped.
                if (display.isIdle()) return;
                PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
                if (player == null || player.getUuid() == null) return;
                // merge adds 1 and returns the new count. With VIEW_TICKS equal to N, the view
                // updates on tick N, the counter goes back to 0, and the next update comes on tick
                // 2N.
                int n = counters.merge(player.getUuid(), 1, Integer::sum);
                if (n < SignDisplay.VIEW_TICKS) return;
                counters.put(player.getUuid(), 0);
                TransformComponent transform = chunk.getComponent(index,
                        TransformComponent.getComponentType());
                World world = store.getExternalData().getWorld();
                if (transform == null || world == null) return;
                Vector3d pos = transform.getPosition();
                // Passes the player's exact position. Distance checks against the radii happen in
                // the display.
                display.updateViewer(player, world.getName(), pos.x, pos.y, pos.z);
            } catch (Throwable ignored) { }
        }
    }

    public static class SignCommand extends AbstractPlayerCommand {
        public SignCommand() {
            super("gsign", "FenmenexSigns admin tools (OP)");
            // the editor needs no command, it opens when a sign is used
            requireNoPermission();
            addSubCommand(new StatsCmd());
            addSubCommand(new TuneCmd());
            addSubCommand(new RefreshCmd());
            // Decided once at construction from the config loaded in setup.
            if (INSTANCE.config.testCommands) addSubCommand(new TestCmd());
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
                               @Nonnull World world) {
            // The bare command only prints the version and a usage hint.
            ctx.sendMessage(Message.raw("FenmenexSigns " + INSTANCE.getManifest().getVersion()
                    + " - place a sign and click it to write. OP tools: /gsign stats, /gsign refresh, /gsign tune <key> <value>"));
        }
    }

    /** how many signs are loaded and shown */
    public static class StatsCmd extends AbstractWorldCommand {
        public StatsCmd() {
            super("stats", "How many signs are loaded / shown (OP)");
            // the OP check is done in execute
            requireNoPermission();
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull World world,
                               @Nonnull Store<EntityStore> store) {
            // Only players are checked. A non-player sender, such as the console, always passes.
            if (ctx.isPlayer() && !isOp(ctx.sender().getUuid())) {
                ctx.sendMessage(Message.raw("This command is OP-only."));
                return;
            }
            // Prints the display's own summary string.
            ctx.sendMessage(Message.raw(INSTANCE.display.stats()));
        }
    }

    /** Sends all sign pictures again under fresh names and redraws every loaded sign. */
    public static class RefreshCmd extends AbstractWorldCommand {
        public RefreshCmd() {
            super("refresh", "Send all sign pictures again, rebuild client assets and redraw all signs (OP)");
            requireNoPermission();
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull World world,
                               @Nonnull Store<EntityStore> store) {
            if (ctx.isPlayer() && !isOp(ctx.sender().getUuid())) {
                ctx.sendMessage(Message.raw("This command is OP-only."));
                return;
            }
            // Re-sends every sign picture and redraws every loaded sign. The reply says it takes a
            // few seconds.
            INSTANCE.display.refreshAll();
            ctx.sendMessage(Message.raw("FenmenexSigns " + INSTANCE.getManifest().getVersion()
                    + ": all sign pictures are sent again under fresh names and every sign is redrawn - give it a few seconds."));
        }
    }

    /** Live knobs: changes the config, saves it and redraws every sign right away. */
    public static class TuneCmd extends AbstractWorldCommand {
        /**
         * A free-form string. It is matched against the known keys in execute, ignoring case.
         */
        private final RequiredArg<String> key = withRequiredArg("key",
                "textScale textForward textUp assetSettleMs settleMs joinGraceMs", ArgTypes.STRING);
        /**
         * Every key takes a double. The millisecond keys are rounded to whole numbers.
         */
        private final RequiredArg<Double> value = withRequiredArg("value", "new value", ArgTypes.DOUBLE);

        public TuneCmd() {
            super("tune", "Move / resize the text on all signs live (OP)");
            requireNoPermission();
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull World world,
                               @Nonnull Store<EntityStore> store) {
            if (ctx.isPlayer() && !isOp(ctx.sender().getUuid())) {
                ctx.sendMessage(Message.raw("This command is OP-only."));
                return;
            }
            FenmenexSigns self = INSTANCE;
            String k = ctx.get(key);
            double v = ctx.get(value);
            // The placement values are taken as given, with no range check.
            if ("textScale".equalsIgnoreCase(k)) self.config.textScale = v;
            else if ("textForward".equalsIgnoreCase(k)) self.config.textForward = v;
            else if ("textUp".equalsIgnoreCase(k)) self.config.textUp = v;
            else if ("settleMs".equalsIgnoreCase(k)) self.config.textureSettleMs = Math.max(0, Math.round(v));
            else if ("assetSettleMs".equalsIgnoreCase(k)) self.config.assetSettleMs = Math.max(0, Math.round(v));
            else if ("joinGraceMs".equalsIgnoreCase(k)) self.config.joinGraceMs = Math.max(0, Math.round(v));
            else {
                // An unknown key changes nothing and saves nothing.
                ctx.sendMessage(Message.raw("Unknown key. Keys: textScale textForward textUp assetSettleMs settleMs joinGraceMs"));
                return;
            }
            // Saves first, then redraws every sign with the new values.
            self.saveConfig();
            self.display.respawnAll();
            Config c = self.config;
            ctx.sendMessage(Message.raw("textScale=" + c.textScale + " textForward=" + c.textForward
                    + " textUp=" + c.textUp + " assetSettleMs=" + c.assetSettleMs
                    + " settleMs=" + c.textureSettleMs + " joinGraceMs=" + c.joinGraceMs + " (saved, signs refreshed)"));
        }
    }

    /** Headless self test around the given position. The default mode places every variant
     *  in a grid and writes it full, describe checks what it wrote, clear removes the grid,
     *  own/disown set or drop a test owner, mass places and writes 1000 signs, bench measures
     *  scan and bake cost, recipes counts the sign recipes, showcase/showcaseclear build or
     *  clear a font showcase. */
    public static class TestCmd extends AbstractWorldCommand {
        /**
         * Matched against the listed modes, ignoring case. Any unmatched string runs the default
         * placement test.
         */
        private final RequiredArg<String> mode = withRequiredArg("mode",
                "all | describe | clear | own | disown | recipes | mass | bench | showcase | showcaseclear",
                                                     ArgTypes.STRING);
        /**
         * Coordinates are doubles and are floored to block positions in execute.
         */
        private final RequiredArg<Double> x = withRequiredArg("x", "x", ArgTypes.DOUBLE);
        private final RequiredArg<Double> y = withRequiredArg("y", "y", ArgTypes.DOUBLE);
        private final RequiredArg<Double> z = withRequiredArg("z", "z", ArgTypes.DOUBLE);

        public TestCmd() {
            super("test", "Headless self test (testCommands only)");
            requireNoPermission();
        }

        /** Visual test of the fonts: every variant three times (short, medium and long text),
         *  each variant in one of the typefaces. The chunks are loaded on a worker thread, the
         *  blocks are placed, the texts follow 2.5 s later and the chunks are marked for saving.
         *  clear removes the field again. */
        static void showcase(World world, int x, int y, int z, boolean clear) {
            FenmenexSigns p = INSTANCE;
            // Native-size variants come first, then all others, each group keeping the table
            // order.
            List<Variant> nativeFirst = new ArrayList<>();
            for (Variant v : VARIANTS.values()) if ("N".equals(v.size)) nativeFirst.add(v);
            for (Variant v : VARIANTS.values()) if (!"N".equals(v.size)) nativeFirst.add(v);
            // variant groups per showcase row
            final int stride = 14;
            // Three texts per variant, short, medium and long, so cells counts signs, not variants.
            int cells = nativeFirst.size() * 3;
            // Filled by the worker thread and later read by the world tasks. Those tasks run only
            // after the worker has finished adding to it.
            Set<Long> chunks = new LinkedHashSet<>();
            // The blocking chunk loads run on a separate thread, so the world thread never waits
            // for them.
            Thread worker = new Thread(() -> {
                try {
                    chunks.clear();
                    for (int s = 0; s < cells; s++) {
                        int[] c = showcaseCell(x, y, s, stride);
                        // Adds the chunk index of each column from one block left of the cell to
                        // two blocks right of it, at row z.
                        for (int dx = -1; dx <= 2; dx++)
                            chunks.add(ChunkUtil.indexChunkFromBlock(c[0] + dx, z));
                    }
                    for (long idx : chunks) {
                        // Each load waits at most 20 seconds. A timeout throws, is logged, and
                        // aborts the whole showcase.
                        WorldOps.getChunkRefAsync(world, idx).get(20, java.util.concurrent.TimeUnit.SECONDS);
                    }
                    p.log("[TEST] showcase: " + chunks.size() + " chunks loaded");
                } catch (Throwable t) {
                    p.log("[TEST] showcase: chunk load failed " + t);
                    return;
                }
                world.execute(() -> {
                    // make the chunks tick again before placing
                    wakeShowcase(world, chunks);
                    int placed = 0;
                    for (int s = 0; s < cells; s++) {
                        // Three cells per variant, so cell s belongs to variant s / 3.
                        Variant v = nativeFirst.get(s / 3);
                        int[] c = showcaseCell(x, y, s, stride);
                        try {
                            // The supporting block goes in first, so the sign has something to
                            // stand on. In clear mode it becomes Empty again.
                            if ("EW".equals(v.support)) WorldOps.setBlock(world, c[0] - 1, c[1], z,
                                    clear ? "Empty" : "Rock_Stone");
                            if ("Down".equals(v.support)) WorldOps.setBlock(world, c[0], c[1] - 1, z,
                                    clear ? "Empty" : "Rock_Stone");
                            WorldOps.setBlock(world, c[0], c[1], z, clear ? "Empty" : v.id);
                            // Counted only if the block now reads back as a sign.
                            if (!clear && isSign(WorldOps.getBlockType(world, c[0], c[1], z))) placed++;
                        } catch (Throwable t) {
                            p.log("[TEST] showcase place failed " + v.id + ": " + t);
                        }
                    }
                    p.log("[TEST] showcase: " + (clear ? "cleared " + cells
                            : "placed " + placed + "/" + cells));
                });
                // Clearing needs no text step. The placement task is already queued at this point.
                if (clear) return;
                // the texts follow once the blocks have their state
                com.hypixel.hytale.server.core.HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        wakeShowcase(world, chunks);
                        int written = 0;
                        for (int s = 0; s < cells; s++) {
                            Variant v = nativeFirst.get(s / 3);
                            int[] c = showcaseCell(x, y, s, stride);
                            // The generated text is clamped with the same rules that apply to real
                            // input.
                            String[] lines = cleanLines(showcaseText(v, s % 3),
                                    v.lines, v.chars);
                            if (p.writeSign(world, c[0], c[1], z, lines, parseColor(null, v),
                                    SignFont.FONT_IDS[(s / 3) % 3], null)) written++;
                        }
                        try {
                            // Marks the chunk of the first cell of each variant for saving.
                            for (int s = 0; s < cells; s += 3) {
                                WorldChunk ch = WorldOps.getChunkIfInMemory(world,
                                        ChunkUtil.indexChunkFromBlock(showcaseCell(x, y, s, stride)[0], z));
                                if (ch != null) ch.markNeedsSaving();
                            }
                        } catch (Throwable ignored) { }
                        p.log("[TEST] showcase: wrote " + written + "/" + cells + " | " + p.display.stats());
                    });
                }, 2500, java.util.concurrent.TimeUnit.MILLISECONDS);
            }, "FenmenexSigns-showcase");
            // A daemon thread does not keep the JVM alive if the server stops during the loads.
            worker.setDaemon(true);
            worker.start();
        }

        /** sets the chunks of the showcase field ticking */
        static void wakeShowcase(World world, Set<Long> indices) {
            for (long idx : indices) {
                try {
                    // Chunks that are not in memory return no ref and are skipped.
                    Ref<ChunkStore> ref = WorldOps.chunkRef(world, idx);
                    if (ref != null) WorldOps.setTicking(world, ref, true);
                } catch (Throwable ignored) { }
            }
        }

        /** placement grid, one cell every 4 blocks, `stride` variant groups of three per row */
        static int[] showcaseCell(int x, int y, int s, int stride) {
            // Example with stride 14 and s = 44: group 14 is row 1, column 0 * 3 + 2 = 2, which
            // gives cell (x + 8, y + 4). Rows go upward in y.
            int group = s / 3;
            int row = group / stride;
            int col = (group % stride) * 3 + (s % 3);
            return new int[] { x + 4 * col, y + 4 * row };
        }

        /** kind 0 = one word, 1 = a sentence on up to half the lines, 2 = a long text on all lines */
        static String[] showcaseText(Variant v, int kind) {
            // Kind 0 is the same single word for every variant.
            if (kind == 0) return new String[] { "Shop" };
            String text = kind == 1
                    ? "Fenmenex Inn - rooms free tonight - ask inside"
                    : "Welcome to Fenmenex! Fresh bread, cold ale and warm beds. Ask the innkeeper for a room. Pets welcome, dragons not. Open every day from dawn till dusk. Best stew in the valley, they say. Mind the step and the cat. Have a nice stay!";
            // Kind 1 uses half the lines, rounded up. A 4-line sign gets 2, a 1-line sign gets 1.
            // Kind 2 may use all lines.
            int limit = kind == 1 ? Math.max(1, (v.lines + 1) / 2) : v.lines;
            List<String> out = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            for (String word : text.split(" ")) {
                // A word longer than a whole line is cut to the line width.
                if (word.length() > v.chars) word = word.substring(0, v.chars);
                // Wraps when adding a space and the next word would pass chars. Example with chars
                // 10: "Fenmenex" fits, then "Inn" would make 12, so "Fenmenex" is flushed.
                if (line.length() > 0 && line.length() + 1 + word.length() > v.chars) {
                    out.add(line.toString());
                    line.setLength(0);
                    // Stops once the limit is full. Any words after that are dropped.
                    if (out.size() >= limit) break;
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            // The unfinished last line is kept only if there is still room.
            if (out.size() < limit && line.length() > 0) out.add(line.toString());
            return out.toArray(new String[0]);
        }

        /** text that fills every line of the variant to its capacity */
        static String[] fullText(Variant v) {
            String[] lines = new String[v.lines];
            for (int i = 0; i < v.lines; i++) {
                // Each line starts with a label, its number and two non-ASCII characters, so the
                // test also covers non-ASCII glyphs.
                StringBuilder b = new StringBuilder("Zeile " + (i + 1) + " \u00e4\u20ac ");
                while (b.length() < v.chars) b.append('W');
                // Padded with W and cut to exactly chars. Example with chars 12: the 11-char
                // prefix gets one W.
                lines[i] = b.substring(0, v.chars);
            }
            return lines;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull World world,
                               @Nonnull Store<EntityStore> store) {
            // Non-OP players are ignored without any reply.
            if (ctx.isPlayer() && !isOp(ctx.sender().getUuid())) return;
            // Floors the coordinates, so -0.5 gives block -1, not 0.
            int bx = (int) Math.floor(ctx.get(x));
            int by = (int) Math.floor(ctx.get(y));
            int bz = (int) Math.floor(ctx.get(z));
            FenmenexSigns p = INSTANCE;
            String m = ctx.get(mode);
            // Variant i sits at cell (bx + 4 * (i % 11), by + 4 * (i / 11)), eleven to a row. For
            // example, i = 13 gives (bx + 8, by + 4). The describe, clear and default modes all
            // share this layout.
            List<Variant> vs = new ArrayList<>(VARIANTS.values());

            if ("describe".equalsIgnoreCase(m)) {
                // checks what the default mode wrote
                world.execute(() -> {
                    int ok = 0;
                    for (int i = 0; i < vs.size(); i++) {
                        Variant v = vs.get(i);
                        int ox = bx + 4 * (i % 11);
                        int oy = by + 4 * (i / 11);
                        SignText t = p.textAt(world, ox, oy, bz, false);
                        // Rebuilds exactly the text the default mode wrote, clamped the same way,
                        // and compares it as one joined string.
                        String body = String.join("\n", cleanLines(fullText(v), v.lines, v.chars));
                        // A variant passes only if its text, its font and the display's line count
                        // all match.
                        if (t != null && body.equals(t.text)
                                && SignFont.FONT_IDS[i % 3].equals(t.font)
                                && p.display.describe(world.getName(), ox, oy, bz).contains("lines=" + v.lines)) {
                            ok++;
                        } else {
                            p.log("[TEST] describe MISMATCH " + v.id + ": "
                                    + p.display.describe(world.getName(), ox, oy, bz)
                                    + " text=" + (t == null || t.text == null ? "null" : t.text.replace("\n", "|")));
                        }
                    }
                    p.log("[TEST] describe: " + ok + "/" + vs.size() + " variants carry their text"
                            + " | first: " + p.display.describe(world.getName(), bx, by, bz)
                            + " | " + p.display.stats());
                });
                return;
            }
            if ("own".equalsIgnoreCase(m) || "disown".equalsIgnoreCase(m)) {   // owner gate test
                world.execute(() -> {
                    SignText t = p.textAt(world, bx, by, bz, true);
                    // Sets a fixed test uuid as owner, or clears the owner, so the owner gate can
                    // be tried by hand.
                    if (t != null) t.owner = "own".equalsIgnoreCase(m)
                            ? "00000000-0000-0000-0000-00000000beef" : null;
                    try {
                        WorldChunk wch = WorldOps.getChunkIfInMemory(world,
                                ChunkUtil.indexChunkFromBlock(bx, bz));
                        // The owner field was changed directly, so the chunk is flagged to persist
                        // it.
                        if (wch != null) wch.markNeedsSaving();
                    } catch (Throwable ignored) { }
                    p.log("[TEST] " + m + " @" + bx + "," + by + "," + bz + " -> owner="
                            + (t == null ? "no sign" : t.owner));
                });
                return;
            }
            if ("mass".equalsIgnoreCase(m)) {    // load probe: 1000 signs on one tick
                Variant v = vs.get(0);
                world.execute(() -> {
                    long t0 = System.nanoTime();
                    int n = 0;
                    // 40 columns by 25 rows make 1000 signs, from (bx, by) to (bx + 39, by + 24),
                    // all placed in one world task.
                    for (int j = 0; j < 25; j++) for (int i = 0; i < 40; i++, n++) {
                        WorldOps.setBlock(world, bx + i, by + j, bz, v.id);
                    }
                    p.log("[TEST] mass: placed " + n + " signs in "
                            + (System.nanoTime() - t0) / 1_000_000 + " ms");
                });
                // the texts follow once the blocks have their state
                com.hypixel.hytale.server.core.HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        long t0 = System.nanoTime();
                        int ok = 0;
                        for (int j = 0; j < 25; j++) for (int i = 0; i < 40; i++) {
                            if (p.writeSign(world, bx + i, by + j, bz,
                                    new String[] { "Schild " + (j * 40 + i), "Zeile zwei" },
                                    DEFAULT_COLOR, null)) ok++;
                        }
                        p.log("[TEST] mass: wrote " + ok + " signs in "
                                + (System.nanoTime() - t0) / 1_000_000 + " ms | " + p.display.stats());
                    });
                }, 3000, java.util.concurrent.TimeUnit.MILLISECONDS);
                return;
            }
            if ("bench".equalsIgnoreCase(m)) {   // performance numbers
                world.execute(() -> {
                    Runtime rt = Runtime.getRuntime();
                    // A short warm-up run comes first, so the timed run measures warmed-up code.
                    p.display.benchScan(world.getName(), bx, by, bz, 2000);   // warmup
                    long ns = p.display.benchScan(world.getName(), bx, by, bz, 20000);
                    p.log("[TEST] bench: one viewer check over " + p.display.lastBenchSeen
                            + " signs in range = " + ns / 1000.0 + " us (runs 3x per second per player)"
                            + " | " + p.display.stats());
                    // bake cost per size class, first variant of each
                    for (String size : new String[] { "S", "W", "L", "N" }) {
                        for (Variant v : vs) {
                            if (size.equals(v.size)) {
                                p.display.benchBake(v, 5);   // warmup
                                double ms = p.display.benchBake(v, 40);
                                p.log("[TEST] bench: bake " + size + " (" + v.texW + "x" + v.texH + ") = "
                                        + String.format(java.util.Locale.ROOT, "%.1f", ms) + " ms, "
                                        + p.display.lastBenchBytes + " B per texture"
                                        + " (own thread, once per distinct text)");
                                break;
                            }
                        }
                    }
                });
                return;
            }
            if ("recipes".equalsIgnoreCase(m)) {
                // counts the loaded recipes whose output is a sign
                int ok = 0;
                String large = "";
                // Counts loaded crafting recipes whose primary output is a variant id, whichever
                // pack they come from.
                for (CraftingRecipe r : CraftingRecipe.getAssetMap().getAssetMap().values()) {
                    try {
                        if (r.getPrimaryOutput() != null
                                && VARIANTS.containsKey(r.getPrimaryOutput().getItemId())) {
                            ok++;
                            // Prints the first input and bench of the one variant whose id ends
                            // this way, as a spot check of the written cost.
                            if (r.getPrimaryOutput().getItemId().endsWith("Redwood_Large")) {
                                large = r.getInput()[0].getItemId() + " x" + r.getInput()[0].getQuantity()
                                        + " at " + r.getBenchRequirement()[0].id + "/"
                                        + java.util.Arrays.toString(r.getBenchRequirement()[0].categories);
                            }
                        }
                    } catch (Throwable ignored) { }
                }
                p.log("[TEST] recipes for signs: " + ok + "/" + VARIANTS.size()
                        + " (Redwood_Large costs " + large + ")");
                return;
            }
            if ("showcase".equalsIgnoreCase(m) || "showcaseclear".equalsIgnoreCase(m)) {
                showcase(world, bx, by, bz, "showcaseclear".equalsIgnoreCase(m));
                ctx.sendMessage(Message.raw("showcase started, see log"));
                return;
            }
            if ("clear".equalsIgnoreCase(m)) {
                world.execute(() -> {
                    // Removes each grid sign and, for EW variants, the support block beside it.
                    for (int i = 0; i < vs.size(); i++) {
                        int ox = bx + 4 * (i % 11);
                        int oy = by + 4 * (i / 11);
                        WorldOps.setBlock(world, ox, oy, bz, "Empty");
                        if ("EW".equals(vs.get(i).support)) {
                            WorldOps.setBlock(world, ox - 1, oy, bz, "Empty");
                        }
                    }
                });
                // Logs the display stats 1.5 s later, after the removals have reached the display.
                com.hypixel.hytale.server.core.HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    p.log("[TEST] after clear: " + p.display.stats());
                }, 1500, java.util.concurrent.TimeUnit.MILLISECONDS);
                return;
            }
            world.execute(() -> {
                int placed = 0;
                for (int i = 0; i < vs.size(); i++) {
                    try {
                        int ox = bx + 4 * (i % 11);
                        int oy = by + 4 * (i / 11);
                        Variant v = vs.get(i);
                        // Support blocks are placed before the sign, at the side for EW and below
                        // for Down.
                        if ("EW".equals(v.support)) {
                            WorldOps.setBlock(world, ox - 1, oy, bz, "Rock_Stone");
                        }
                        if ("Down".equals(v.support)) {
                            WorldOps.setBlock(world, ox, oy - 1, bz, "Rock_Stone");
                        }
                        WorldOps.setBlock(world, ox, oy, bz, v.id);
                        if (isSign(WorldOps.getBlockType(world, ox, oy, bz))) placed++;
                    } catch (Throwable t) {
                        p.log("[TEST] place failed " + vs.get(i).id + ": " + t);
                    }
                }
                p.log("[TEST] placed " + placed + "/" + vs.size());
            });
            // the texts follow once the blocks have their state
            com.hypixel.hytale.server.core.HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                world.execute(() -> {
                    int written = 0;
                    int ok = 0;
                    for (int i = 0; i < vs.size(); i++) {
                        Variant v = vs.get(i);
                        int ox = bx + 4 * (i % 11);
                        int oy = by + 4 * (i / 11);
                        try {
                            // Writes clamped full text in the font that describe later expects for
                            // this index.
                            if (p.writeSign(world, ox, oy, bz, cleanLines(fullText(v), v.lines, v.chars),
                                    parseColor(null, v), SignFont.FONT_IDS[i % 3], null)) written++;
                            String dry = p.display.dryRun(world.getName(), ox, oy, bz);
                            // A variant passes only when the display's dry run reports three asset
                            // packets. Any other result is logged.
                            if (dry.startsWith("asset packets=3")) ok++;
                            else p.log("[TEST] dry run " + v.id + ": " + dry);
                            // Logs the details of the first variant in each grid row.
                            if ((i % 11) == 0) {
                                p.log("[TEST] " + v.id + ": "
                                        + p.display.describe(world.getName(), ox, oy, bz) + " | " + dry);
                            }
                        } catch (Throwable t) {
                            p.log("[TEST] write failed " + v.id + ": " + t);
                        }
                    }
                    p.log("[TEST] wrote " + written + "/" + vs.size() + ", packets ok " + ok + "/"
                            + vs.size() + " | " + p.display.stats());
                    // wide and large signs: their filler cells must lead back to the origin
                    for (int i = 0; i < vs.size(); i++) {
                        Variant v = vs.get(i);
                        if ("S".equals(v.size) || "N".equals(v.size)) continue;
                        int ox = bx + 4 * (i % 11);
                        int oy = by + 4 * (i / 11);
                        Vector3i o1 = originOf(world, new Vector3i(ox + 1, oy, bz));
                        Vector3i o2 = "L".equals(v.size)
                                ? originOf(world, new Vector3i(ox + 1, oy + 1, bz)) : o1;
                        if (o1.x != ox || o2.x != ox || o2.y != oy) {
                            p.log("[TEST] ORIGIN MISMATCH " + v.id + ": " + o1 + " / " + o2);
                        }
                    }
                    int nOk = 0, nChecked = 0;
                    for (int i = 0; i < vs.size(); i++) {
                        Variant v = vs.get(i);
                        if (!"N".equals(v.size)) continue;
                        int ox = bx + 4 * (i % 11);
                        int oy = by + 4 * (i / 11);
                        // For native signs the cell above is checked only when it is a filler
                        // cell. Otherwise it is skipped and not counted.
                        Vector3i probe = new Vector3i(ox, oy + 1, bz);   // the cell above the sign
                        Vector3i o = originOf(world, probe);
                        if (o.x == probe.x && o.y == probe.y) continue;   // not a filler cell, not counted
                        nChecked++;
                        if (o.x == ox && o.y == oy && o.z == bz) nOk++;
                        else p.log("[TEST] ORIGIN MISMATCH " + v.id + ": " + o);
                    }
                    p.log("[TEST] origin check done (tall native signs " + nOk + "/" + nChecked + ")");
                });
            }, 2000, java.util.concurrent.TimeUnit.MILLISECONDS);
            ctx.sendMessage(Message.raw("sign self test started, see log"));
        }
    }

    void log(String msg) {
        // Logging failures are swallowed, so callers inside catch blocks can log without risk of a
        // second exception.
        try { getLogger().atInfo().log(msg); } catch (Throwable ignored) { }
    }
}
