// Stand-in for the Hytale game server (not the real API): a command that runs in the sender's world.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class AbstractWorldCommand extends AbstractCommand {
    protected AbstractWorldCommand(String name, String description) { super(name, description); }

    @Override
    protected void run(CommandContext ctx, World world) { execute(ctx, world, world.getEntityStore().getStore()); }

    protected abstract void execute(CommandContext ctx, World world, Store<EntityStore> store);
}
