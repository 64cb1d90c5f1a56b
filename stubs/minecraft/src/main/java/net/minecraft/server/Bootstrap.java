// Stand-in for Minecraft's net.minecraft.server.Bootstrap: registers the game's own content before mods start.
package net.minecraft.server;

import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    /** Loads the content classes in the game's order, so their registrations run once. */
    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        for (Object content : new Object[] {Fluids.EMPTY, Blocks.AIR, EntityTypes.ITEM, Items.AIR}) {
            if (content == null) throw new IllegalStateException("game content failed to register");
        }
    }
}
