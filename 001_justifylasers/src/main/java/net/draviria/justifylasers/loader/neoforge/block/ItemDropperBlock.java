package net.draviria.justifylasers.loader.neoforge.block;

import net.draviria.justifylasers.loader.neoforge.block.entity.ItemDropperBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A square item dropper. The BlockEntity sits on part 0 and holds the template item, which is
 * dropped when the block is removed; interaction opens its GUI for creative players who may build
 * there.
 */
public final class ItemDropperBlock extends SquareEmitterBlock {
    public ItemDropperBlock(BlockBehaviour.Properties settings) {
        // Defaults to a 2x2 face.
        this(settings, 2);
    }

    /** {@code size} is the side of the square face in blocks. */
    public ItemDropperBlock(BlockBehaviour.Properties settings, int size) {
        // The last argument scales with size: 2 gives 1.78.
        super(settings, properties -> new ItemDropperBlock(properties, size), size, size * 0.89);
    }

    /**
     * The cell for {@code part} when the part-0 cell sits at {@code root}: two columns across,
     * two rows up, then layers along {@code face}.
     */
    public static BlockPos cell(BlockPos root, Direction face, int part) {
        // The layout is always two columns by two rows per layer, whatever the block's size.
        // Example: part 5 is column 1, row 0, layer 1, since 5 % 2 = 1, (5 / 2) % 2 = 0 and 5 / 4
        // = 1.
        return root.relative(across(face), part % 2)
                .relative(up(face), (part / 2) % 2)
                .relative(face, part / 4);
    }

    /** Ticks the dropper on the server only. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker.
        return level.isClientSide() ? null : laserTicker(type, ModPortals.ITEM_DROPPER_ENTITY, ItemDropperBlockEntity::tick);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PART) == 0 ? new ItemDropperBlockEntity(pos, state) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server-side origin cell notifies its dropper.
        if (!level.isClientSide()
                && state.getValue(PART) == 0
                && level.getBlockEntity(pos) instanceof ItemDropperBlockEntity dropper) {
            dropper.placed();
        }
    }

    @Override
    public void onRemove(BlockState state, Level world, BlockPos pos, BlockState next, boolean moved) {
        // This runs before super.onRemove so the block entity can still be read. A state change on
        // the same block keeps the item.
        if (!world.isClientSide() && state.getBlock() != next.getBlock()
                && state.getValue(PART) == 0
                && world.getBlockEntity(pos) instanceof ItemDropperBlockEntity dropper) {
            // Take out the template item and drop it before the block entity goes away.
            ItemStack template = dropper.removeItemNoUpdate(0);
            dropper.forgetDeliveries();
            // An empty template slot drops nothing.
            if (!template.isEmpty()) {
                // Drops at the centre of the part-0 cell.
                Containers.dropItemStack(world, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, template);
            }
        }
        super.onRemove(state, world, pos, next, moved);
    }

    @Override
    protected InteractionResult useLaser(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Returns PASS when the origin holds no dropper entity.
        if (!(level.getBlockEntity(origin(pos, state)) instanceof ItemDropperBlockEntity dropper)) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()
                && player.getAbilities().instabuild
                && player.mayBuild()
                && level.mayInteract(player, dropper.getBlockPos())) {
            Platform.openScreen(player, dropper);
        }
        return InteractionResult.SUCCESS;
    }
}
