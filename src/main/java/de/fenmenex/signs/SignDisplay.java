package de.fenmenex.signs;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.ComponentUpdate;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.EntityUpdate;
import com.hypixel.hytale.protocol.IntangibleUpdate;
import com.hypixel.hytale.protocol.Model;
import com.hypixel.hytale.protocol.ModelTransform;
import com.hypixel.hytale.protocol.ModelUpdate;
import com.hypixel.hytale.protocol.NewSpawnUpdate;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.PropUpdate;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.TransformUpdate;
import com.hypixel.hytale.protocol.packets.entities.EntityUpdates;
import com.hypixel.hytale.protocol.packets.setup.AssetFinalize;
import com.hypixel.hytale.protocol.packets.setup.AssetInitialize;
import com.hypixel.hytale.protocol.packets.setup.AssetPart;
import com.hypixel.hytale.protocol.packets.setup.RequestCommonAssetsRebuild;
import com.hypixel.hytale.server.core.asset.common.CommonAsset;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.joml.Vector3d;

/** Sign registry, text-texture pipeline and per-player display streaming. */
final class SignDisplay {

    static final int VIEW_TICKS = 10;
    /** Sign model spawns sent per player per check - bounds the per-tick wire burst. */
    static final int MAX_SPAWNS_PER_CHECK = 24;
    /** LRU bound for cached PNGs. */
    static final int MAX_CACHED_TEXTURES = 512;
    /** Texture pushes per player per check. */
    static final int MAX_TEXTURE_PUSHES_PER_CHECK = 48;
    /** Min gap between common-assets rebuilds to one player. */
    static final long REBUILD_MIN_INTERVAL_MS = 2500L;
    /** Keep a replaced model this long after its replacement was created, then despawn it. */
    static final long REPLACED_KEEP_MS = 15000L;

    /** One placed sign. Fields shared across threads are volatile. */
    static final class Sign {
        final String world;
        final int x, y, z, rot, rgb;
        final String[] lines;
        final String font;
        final String texture; // null = no text: render nothing for this placement
        final int netId;
        final FenmenexSigns.Variant var;
        final int gen;         // generation at creation
        volatile boolean gone; // removed or replaced -> broadcast nothing more for it
        volatile Sign replaces; // the sign whose model this one supersedes
        volatile Sign replacedBy; // the sign that supersedes this one
        final long createdAt = System.currentTimeMillis();

        Sign(String world, int x, int y, int z, int rot, String[] lines, int rgb, String font, int netId,
             FenmenexSigns.Variant var, int gen) {
            this.world = world; this.x = x; this.y = y; this.z = z; this.rot = rot;
            // The font is normalized before the texture name is built, so names depend on the
            // normalized font.
            this.lines = lines; this.rgb = rgb; this.font = SignFont.normalize(font); this.netId = netId;
            this.var = var; this.gen = gen;
            // With no lines there is no texture, and the streaming scan skips the sign entirely.
            this.texture = lines.length == 0 ? null
                    : SignFont.textureName(lines, rgb, var.texW, var.texH, this.font, gen);
        }
    }

    /** Per-player sign-streaming state, driven by {@link #updateViewer}. */
    static final class Viewer {
        String world;
        volatile PlayerRef player;
        final Map<Integer, Sign> shown = new ConcurrentHashMap<>();
        final Map<String, Long> texturesSent = new ConcurrentHashMap<>(); // texture -> first push time
        long lastRebuildAt;    // last common-assets rebuild sent
        long lastTexturePushAt; // last texture asset push (settle delay before the rebuild)
        boolean rebuildPending;
        long graceUntil;
    }

    private final FenmenexSigns plugin;

    /** posKey -> sign. */
    private final ConcurrentHashMap<String, Sign> signs = new ConcurrentHashMap<>();
    /** world -> (chunk index -> signs): the streaming check scans this, never the whole map. */
    private final ConcurrentHashMap<String, ConcurrentHashMap<Long, Set<Sign>>> byChunk = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Viewer> viewers = new ConcurrentHashMap<>();
    /** Bounded LRU PNG cache keyed by texture name. */
    private final Map<String, byte[]> textures = Collections.synchronizedMap(
            new LinkedHashMap<String, byte[]>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
                    return size() > MAX_CACHED_TEXTURES;
                }
            });
    private final Set<String> baking = ConcurrentHashMap.newKeySet();
    /** Renders sign textures off-thread. */
    private final ExecutorService baker =
            Executors.newSingleThreadExecutor(r -> {
                // A daemon thread does not keep the JVM alive; the single thread renders bakes one
                // at a time.
                Thread t = new Thread(r, "FenmenexSigns-baker");
                t.setDaemon(true);
                return t;
            });

    private final AtomicInteger nextId = new AtomicInteger(-1_700_000_000);
    private volatile int generation = 0;

    volatile long statSpawns, statDespawns, statTexturePushes, statBakes, statRebuilds;
    volatile long lastBenchSeen, lastBenchBytes; // bench results

    SignDisplay(FenmenexSigns plugin) { this.plugin = plugin; }

    void shutdown() { baker.shutdownNow(); }

    /** True while tracking no signs and no viewers. */
    boolean isIdle() { return signs.isEmpty() && viewers.isEmpty(); }

    // ---- registry ----

    /** Register a placed sign and return it, {@code null}-texture when there is no text to render. */
    Sign put(String world, int x, int y, int z, int rot, String[] lines, int rgb, String font,
             FenmenexSigns.Variant var) {
        // Every put takes a fresh network id, including re-puts from respawnAll and refreshAll, so
        // an id stands for one Sign instance.
        Sign sign = new Sign(world, x, y, z, rot, lines, rgb, font, nextId.getAndIncrement(), var, generation);
        Sign prev = signs.put(FenmenexSigns.posKey(world, x, y, z), sign);
        Set<Sign> bucket = byChunk.computeIfAbsent(world, w -> new ConcurrentHashMap<>())
                .computeIfAbsent(ChunkUtil.indexChunkFromBlock(x, z),
                        c -> ConcurrentHashMap.newKeySet());
        if (prev != null) {
            // Take the old sign out of the scan bucket so it is never spawned again; viewers that
            // already show it keep it until it is replaced or despawned.
            bucket.remove(prev);
            // Both old and new have text and the old one is still live, so the old model stays
            // visible until the new one spawns. In every other case the old model and its whole
            // chain are despawned now.
            if (sign.texture != null && prev.texture != null && !prev.gone) {
                // Keep the old model until this one shows; the old one is despawned then.
                sign.replaces = prev;
                prev.replacedBy = sign;
                Sign tail = sign;
                // Walk at most three hops back, so the chain keeps this sign plus three older
                // models. A fifth and older link is cut off and marked gone, and each viewer
                // despawns it on its next check instead of right away.
                for (int hops = 0; hops < 3 && tail.replaces != null; hops++) tail = tail.replaces;
                if (tail.replaces != null) { // > 3 sequential replacements: drop the oldest from the chain
                    tail.replaces.gone = true;
                    tail.replaces = null;
                }
            } else {
                vanish(prev);
            }
        }
        bucket.add(sign);
        return sign;
    }

    /** Broadcast despawn for an entry and every model it still replaces. */
    private void vanish(Sign prev) {
        List<Integer> ids = new ArrayList<>(2);
        // Mark the whole chain gone so no viewer's scan spawns any of it again.
        for (Sign s = prev; s != null; s = s.replaces) { s.gone = true; ids.add(s.netId); }
        for (Viewer v : viewers.values()) {
            if (!prev.world.equals(v.world)) continue;
            int n = 0;
            int[] out = new int[ids.size()];
            // Send only the ids this viewer actually has on screen.
            for (int id : ids) if (v.shown.remove(id) != null) out[n++] = id;
            if (n == 0) continue;
            PlayerRef ref = v.player;
            try {
                if (ref != null && ref.getPacketHandler() != null) {
                    ref.getPacketHandler().writeNoCache(new EntityUpdates(Arrays.copyOf(out, n), null));
                    statDespawns += n;
                }
            } catch (Throwable ignored) {}
        }
    }

    /** Unregister a sign and broadcast its despawn to viewers that currently see it. */
    void remove(String world, int x, int y, int z) {
        Sign e = signs.remove(FenmenexSigns.posKey(world, x, y, z));
        if (e == null) return;
        vanish(e);
        Map<Long, Set<Sign>> chunks = byChunk.get(world);
        if (chunks != null) {
            long idx = ChunkUtil.indexChunkFromBlock(x, z);
            Set<Sign> bucket = chunks.get(idx);
            if (bucket != null) {
                bucket.remove(e);
                // Remove the entry only while it still maps to this exact set.
                if (bucket.isEmpty()) chunks.remove(idx, bucket);
            }
        }
    }

    /** Re-register every sign with a new network id, so each is spawned afresh with the current config. */
    void respawnAll() {
        // Work on a snapshot, because put replaces entries in the map being walked. The generation
        // stays the same, so texture names do not change and each old model stays until its
        // replacement shows.
        for (Sign e : new ArrayList<>(signs.values())) {
            put(e.world, e.x, e.y, e.z, e.rot, e.lines, e.rgb, e.font, e.var);
        }
    }

    /** Bump the generation so every sign gets a new texture name, carry cached PNGs over to the new
     *  names and mark every viewer for a common-assets rebuild. */
    void refreshAll() {
        // Bump first so every re-put below gets a new texture name. The new names are not in any
        // viewer's texturesSent, so they are pushed again and spawned only after the rebuild that
        // follows.
        generation++;
        for (Viewer v : viewers.values()) v.rebuildPending = true;
        for (Sign e : new ArrayList<>(signs.values())) {
            byte[] png = e.texture == null ? null : textures.get(e.texture);
            Sign re = put(e.world, e.x, e.y, e.z, e.rot, e.lines, e.rgb, e.font, e.var);
            // Copy the existing PNG under the new name so it does not have to be baked again.
            if (png != null && re.texture != null) textures.putIfAbsent(re.texture, png);
        }
    }

    /** Drop a player from the viewer state. */
    void forgetPlayer(UUID id) {
        if (id != null) viewers.remove(id);
    }

    // ---- async bake ----

    private void bake(Sign e) {
        String name = e.texture; // captured by value - stays valid across refreshAll
        // The baking set lets only one render per name be queued. A failed render removes the
        // name, so the next check can retry it.
        if (textures.containsKey(name) || !baking.add(name)) return;
        baker.execute(() -> {
            try {
                textures.put(name, plugin.font(e.font).render(e.lines, e.rgb, e.var.texW, e.var.texH));
                statBakes++;
            } catch (Throwable ignored) {
            } finally {
                baking.remove(name);
            }
        });
    }

    // ---- per-player streaming ----

    /** One streaming tick for one player. */
    void updateViewer(PlayerRef player, String world, double px, double py, double pz) {
        UUID id = player.getUuid();
        // The first tick for a player creates its state; forgetPlayer drops it again.
        Viewer v = viewers.computeIfAbsent(id, u -> new Viewer());
        v.player = player;
        long now = System.currentTimeMillis();
        // The first call also lands here, because world starts null. Signs in the new world are
        // then spawned fresh after the grace window.
        if (!world.equals(v.world)) {
            v.shown.clear();
            v.world = world;
            // A negative config value counts as no grace.
            v.graceUntil = now + Math.max(0L, plugin.config.joinGraceMs);
        }
        // Nothing is sent during the window, not even despawns.
        if (now < v.graceUntil) return; // join settle window

        // Cast before multiplying so a large radius cannot overflow int.
        double hideSq = (double) plugin.config.hideRadius * plugin.config.hideRadius;
        List<Integer> despawn = null;
        for (Iterator<Sign> it = v.shown.values().iterator(); it.hasNext(); ) {
            Sign e = it.next();
            // A replaced model goes away once its replacement is older than REPLACED_KEEP_MS.
            Sign rep = e.replacedBy;
            // This also applies when the replacement never spawned for this viewer, for example
            // because it lies outside the show radius. After 15 s the old model goes anyway.
            boolean replacedOut = rep != null && now - rep.createdAt > REPLACED_KEEP_MS;
            if (e.gone || replacedOut || dist2(e, px, py, pz) > hideSq) {
                it.remove();
                if (despawn == null) despawn = new ArrayList<>();
                despawn.add(e.netId);
            }
        }

        List<EntityUpdate> spawn = null;
        List<ToClientPacket> assetPackets = null;
        Map<Long, Set<Sign>> chunks = byChunk.get(world);
        if (chunks != null && !chunks.isEmpty()) {
            // Scan the larger radius: textures are pushed within the preload distance, models
            // spawn only within showRadius.
            int chunkRadius = Math.max(plugin.config.showRadius, plugin.config.preloadRadius);
            double showSq = (double) plugin.config.showRadius * plugin.config.showRadius;
            double preloadSq = (double) chunkRadius * chunkRadius;
            // Shifting right by 5 divides by 32 and rounds toward negative infinity, so negative
            // coordinates land in the right chunk and match the cx << 5 block passed back below.
            // Example: px = -1.3 with chunkRadius 40 gives floor -2, then (-42 >> 5) = -2 and (38
            // >> 5) = 1, so chunk columns -2..1.
            int bx = ((int) Math.floor(px) - chunkRadius) >> 5, ex = ((int) Math.floor(px) + chunkRadius) >> 5;
            int bz = ((int) Math.floor(pz) - chunkRadius) >> 5, ez = ((int) Math.floor(pz) + chunkRadius) >> 5;
            int budget = MAX_SPAWNS_PER_CHECK;
            int pushes = MAX_TEXTURE_PUSHES_PER_CHECK;
            scan:
            for (int cx = bx; cx <= ex; cx++) {
                for (int cz = bz; cz <= ez; cz++) {
                    Set<Sign> bucket = chunks.get(ChunkUtil.indexChunkFromBlock(cx << 5, cz << 5));
                    if (bucket == null) continue;
                    for (Sign e : bucket) {
                        if (e.gone || e.texture == null || v.shown.containsKey(e.netId)) continue;
                        double d = dist2(e, px, py, pz);
                        if (d > preloadSq) continue;
                        byte[] png = textures.get(e.texture);
                        if (png == null) {
                            bake(e); // nearby and still unbaked - render for the next check
                            continue;
                        }
                        Long pushedAt = v.texturesSent.get(e.texture);
                        if (pushedAt == null) {
                            // Once 48 textures went out this check, unpushed ones wait, but the
                            // scan still continues so signs whose textures were already sent can
                            // spawn.
                            if (pushes-- <= 0) continue;
                            // Push only; the common-assets rebuild that activates it is deferred
                            // to a later tick (below).
                            v.texturesSent.put(e.texture, now);
                            v.rebuildPending = true;
                            v.lastTexturePushAt = now;
                            if (assetPackets == null) assetPackets = new ArrayList<>();
                            addAssetPackets(assetPackets, e.texture, png);
                            statTexturePushes++;
                            continue;
                        }
                        // Spawn only inside the smaller core view.
                        if (d > showSq) continue;
                        // Spawn only after a rebuild has followed the texture push.
                        if (v.lastRebuildAt <= pushedAt) continue;
                        // ...and that rebuild has had time to settle.
                        if (now - v.lastRebuildAt < plugin.config.textureSettleMs) continue;
                        // A rebuild is still pending for a sign created after the last one.
                        if (v.rebuildPending && v.lastRebuildAt < e.createdAt) continue;
                        EntityUpdate up = spawnUpdate(e);
                        if (up == null) continue;
                        if (spawn == null) spawn = new ArrayList<>();
                        spawn.add(up);
                        v.shown.put(e.netId, e);
                        // Same packet, after this spawn: supersede whatever this model replaces.
                        for (Sign old = e.replaces; old != null; old = old.replaces) {
                            if (v.shown.remove(old.netId) != null) {
                                if (despawn == null) despawn = new ArrayList<>();
                                despawn.add(old.netId);
                            }
                        }
                        // The budget counts spawns only; once 24 spawns are made the whole scan
                        // stops, which also defers texture pushes for signs not reached yet.
                        if (--budget <= 0) break scan;
                    }
                }
            }
        }
        // Deferred rebuild: only once no pushes are still going out and the last one has settled plus
        // a min gap.
        boolean rebuild = v.rebuildPending
                && assetPackets == null
                && now - v.lastTexturePushAt >= plugin.config.assetSettleMs
                && now - v.lastRebuildAt >= REBUILD_MIN_INTERVAL_MS;
        // Nothing to send, so skip looking up the packet handler.
        if (despawn == null && spawn == null && assetPackets == null && !rebuild) return;
        try {
            PacketHandler handler = player.getPacketHandler();
            if (handler == null) return;
            // Asset upload before the rebuild that activates it; spawns and despawns after it.
            if (assetPackets != null) handler.write(assetPackets.toArray(new ToClientPacket[0]));
            if (rebuild) {
                handler.writeNoCache(new RequestCommonAssetsRebuild());
                v.lastRebuildAt = now;
                v.rebuildPending = false;
                statRebuilds++;
            }
            int[] despIds = null;
            if (despawn != null) {
                despIds = new int[despawn.size()];
                for (int i = 0; i < despIds.length; i++) despIds[i] = despawn.get(i);
                statDespawns += despIds.length;
            }
            EntityUpdate[] spawnArr = spawn == null ? null : spawn.toArray(new EntityUpdate[0]);
            if (spawnArr != null) statSpawns += spawnArr.length;
            // Despawns and spawns go in one packet, so a replaced model and its replacement change
            // together.
            if (despIds != null || spawnArr != null) handler.writeNoCache(new EntityUpdates(despIds, spawnArr));
        } catch (Throwable ignored) {
        }
    }

    // ---- self-bench ----

    /** Time {@code iterations} in-range lookups; caches the per-op sign count in {@code lastBenchSeen}. */
    long benchScan(String world, double px, double py, double pz, int iterations) {
        Map<Long, Set<Sign>> chunks = byChunk.get(world);
        if (chunks == null) return -1;
        int chunkRadius = Math.max(plugin.config.showRadius, plugin.config.preloadRadius);
        double preloadSq = (double) chunkRadius * chunkRadius;
        Map<Integer, Sign> shown = new ConcurrentHashMap<>();
        long seen = 0;
        long t0 = System.nanoTime();
        for (int it = 0; it < iterations; it++) {
            int bx = ((int) Math.floor(px) - chunkRadius) >> 5, ex = ((int) Math.floor(px) + chunkRadius) >> 5;
            int bz = ((int) Math.floor(pz) - chunkRadius) >> 5, ez = ((int) Math.floor(pz) + chunkRadius) >> 5;
            for (int cx = bx; cx <= ex; cx++) {
                for (int cz = bz; cz <= ez; cz++) {
                    Set<Sign> bucket = chunks.get(ChunkUtil.indexChunkFromBlock(cx << 5, cz << 5));
                    if (bucket == null) continue;
                    for (Sign e : bucket) {
                        if (e.gone || e.texture == null || shown.containsKey(e.netId)) continue;
                        if (dist2(e, px, py, pz) > preloadSq) continue;
                        seen++;
                    }
                }
            }
        }
        // Guards against zero iterations; the result is nanoseconds per pass, and with an empty
        // shown map every in-range sign is counted.
        long nanos = (System.nanoTime() - t0) / Math.max(1, iterations);
        lastBenchSeen = seen / Math.max(1, iterations);
        return nanos;
    }

    /** Average wall ms to render one representative sign; the result is not cached. */
    double benchBake(FenmenexSigns.Variant var, int iterations) {
        long t0 = System.nanoTime();
        long bytes = 0;
        for (int i = 0; i < iterations; i++) {
            // Varying text per iteration.
            bytes += plugin.font("classic")
                    .render(new String[]{"Schild " + i, "Zeile zwei " + i, "und drei"}, FenmenexSigns.DEFAULT_COLOR,
                            var.texW, var.texH).length;
        }
        lastBenchBytes = bytes / Math.max(1, iterations);
        // Average wall milliseconds per render.
        return (System.nanoTime() - t0) / 1_000_000.0 / Math.max(1, iterations);
    }

    // ---- helpers ----

    private static double dist2(Sign e, double px, double py, double pz) {
        // Measure from the block centre, hence the 0.5 offset on each axis.
        double dx = e.x + 0.5 - px;
        double dy = e.y + 0.5 - py;
        double dz = e.z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Serves one baked PNG as a common asset; the blob future completes immediately. */
    private static final class TextureAsset extends CommonAsset {
        private final byte[] data;

        TextureAsset(String name, byte[] data) {
            // The asset is identified by the hash of its PNG bytes.
            super(name, CommonAsset.hash(data), data);
            this.data = data;
        }

        @Override
        protected CompletableFuture<byte[]> getBlob0() {
            return CompletableFuture.completedFuture(data);
        }
    }

    private static void addAssetPackets(List<ToClientPacket> out, String name, byte[] data) {
        TextureAsset asset = new TextureAsset(name, data);
        // Initialize, then one part with the whole PNG, then finalize, in that order.
        out.add(new AssetInitialize(asset.toPacket(), data.length));
        out.add(new AssetPart(data));
        out.add(new AssetFinalize());
    }

    private EntityUpdate spawnUpdate(Sign e) {
        ModelAsset asset = ModelAsset.getAssetMap().getAsset(e.var.model);
        // A null result makes the caller skip the sign, and since it is not added to shown it is
        // tried again on the next check.
        if (asset == null) return null; // model asset not available

        RotationTuple tuple = RotationTuple.get(e.rot);
        // An unknown rotation index falls back to no rotation.
        if (tuple == null) tuple = RotationTuple.NONE;

        // A null offZ falls back to the configured forward offset; the offset is then rotated with
        // the block.
        Vector3d off = new Vector3d(e.var.offX, e.var.offY + plugin.config.textUp,
                e.var.offZ != null ? e.var.offZ : plugin.config.textForward);
        Vector3d dir = new Vector3d(0, 0, 1);
        tuple.applyRotationTo(off);
        tuple.applyRotationTo(dir);
        // Yaw comes from the rotated forward vector. Example: unrotated (0,0,1) gives atan2(-0.0,
        // -1) = -π, and (1,0,0) gives atan2(-1, -0.0) = -π/2.
        float yaw = (float) Math.atan2(-dir.x, -dir.z);

        Model model = new Model(
                com.hypixel.hytale.server.core.asset.type.model.config.Model.createUnitScaleModel(asset)
                        .toPacket());
        // The model packet carries the baked texture by asset name.
        model.texture = e.texture;

        ComponentUpdate[] comps = new ComponentUpdate[]{
                new NewSpawnUpdate(),
                new IntangibleUpdate(), // no collision, no pushing
                new PropUpdate(),
                new TransformUpdate(new ModelTransform(
                        new Position(e.x + 0.5 + off.x, e.y + 0.5 + off.y, e.z + 0.5 + off.z),
                        new Direction(yaw, 0, 0),
                        new Direction(yaw, 0, 0))),
                new ModelUpdate(model, (float) plugin.config.textScale),
        };
        return new EntityUpdate(e.netId, null, comps);
    }

    // ---- diagnostics ----

    String stats() {
        int shown = 0;
        for (Viewer v : viewers.values()) shown += v.shown.size();
        int withText = 0;
        for (Sign e : signs.values()) if (e.texture != null) withText++;
        return "signs loaded=" + signs.size() + " (with text " + withText
                + "), viewers=" + viewers.size() + ", shown now=" + shown
                + ", textures cached=" + textures.size() + ", bakes=" + statBakes
                + ", texture pushes=" + statTexturePushes + ", rebuilds=" + statRebuilds
                + ", spawns=" + statSpawns + ", despawns=" + statDespawns;
    }

    /** One-line debug dump for the sign at a position (variant, text, texture and cached PNG size). */
    String describe(String world, int x, int y, int z) {
        Sign e = signs.get(FenmenexSigns.posKey(world, x, y, z));
        if (e == null) return "registry: no sign";
        byte[] png = e.texture == null ? null : textures.get(e.texture);
        return "registry: sign " + e.var.id + " rot=" + e.rot + " lines=" + e.lines.length
                + " color=" + FenmenexSigns.colorName(e.rgb)
                + " font=" + e.font + " id=" + e.netId
                + " texture=" + e.texture + " png=" + (png == null ? "-" : png.length + " B");
    }

    /** Bake + encode one sign's packets and report their sizes, without sending anything. */
    String dryRun(String world, int x, int y, int z) {
        Sign e = signs.get(FenmenexSigns.posKey(world, x, y, z));
        if (e == null || e.texture == null) return "no sign with text";
        byte[] png = textures.get(e.texture);
        if (png == null) {
            try {
                // The render here is not stored in the texture cache.
                png = plugin.font(e.font).render(e.lines, e.rgb, e.var.texW, e.var.texH);
            } catch (Throwable t) {
                return "bake failed: " + t;
            }
        }
        EntityUpdate up = spawnUpdate(e);
        if (up == null) return "model asset " + e.var.model + " missing";
        List<ToClientPacket> assets = new ArrayList<>();
        addAssetPackets(assets, e.texture, png);
        EntityUpdates spawn = new EntityUpdates(null, new EntityUpdate[]{up});
        int assetBytes = 0;
        for (ToClientPacket p : assets) assetBytes += ((Packet) p).computeSize();
        return "asset packets=" + assets.size() + " (" + assetBytes + " B)"
                + ", spawn packet=" + spawn.computeSize()
                + " B, despawn packet=" + new EntityUpdates(new int[]{e.netId}, null).computeSize() + " B";
    }
}
