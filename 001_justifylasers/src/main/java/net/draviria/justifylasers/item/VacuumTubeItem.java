/*
 * Places vacuum tube assemblies; a sneaking use cycles a stored roll of 0 to 3 quarter turns, and
 * place reads that roll back. place builds an orientation basis from the clicked face, facing and
 * roll, then looks at nearby tubes for the closest unconnected port within 3.5 blocks of the click
 * and, if one is found, snaps the anchor and basis to it. TubeAssembly.place does the placement;
 * afterwards the server may clear a setting on the new tube, spends an item unless in creative,
 * and plays a sound.
 */
package net.draviria.justifylasers.item;

import net.draviria.justifylasers.block.VacuumTubeBlock;
import net.draviria.justifylasers.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.ItemInteraction;
import net.draviria.justifylasers.tube.TubeAssembly;
import net.draviria.justifylasers.tube.TubeBasis;
import net.draviria.justifylasers.tube.TubeNetwork;
import net.draviria.justifylasers.tube.TubePath;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Places a tube assembly, snapping to nearby open ports; sneak-use cycles the roll. */
public final class VacuumTubeItem extends BlockItem {
    public VacuumTubeItem(final VacuumTubeBlock block, final Properties settings) {
        super(block, settings);
    }

    @Override
    public InteractionResult place(final BlockPlaceContext context) {
        final VacuumTubeBlock block = (VacuumTubeBlock) getBlock();
        final Player player = context.getPlayer();
        // mayBuild fails for players without build rights, before anything is computed.
        if (player == null || !player.mayBuild()) return InteractionResult.FAIL;
        final int roll = GameVersion.itemData(context.getItemInHand()).getIntOr("TubeRoll", 0);
        // On top or bottom faces the player's horizontal facing is used; a side face is itself the
        // direction.
        final Direction direction = context.getClickedFace().getAxis() == Direction.Axis.Y
                ? context.getHorizontalDirection() : context.getClickedFace();
        TubeBasis basis = TubeBasis.of(direction, Direction.UP, roll);
        // Fallback anchor, 1.75 above the bottom centre of the clicked position, kept only when no
        // port is close enough.
        Vec3 anchor = Vec3.atBottomCenterOf(context.getClickedPos()).add(0, 1.75, 0);
        double best = Double.POSITIVE_INFINITY;
        VacuumTubeBlockEntity neighbour = null;
        int neighbourPort = -1;
        for (final VacuumTubeBlockEntity old : TubeNetwork.near(context.getLevel(), context.getClickLocation()))
            for (int i = 0; i < old.kind().ports().size(); i++) {
                final double d = old.port(i).distanceToSqr(context.getClickLocation());
                // 12.25 is 3.5 squared. The strict < keeps the first port found among equal
                // distances, and ports that are already connected are skipped.
                if (d <= 12.25 && d < best && !TubeNetwork.connected(old, i)) {
                    best = d; anchor = old.port(i);
                    // A snapped tube takes the port's normal and the old tube's up vector, while
                    // the item's roll still applies.
                    basis = TubeBasis.of(old.portNormal(i), old.basis().up(), roll);
                    neighbour = old; neighbourPort = i;
                }
            }
        // A failed placement returns before any item is spent or the neighbour is touched.
        if (!TubeAssembly.place(context, block, anchor, basis)) return InteractionResult.FAIL;
        if (!context.getLevel().isClientSide()) {
            // Attached to a port other than the neighbour's output: reset setting 4 of the new tube.
            if (neighbour != null && neighbourPort != neighbour.output()) {
                // The new tube's block is found at the midpoint of its first path, rotated by the
                // basis from the anchor; setting 4 is cleared only if a tube entity is there.
                final TubePath path = block.kind.path(0, 1);
                final BlockPos root = BlockPos.containing(anchor.add(basis.rotate(path.point(path.length() * .5))));
                if (context.getLevel().getBlockEntity(root) instanceof VacuumTubeBlockEntity tube) tube.setting(4, 0);
            }
            // Creative players keep their item; the sound plays at the anchor for everyone nearby.
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
            context.getLevel().playSound(null, BlockPos.containing(anchor), SoundEvents.METAL_PLACE, SoundSource.BLOCKS, .7F, 1);
        }
        return context.getLevel().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);
        // Without sneaking the use passes on to other handling.
        if (!player.isShiftKeyDown()) return ItemInteraction.pass(stack);
        if (!level.isClientSide()) {
            final CompoundTag data = GameVersion.itemData(stack);
            // floorMod keeps the roll in 0 to 3, even when the stored value is negative: 3 goes to
            // 0, and -2 becomes -1, which maps to 3.
            final int roll = Math.floorMod(data.getIntOr("TubeRoll", 0) + 1, 4);
            data.putInt("TubeRoll", roll);
            GameVersion.setItemData(stack, data);
            // The message shows the roll in degrees, roll × 90, so a roll of 2 reads as 180.
            player.sendOverlayMessage(Component.translatable("gui.justify_portal_gun.tube.roll", roll * 90));
        }
        return ItemInteraction.sidedSuccess(stack, level.isClientSide());
    }
}
