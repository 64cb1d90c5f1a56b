/*
 * Handles placing and naming printed model blocks whose design is stored on the item stack. When
 * the held design is one part of a multi-part project and the player clicks an already placed part
 * of the same project without sneaking, placement is moved to where this part belongs relative to
 * that part. Otherwise it falls back to normal block placement. The display name comes from the
 * stored design and gets a part counter.
 */
package net.draviria.justifylasers.loader.forge.item;

import net.draviria.justifylasers.loader.forge.block.PrintedModelBlock;
import net.draviria.justifylasers.loader.forge.block.entity.PrintedModelBlockEntity;
import net.draviria.justifylasers.loader.forge.printing.PrintData;
import net.draviria.justifylasers.loader.forge.printing.PrintDesign;
import net.draviria.justifylasers.loader.forge.printing.PrintPart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class PrintedModelItem extends BlockItem {
    public PrintedModelItem(Block block, Properties settings) {
        super(block, settings);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // A stack with no readable design, or a design that carries an assembly, cannot be placed
        // at all.
        PrintDesign design = PrintData.read(context.getItemInHand());
        if (design == null || design.assembly() != null) return InteractionResult.FAIL;
        PrintPart part = design.partInfo();
        // Pulls the click point 0.001 back against the face normal so it lands inside the clicked
        // block rather than in the neighbour the face touches.
        BlockPos clicked = BlockPos.containing(context.getClickLocation().subtract(Vec3.atLowerCornerOf(context.getClickedFace().getNormal()).scale(0.001)));
        if (part != null && context.getPlayer() != null && !context.getPlayer().isShiftKeyDown() && context.getLevel().getBlockEntity(clicked) instanceof PrintedModelBlockEntity existing && existing.design() != null) {
            PrintPart other = existing.design().partInfo();
            if (other != null && part.project().equals(other.project())) {
                Direction facing = existing.getBlockState().getValue(PrintedModelBlock.FACING);
                // Subtracting the existing part's rotated offset gives the project origin, and
                // adding this part's rotated offset gives its slot. For example, with other offset
                // (1,0,0), own offset (2,0,0) and no rotation, the target is one block beyond the
                // clicked part.
                BlockPos target = clicked.subtract(PrintPart.rotate(other.offset(), facing)).offset(PrintPart.rotate(part.offset(), facing));
                // The target equals the clicked block when both parts share an offset, which would
                // replace the existing part. 25.0 is 5 squared, so the slot must lie within five
                // blocks of the player's eyes.
                if (target.equals(clicked) || context.getPlayer().getEyePosition().distanceToSqr(Vec3.atCenterOf(target)) > 25.0) return InteractionResult.FAIL;
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(target), context.getClickedFace(), target, false);
                // The wrapper pins the placement position to the computed slot. It also derives
                // the horizontal direction from the existing part's facing instead of the player's
                // view.
                BlockPlaceContext aligned = new BlockPlaceContext(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), hit) {
                    @Override public Direction getHorizontalDirection() { return facing.getOpposite(); }
                    @Override public BlockPos getClickedPos() { return target; }
                };
                if (!context.getLevel().getBlockState(target).canBeReplaced(aligned)) return InteractionResult.FAIL;
                return super.place(aligned);
            }
        }
        return super.place(context);
    }

    @Override
    public Component getName(ItemStack stack) {
        PrintDesign model = PrintData.read(stack);
        Component name = model == null || model.name().isBlank() ? super.getName(stack) : Component.literal(model.name());
        // Part designs get a one-based counter, so index 0 of 3 shows as " [1/3]".
        return model != null && model.partInfo() != null ? name.copy().append(" [" + (model.partInfo().index() + 1) + "/" + model.partInfo().count() + "]") : name;
    }
}
