/*
 * Places printed models, and it can snap a printed part into its slot next to another part of the
 * same project that is already placed. The part's slot is found by taking away the existing part's
 * rotated offset from the clicked position and then adding the new part's rotated offset.
 * Placement then goes on through a wrapped BlockPlaceContext that reports the computed slot. The
 * item's display name comes from the stored print data, with a part counter added when the design
 * is a part.
 */
package net.draviria.justifylasers.loader.neoforge.item;

import net.draviria.justifylasers.loader.neoforge.block.PrintedModelBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.PrintedModelBlockEntity;
import net.draviria.justifylasers.loader.neoforge.printing.PrintData;
import net.draviria.justifylasers.loader.neoforge.printing.PrintPart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class PrintedModelItem extends BlockItem {
    public PrintedModelItem(Block block, Item.Properties settings) {
        super(block, settings);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        var design = PrintData.read(context.getItemInHand());
        // Placement needs stored print data; a design that carries an assembly is refused here, so
        // only single models or parts are placed.
        if (design == null) return InteractionResult.FAIL;
        if (design.assembly() != null) return InteractionResult.FAIL;
        var part = design.partInfo();
        // Step slightly back into the clicked block to find the block that was actually hit
        var clicked = BlockPos.containing(context.getClickLocation().subtract(Vec3.atLowerCornerOf(context.getClickedFace().getUnitVec3i()).scale(0.001)));
        // Snapping needs a part, a player who is not sneaking and a clicked printed model holding
        // a part of the same project; any other case falls back to ordinary placement at the
        // clicked position.
        if (part != null && context.getPlayer() != null && !context.getPlayer().isShiftKeyDown() && context.getLevel().getBlockEntity(clicked) instanceof PrintedModelBlockEntity existing && existing.design() != null && existing.design().partInfo() != null && part.project().equals(existing.design().partInfo().project())) {
            // Snap the new part into its position relative to an existing part of the same project
            var facing = existing.getBlockState().getValue(PrintedModelBlock.FACING);
            var existingPart = existing.design().partInfo();
            // Removing the existing part's rotated offset gives the project origin, and adding
            // this part's rotated offset gives its slot; with offsets left unchanged by the
            // rotation, existing (1,0,0), new (2,0,0) and clicked (10,64,5) give target (11,64,5).
            var target = clicked.subtract(PrintPart.rotate(existingPart.offset(), facing)).offset(PrintPart.rotate(part.offset(), facing));
            // Equal offsets put the target on the clicked part itself, which is already occupied.
            if (target.equals(clicked)) return InteractionResult.FAIL;
            // 25 is a squared distance, so the slot's center must lie within 5 blocks of the
            // player's eyes.
            if (context.getPlayer().getEyePosition().distanceToSqr(Vec3.atCenterOf(target)) > 25) return InteractionResult.FAIL;
            var hit = new BlockHitResult(Vec3.atCenterOf(target), context.getClickedFace(), target, false);
            // The wrapped context reports the target as the clicked position and the opposite of
            // the existing part's facing as the player's direction, so anything placement derives
            // from the player's direction follows the existing part instead of the player's view.
            context = new BlockPlaceContext(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), hit) {
                @Override
                public Direction getHorizontalDirection() {
                    return facing.getOpposite();
                }

                @Override
                public BlockPos getClickedPos() {
                    return target;
                }
            };
            // The replaceability test is run with the wrapped context, so it checks the target
            // slot.
            if (!context.getLevel().getBlockState(target).canBeReplaced(context)) return InteractionResult.FAIL;
            return super.place(context);
        }
        return super.place(context);
    }

    @Override
    public Component getName(ItemStack stack) {
        var model = PrintData.read(stack);
        Component base = model == null || model.name().isBlank() ? super.getName(stack) : Component.literal(model.name());
        // Parts get a one-based counter, so index 0 of count 3 shows as " [1/3]"; a blank stored
        // name falls back to the item's default name.
        return model == null || model.partInfo() == null ? base : base.copy().append(" [" + (model.partInfo().index() + 1) + "/" + model.partInfo().count() + "]");
    }
}
