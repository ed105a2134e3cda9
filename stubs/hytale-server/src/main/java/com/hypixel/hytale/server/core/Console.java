// Stand-in for the Hytale game server (not the real API): the console lines, which simulate players:
//   join NAME X Y Z | move NAME X Y Z | leave NAME | op NAME
//   place NAME ITEM X Y Z [ROT] | use NAME X Y Z | hit NAME X Y Z | break NAME X Y Z
//   type NAME #ELEMENT TEXT... | click NAME #ELEMENT
//   as NAME /COMMAND ARGS... | /COMMAND ARGS... | wait SECONDS | stop
// Every line but wait and stop runs on the world thread, and the world tasks it queues run before
// the next line. Empty lines and lines starting with "#" are skipped.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CancellableBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Carries out the simulated console lines: run splits a line on whitespace and hands it to onWorld
 * on the world thread, which resolves the named player to its entity and turns the verb into a
 * position change, a block event invoked on that entity, a page input or a command dispatch. For
 * place and break, the block changes only when no event system cancelled the event. join derives
 * the player's UUID from the name, so the same name gives the same UUID. An exception that reaches
 * run is printed and the script goes on, since run returns false only for stop.
 */
final class Console {
    private static final CommandSender CONSOLE = new CommandSender() {
        public UUID getUuid() { return null; }

        public void sendMessage(Message message) { HytaleServer.print("[console] " + message.getText()); }
    };

    private final HytaleServer server;
    private final World world;

    Console(HytaleServer server, World world) {
        this.server = server;
        this.world = world;
    }

    boolean run(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return true;
        try {
            if (w[0].equals("stop")) return false;
            if (w[0].equals("wait")) {
                Thread.sleep(Math.round(Double.parseDouble(w[1]) * 1000));
            } else {
                world.executeAndWait(() -> onWorld(line.trim(), w));
                world.executeAndWait(() -> { });   // the world tasks the line queued run first
            }
        } catch (Exception e) {
            HytaleServer.print("[server] " + line.trim() + ": " + (e.getCause() != null ? e.getCause() : e));
        }
        return true;
    }

    private void onWorld(String line, String[] w) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        if (w[0].startsWith("/")) {
            command(CONSOLE, List.of(w));
            return;
        }
        if (w[0].equals("join")) {
            join(w[1], vector(w, 2));
            return;
        }
        PlayerRef player = player(w[1]);
        Ref<EntityStore> ref = world.getEntityRef(player.getUuid());
        switch (w[0]) {
            case "move" -> store.getComponent(ref, TransformComponent.getComponentType()).getPosition().set(vector(w, 2));
            case "leave" -> {
                server.getEventRegistry().dispatch(new PlayerDisconnectEvent(player));
                store.removeEntity(ref, RemoveReason.UNLOAD);
                world.getPlayers().remove(player.getUuid());
                Universe.get().getPlayers().remove(player.getUuid());
                HytaleServer.print("[server] " + w[1] + " left");
            }
            case "op" -> PermissionsModule.get().addPermission(player.getUuid(), "*");
            case "place" -> {
                Vector3i pos = block(w, 3);
                BlockType type = BlockType.getAssetMap().getAsset(w[2]);
                if (type == null) throw new IllegalArgumentException(w[2] + " is no block");
                PlaceBlockEvent event = new PlaceBlockEvent(new ItemStack(w[2]), type, pos);
                if (fire(store, ref, event, w)) {
                    world.getChunkStore().setBlock(pos.x, pos.y, pos.z, w[2],
                            w.length > 6 ? Integer.parseInt(w[6]) : 0, null, AddReason.SPAWN);
                }
            }
            case "use" -> fire(store, ref, new UseBlockEvent.Pre(blockType(w), block(w, 2)), w);
            case "hit" -> fire(store, ref, new DamageBlockEvent(blockType(w), block(w, 2)), w);
            case "break" -> {
                Vector3i pos = block(w, 2);
                if (fire(store, ref, new BreakBlockEvent(blockType(w), pos), w)) world.setBlock(pos.x, pos.y, pos.z, "Empty");
            }
            case "type" -> {
                String[] text = line.split("\\s+", 4);
                pages(store, ref).type(w[2], text.length > 3 ? text[3] : "");
            }
            case "click" -> pages(store, ref).click(w[2]);
            case "as" -> command(player, Arrays.asList(w).subList(2, w.length));
            default -> throw new IllegalArgumentException("unknown console line");
        }
    }

    private void join(String name, Vector3d pos) {
        UUID uuid = UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8));
        PlayerRef player = new PlayerRef(name, uuid,
                new PacketHandler(name, server.getFolder().resolve("clients").resolve(name)));
        Map<ComponentType<EntityStore, ?>, Object> components = new LinkedHashMap<>();
        components.put(PlayerRef.getComponentType(), player);
        components.put(Player.getComponentType(), new Player(new PageManager(name)));
        components.put(TransformComponent.getComponentType(), new TransformComponent(pos));
        Universe.get().getPlayers().put(uuid, player);
        world.getPlayers().put(uuid, world.getEntityStore().getStore().addEntity(components, AddReason.SPAWN));
        HytaleServer.print("[server] " + name + " joined at " + pos.x + " " + pos.y + " " + pos.z);
    }

    /** Invokes the event on the player's entity; true when no system cancelled it. */
    private boolean fire(Store<EntityStore> store, Ref<EntityStore> ref, CancellableBlockEvent event, String[] w) {
        store.invoke(ref, event);
        HytaleServer.print("[world] " + String.join(" ", Arrays.asList(w).subList(0, Math.min(w.length, 6)))
                + (event.isCancelled() ? ": cancelled" : ": done"));
        return !event.isCancelled();
    }

    private void command(CommandSender sender, List<String> words) {
        AbstractCommand c = server.getCommandRegistry().get(words.get(0).substring(1));
        if (c == null) sender.sendMessage(Message.raw("Unknown command " + words.get(0)));
        else c.dispatch(sender, world, words.subList(1, words.size()));
    }

    private PlayerRef player(String name) {
        for (PlayerRef p : Universe.get().getPlayers().values()) if (p.getName().equals(name)) return p;
        throw new IllegalArgumentException("no player " + name);
    }

    private static PageManager pages(Store<EntityStore> store, Ref<EntityStore> ref) {
        return store.getComponent(ref, Player.getComponentType()).getPageManager();
    }

    private BlockType blockType(String[] w) {
        Vector3i p = block(w, 2);
        return world.getBlockType(p.x, p.y, p.z);
    }

    private static Vector3d vector(String[] w, int from) {
        return new Vector3d(Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]));
    }

    private static Vector3i block(String[] w, int from) {
        return new Vector3i(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }
}
