/*
 * Places vacuum tube assemblies and lets the item store a roll in quarter turns. Placement builds
 * an orientation basis from the clicked face and the stored roll, with an anchor above the clicked
 * block by default. It then searches nearby tubes for the closest free port and, if one is close
 * enough, snaps the anchor and basis to it. The actual block placement goes through
 * TubeAssembly.place. The server side then adjusts a setting on the new tube, spends the item and
 * plays a sound. Sneak-use on the air is the only way the roll changes.
 */
package net.draviria.justifylasers.loader.forge.item;

import net.draviria.justifylasers.loader.forge.block.VacuumTubeBlock;
import net.draviria.justifylasers.loader.forge.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.tube.TubeAssembly;
import net.draviria.justifylasers.loader.forge.tube.TubeBasis;
import net.draviria.justifylasers.loader.forge.tube.TubeNetwork;
import net.draviria.justifylasers.loader.forge.tube.TubePath;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Places a tube assembly, snapping to a nearby free port. Sneak-use rotates roll in 90-degree increments. */
public final class VacuumTubeItem extends BlockItem {
    public VacuumTubeItem(VacuumTubeBlock block, Properties settings) {
        super(block, settings);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        VacuumTubeBlock block = (VacuumTubeBlock) getBlock();
        Player player = context.getPlayer();
        // Placement needs a player who is allowed to build. A null player, such as an automated
        // placer, is refused.
        if (player == null || !player.mayBuild()) return InteractionResult.FAIL;
        // A stack with no stored roll reads 0, meaning no roll.
        int roll = GameVersion.itemData(context.getItemInHand()).getInt("TubeRoll");
        // Top and bottom faces give no horizontal heading, so the player's facing is used. Side
        // faces point the tube straight out of the face.
        Direction direction = context.getClickedFace().getAxis() == Direction.Axis.Y ? context.getHorizontalDirection() : context.getClickedFace();
        TubeBasis basis = TubeBasis.of(direction, Direction.UP, roll);
        // With no port to snap to, the assembly starts 1.75 blocks above the bottom centre of the
        // target position.
        Vec3 anchor = Vec3.atBottomCenterOf(context.getClickedPos()).add(0, 1.75, 0);
        double best = Double.POSITIVE_INFINITY;
        VacuumTubeBlockEntity neighbour = null;
        int neighbourPort = -1;
        for (VacuumTubeBlockEntity old : TubeNetwork.near(context.getLevel(), context.getClickLocation())) {
            for (int i = 0; i < old.kind().ports().size(); i++) {
                double d = old.port(i).distanceToSqr(context.getClickLocation());
                // Snap to the nearest unconnected port within 3.5 blocks.
                if (d <= 12.25 && d < best && !TubeNetwork.connected(old, i)) { best = d; anchor = old.port(i); basis = TubeBasis.of(old.portNormal(i), old.basis().up(), roll); neighbour = old; neighbourPort = i; }
            }
        }
        // When TubeAssembly.place refuses, the function returns before the stack is shrunk or any
        // sound plays.
        if (!TubeAssembly.place(context, block, anchor, basis)) return InteractionResult.FAIL;
        if (!context.getLevel().isClientSide) {
            // The setting change applies only when attached to one of the neighbour's ports other
            // than its output.
            if (neighbour != null && neighbourPort != neighbour.output()) {
                TubePath path = block.kind.path(0, 1);
                // Locates the new tube's block entity by taking the midpoint of path 0 to 1 in
                // local space, rotating it by the basis and offsetting it from the anchor.
                BlockPos root = BlockPos.containing(anchor.add(basis.rotate(path.point(path.length() * .5))));
                if (context.getLevel().getBlockEntity(root) instanceof VacuumTubeBlockEntity tube) tube.setting(4, 0);
            }
            // Creative players keep the item.
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
            context.getLevel().playSound(null, BlockPos.containing(anchor), SoundEvents.METAL_PLACE, SoundSource.BLOCKS, .7f, 1f);
        }
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Without sneaking the use passes, so other handlers can act on the click.
        if (!player.isShiftKeyDown()) return InteractionResultHolder.pass(stack);
        if (!level.isClientSide) {
            CompoundTag data = GameVersion.itemData(stack);
            // floorMod wraps 3 back to 0, so the roll cycles through four values, shown as 0, 90,
            // 180 and 270 degrees.
            int roll = Math.floorMod(data.getInt("TubeRoll") + 1, 4);
            data.putInt("TubeRoll", roll); GameVersion.setItemData(stack, data);
            player.displayClientMessage(Component.translatable("gui.justify_portal_gun.tube.roll", roll * 90), true);
        }
        // The client reports success without editing data. Only the server copy of the stack
        // changes.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
