/*
 * Handles using the item on a rail emitter node, keeping the last selected node and its dimension
 * in the item's data. Permission and interaction checks come first, and the client returns success
 * without changing anything. Sneaking unlinks the node from each neighbor in both directions and
 * clears the selection. Otherwise, a stored selection in the same dimension is linked forward to
 * the clicked node once distance and free-slot checks pass. The clicked node then becomes the new
 * selection, the item data is written back and an overlay message reports the result.
 */
package net.draviria.justifylasers.mover;

import net.draviria.justifylasers.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.screen.PortalAuthoringScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Two-click rail linking: select a node, then select another to link; sneaking clears a node. */
public final class RailLinking {
    public static InteractionResult use(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos at = context.getClickedPos();
        // Blocks other than rail emitters are passed on to other handlers.
        if (!(level.getBlockEntity(at) instanceof RailEmitterBlockEntity node)) return InteractionResult.PASS;
        if (player == null || !PortalAuthoringScreenHandler.permitted(player)
                || !level.mayInteract(player, at)) return InteractionResult.FAIL;
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        CompoundTag data = GameVersion.itemData(context.getItemInHand());
        String message = "selected";
        if (player.isShiftKeyDown()) {
            // Clear this node and detach it from both neighbors.
            for (BlockPos link : node.links()) {
                RailEmitterBlockEntity other = RailNetwork.emitter(level, link);
                if (other == null || !level.mayInteract(player, link)) {
                    player.sendOverlayMessage(Component.translatable("gui.justify_portal_gun.rail.unavailable"));
                    return InteractionResult.FAIL;
                }
            }
            for (BlockPos link : node.links()) {
                RailEmitterBlockEntity other = RailNetwork.emitter(level, link);
                // Only the neighbor's side that points at this node is cleared; its other link is
                // kept.
                if (at.equals(other.next())) other.route(other.previous(), null);
                if (at.equals(other.previous())) other.route(null, other.next());
            }
            node.route(null, null);
            data.remove("RailNode");
            data.remove("RailWorld");
            message = "cleared";
        } else {
            // A selection made in another dimension is ignored, so the click only selects.
            BlockPos first = data.contains("RailNode")
                    && level.dimension().identifier().toString()
                            .equals(data.getStringOr("RailWorld", ""))
                    ? BlockPos.of(data.getLongOr("RailNode", 0L)) : null;
            // Clicking the selected node again just reselects it.
            if (first != null && !first.equals(at)) {
                RailEmitterBlockEntity origin = RailNetwork.emitter(level, first);
                if (origin == null || !level.mayInteract(player, first)
                        || !RailNetwork.distance(first, at)) {
                    player.sendOverlayMessage(Component.translatable("gui.justify_portal_gun.rail.distance"));
                    return InteractionResult.FAIL;
                }
                // Refused when the origin already leads elsewhere, the clicked node already has a
                // different predecessor, or the link would run backward along an existing one.
                if ((origin.next() != null && !at.equals(origin.next()))
                        || (node.previous() != null && !first.equals(node.previous()))
                        || at.equals(origin.previous()) || first.equals(node.next())) {
                    player.sendOverlayMessage(Component.translatable("gui.justify_portal_gun.rail.occupied"));
                    return InteractionResult.FAIL;
                }
                // Origin's next and the clicked node's previous are set as a pair, keeping both
                // directions consistent.
                origin.route(origin.previous(), at);
                node.route(first, node.next());
                message = "linked";
            }
            // The clicked node always becomes the selection, so clicking A, B and C in turn builds
            // A to B to C.
            data.putLong("RailNode", at.asLong());
            data.putString("RailWorld", level.dimension().identifier().toString());
        }
        GameVersion.setItemData(context.getItemInHand(), data);
        // The inventory is marked changed so the edited item data is saved.
        player.getInventory().setChanged();
        player.sendOverlayMessage(Component.translatable(
                "gui.justify_portal_gun.rail." + message, at.getX(), at.getY(), at.getZ()));
        return InteractionResult.SUCCESS;
    }

    private RailLinking() {}
}
