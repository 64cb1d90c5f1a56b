/*
 * Places vacuum tubes along a basis built from a facing, an up direction and a roll stored on the
 * item, so tubes need not sit on the block grid. Placement looks for the nearest free port of a
 * nearby tube and, if one is found, anchors the new tube there. Otherwise it uses a default point
 * above the clicked position. TubeAssembly does the placing. On the server the item then spends
 * the stack, plays a sound and can mark a branch tube. Using the item while sneaking turns the
 * stored roll in quarter steps.
 */
package net.draviria.justifylasers.loader.neoforge.item;

import net.draviria.justifylasers.loader.neoforge.block.VacuumTubeBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.ItemInteraction;
import net.draviria.justifylasers.loader.neoforge.tube.TubeAssembly;
import net.draviria.justifylasers.loader.neoforge.tube.TubeBasis;
import net.draviria.justifylasers.loader.neoforge.tube.TubeNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class VacuumTubeItem extends BlockItem {
    public VacuumTubeItem(VacuumTubeBlock block, Item.Properties settings) { super(block, settings); }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        var block = (VacuumTubeBlock) getBlock(); var player = context.getPlayer();
        // A missing player, or one without build rights, fails at once.
        if (player == null || !player.mayBuild()) return InteractionResult.FAIL;
        int roll = GameVersion.itemData(context.getItemInHand()).getIntOr("TubeRoll", 0);
        // Clicking a top or bottom face uses the player's horizontal facing, so the default
        // forward direction given to TubeBasis is always horizontal.
        var face = context.getClickedFace().getAxis() == Direction.Axis.Y ? context.getHorizontalDirection() : context.getClickedFace();
        var basis = TubeBasis.of(face, Direction.UP, roll);
        // The default anchor lies 1.75 blocks above the bottom center of the placement position; a
        // nearby free port replaces it.
        var anchor = Vec3.atBottomCenterOf(context.getClickedPos()).add(0, 1.75, 0);
        // Attach to the closest free port of a nearby tube, if one is within reach
        double nearest = Double.POSITIVE_INFINITY; VacuumTubeBlockEntity sourceTube = null; int sourcePort = -1;
        for (var tube : TubeNetwork.near(context.getLevel(), context.getClickLocation()))
            for (int i = 0; i < tube.kind().ports().size(); i++) {
                double score = tube.port(i).distanceToSqr(context.getClickLocation());
                // 12.25 is 3.5 squared, so only ports within 3.5 blocks of the click count;
                // connected ports are skipped, and the strictly nearest remaining port wins, with
                // ties keeping the first one found.
                if (score > 12.25 || score >= nearest || TubeNetwork.connected(tube, i)) continue;
                // The new tube starts at the port and points along the port's normal, using the
                // source tube's up vector and the item's roll.
                nearest = score; anchor = tube.port(i); basis = TubeBasis.of(tube.portNormal(i), tube.basis().up(), roll); sourceTube = tube; sourcePort = i;
            }
        if (!TubeAssembly.place(context, block, anchor, basis)) return InteractionResult.FAIL;
        if (!context.getLevel().isClientSide()) {
            // When the new tube hangs off a port that is not the source's output, the block entity
            // at the midpoint of the new tube's path gets setting 4 set to 0.
            if (sourceTube != null && sourcePort != sourceTube.output()) {
                var path = block.kind.path(0, 1);
                var center = anchor.add(basis.rotate(path.point(path.length() * 0.5)));
                if (context.getLevel().getBlockEntity(BlockPos.containing(center)) instanceof VacuumTubeBlockEntity branch) branch.setting(4, 0);
            }
            // Creative players keep the item; the sound plays from the anchor's block.
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
            context.getLevel().playSound(null, BlockPos.containing(anchor), SoundEvents.METAL_PLACE, SoundSource.BLOCKS, 0.7f, 1f);
        }
        // SUCCESS on the client, CONSUME on the server.
        return context.getLevel().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult use(Level world, Player player, InteractionHand hand) {
        // Without sneaking the use passes. Sneaking turns the roll through 0 to 3 with floorMod,
        // so 3 wraps to 0, and shows it in degrees as roll times 90, so 2 shows 180; only the
        // server changes the data.
        var stack = player.getItemInHand(hand); if (!player.isShiftKeyDown()) return ItemInteraction.pass(stack); if (!world.isClientSide()) { var data = GameVersion.itemData(stack); int roll = Math.floorMod(data.getIntOr("TubeRoll", 0) + 1, 4); data.putInt("TubeRoll", roll); GameVersion.setItemData(stack, data); player.sendOverlayMessage(Component.translatable("gui.justify_portal_gun.tube.roll", roll * 90)); }
        return ItemInteraction.sidedSuccess(stack, world.isClientSide());
    }
}
