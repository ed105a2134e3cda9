// Stand-in for the Hytale game server (not the real API): one world with its own thread. World.execute
// queues a task; the world ticks 30 times a second: the queued tasks, then the ticking systems.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

public class World {
    private static final long TICK_MS = 1000 / 30;

    private final String name;
    private final ChunkStore chunkStore;
    private final EntityStore entityStore;
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Map<UUID, Ref<EntityStore>> players = new ConcurrentHashMap<>();
    private final Thread thread;
    private volatile boolean running = true;

    public World(String name, ComponentRegistry<ChunkStore> chunks, ComponentRegistry<EntityStore> entities, Path folder) {
        this.name = name;
        this.chunkStore = new ChunkStore(this, chunks, folder);
        this.entityStore = new EntityStore(this, entities);
        this.thread = new Thread(this::run, "WorldThread - " + name);
        thread.setDaemon(true);
    }

    public String getName() { return name; }

    public void execute(Runnable task) { tasks.add(task); }

    public Ref<EntityStore> getEntityRef(UUID uuid) { return players.get(uuid); }

    public EntityStore getEntityStore() { return entityStore; }

    public ChunkStore getChunkStore() { return chunkStore; }

    public BlockType getBlockType(int x, int y, int z) { return chunkStore.getBlockType(x, y, z); }

    public Ref<ChunkStore> getBlockComponentEntity(int x, int y, int z) { return chunkStore.getBlockEntity(x, y, z); }

    public void setBlock(int x, int y, int z, String blockTypeId) {
        chunkStore.setBlock(x, y, z, blockTypeId, 0, null, AddReason.SPAWN);
    }

    public Map<UUID, Ref<EntityStore>> getPlayers() { return players; }

    public void start() { thread.start(); }

    /** Runs the task on the world thread and waits for it; its failure is thrown here. */
    public void executeAndWait(Runnable task) throws Exception {
        FutureTask<Void> f = new FutureTask<>(task, null);
        if (Thread.currentThread() == thread) f.run();
        else execute(f);
        f.get();
    }

    /** Ends the tick loop after the tasks queued so far. */
    public void stop() throws InterruptedException {
        running = false;
        thread.join();
    }

    private void run() {
        while (running || !tasks.isEmpty()) {
            long start = System.currentTimeMillis();
            Runnable task;
            while ((task = tasks.poll()) != null) {
                try {
                    task.run();
                } catch (Throwable t) {
                    HytaleServer.print("[" + name + "] task failed: " + t);
                }
            }
            try {
                entityStore.getStore().tick(TICK_MS / 1000f);
                chunkStore.getStore().tick(TICK_MS / 1000f);
                Thread.sleep(Math.max(1, TICK_MS - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                HytaleServer.print("[" + name + "] tick failed: " + t);
            }
        }
    }
}
