// Stand-in for the Hytale game server (not the real API): a command only a player may run; the console is refused.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class AbstractPlayerCommand extends AbstractCommand {
    protected AbstractPlayerCommand(String name, String description) { super(name, description); }

    @Override
    protected void run(CommandContext ctx, World world) {
        if (!ctx.isPlayer()) {
            ctx.sendMessage(Message.raw("This command can only be used by a player."));
            return;
        }
        Ref<EntityStore> ref = world.getEntityRef(ctx.sender().getUuid());
        Store<EntityStore> store = world.getEntityStore().getStore();
        execute(ctx, store, ref, store.getComponent(ref, PlayerRef.getComponentType()), world);
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef player, World world);
}
