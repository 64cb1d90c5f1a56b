/*
 * Handles an item used on a rail emitter. A sneaking use unlinks the clicked node from its
 * neighbours and clears the node stored on the item. A normal use stores the clicked node, or, if
 * a node from the same dimension is already stored, links that node forward to the clicked one
 * first. State is kept in two places: the emitters' previous/next routes and the item's
 * RailNode/RailWorld tags, which are written back after every successful server-side use.
 */
package net.draviria.justifylasers.loader.neoforge.mover;

import net.draviria.justifylasers.loader.neoforge.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.screen.PortalAuthoringScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class RailLinking {
    public static InteractionResult use(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos clicked = context.getClickedPos();
        // Blocks without a rail emitter entity pass so other handlers can act, while permission
        // failures return FAIL to stop the use.
        if (!(level.getBlockEntity(clicked) instanceof RailEmitterBlockEntity node)) return InteractionResult.PASS;
        if (player == null || !PortalAuthoringScreenHandler.permitted(player) || !level.mayInteract(player, clicked)) return InteractionResult.FAIL;
        // The client returns SUCCESS after the same checks, but routes and item data change only
        // on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        CompoundTag data = GameVersion.itemData(context.getItemInHand());
        String message = "selected";
        if (player.isShiftKeyDown()) {
            // Removal is all-or-nothing so no half-edited graph is ever saved.
            for (BlockPos link : node.links()) {
                RailEmitterBlockEntity other = RailNetwork.emitter(level, link);
                if (other == null || !level.mayInteract(player, link)) {
                    player.sendOverlayMessage(Component.translatable("gui.justify_portal_gun.rail.unavailable"));
                    return InteractionResult.FAIL;
                }
            }
            // This pass can dereference every neighbour because the first pass already returned on
            // any missing or protected one.
            for (BlockPos link : node.links()) {
                RailEmitterBlockEntity other = RailNetwork.emitter(level, link);
                // A neighbour that points at the clicked node has only that side cleared and keeps
                // its other link.
                if (clicked.equals(other.next())) other.route(other.previous(), null);
                if (clicked.equals(other.previous())) other.route(null, other.next());
            }
            node.route(null, null);
            data.remove("RailNode");
            data.remove("RailWorld");
            message = "cleared";
        } else {
            // The stored node only counts if it was saved in the same dimension; it is kept as a
            // packed long.
            BlockPos first = data.contains("RailNode") && level.dimension().identifier().toString().equals(data.getStringOr("RailWorld", ""))
                ? BlockPos.of(data.getLongOr("RailNode", 0L)) : null;
            // Clicking the stored node again just selects it afresh without linking.
            if (first != null && !first.equals(clicked)) {
                RailEmitterBlockEntity origin = RailNetwork.emitter(level, first);
                // The origin must still exist, be editable, and lie 4 to 128 blocks from the
                // clicked node.
                if (origin == null || !level.mayInteract(player, first) || !RailNetwork.distance(first, clicked)) {
                    player.sendOverlayMessage(Component.translatable("gui.justify_portal_gun.rail.distance"));
                    return InteractionResult.FAIL;
                }
                // This rejects the link when the origin already leads elsewhere or the clicked
                // node already has another predecessor. It also rejects a link that would reverse
                // an existing one. Re-linking a pair that is already linked passes and rewrites
                // the same routes.
                if (origin.next() != null && !clicked.equals(origin.next())
                        || node.previous() != null && !first.equals(node.previous()) || clicked.equals(origin.previous()) || first.equals(node.next())) {
                    player.sendOverlayMessage(Component.translatable("gui.justify_portal_gun.rail.occupied"));
                    return InteractionResult.FAIL;
                }
                // The origin keeps its predecessor and gains the clicked node as successor, and
                // the clicked node does the reverse.
                origin.route(origin.previous(), clicked);
                node.route(first, node.next());
                message = "linked";
            }
            // The clicked node becomes the new stored start, so clicking A, then B, then C chains
            // A→B→C.
            data.putLong("RailNode", clicked.asLong());
            data.putString("RailWorld", level.dimension().identifier().toString());
        }
        GameVersion.setItemData(context.getItemInHand(), data);
        player.getInventory().setChanged();
        // The message key ends in selected, cleared or linked, and the clicked coordinates fill
        // its arguments.
        player.sendOverlayMessage(Component.translatable("gui.justify_portal_gun.rail." + message,
            clicked.getX(), clicked.getY(), clicked.getZ()));
        return InteractionResult.SUCCESS;
    }

    private RailLinking() {
    }
}
