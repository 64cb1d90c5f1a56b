/*
 * Places printed-model blocks from the design stored on the stack and names the item from that
 * design. place refuses stacks without a design or whose design has an assembly. When the design
 * is one part of a project and the player clicks, without sneaking, on a placed part of the same
 * project, it works out where this part belongs relative to that one and redirects placement
 * there; otherwise ordinary block-item placement runs. getName shows the design's name plus the
 * part number.
 */
package net.draviria.justifylasers.item;

import net.draviria.justifylasers.block.PrintedModelBlock;
import net.draviria.justifylasers.block.entity.PrintedModelBlockEntity;
import net.draviria.justifylasers.printing.PrintData;
import net.draviria.justifylasers.printing.PrintDesign;
import net.draviria.justifylasers.printing.PrintPart;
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

/** Places a printed model, aligning a part to an existing part of the same project. */
public final class PrintedModelItem extends BlockItem {
    public PrintedModelItem(final Block block, final Properties settings) {
        super(block, settings);
    }

    @Override
    public InteractionResult place(final BlockPlaceContext context) {
        final PrintDesign design = PrintData.read(context.getItemInHand());
        if (design == null || design.assembly() != null) return InteractionResult.FAIL;
        final PrintPart part = design.partInfo();
        // The click point sits on the face boundary, so it is moved 0.001 back against the face
        // direction to land inside the block that was hit; a click on the top face of a block at y
        // 64 gives y 65.0, which becomes 64.999 and resolves to 64.
        final BlockPos clicked = BlockPos.containing(context.getClickLocation()
                .subtract(Vec3.atLowerCornerOf(context.getClickedFace().getUnitVec3i()).scale(.001)));
        // Sneaking skips alignment and places the part where clicked.
        if (part != null && context.getPlayer() != null && !context.getPlayer().isShiftKeyDown()
                && context.getLevel().getBlockEntity(clicked) instanceof PrintedModelBlockEntity existing
                && existing.design() != null) {
            final PrintPart other = existing.design().partInfo();
            if (other != null && part.project().equals(other.project())) {
                final Direction facing = existing.getBlockState().getValue(PrintedModelBlock.FACING);
                // Subtracting the existing part's rotated offset gives the project origin, and
                // adding this part's rotated offset gives its slot. For example, if rotation
                // leaves them unchanged, other offset (1,0,0), own offset (2,0,0) and clicked
                // (10,64,10) give origin (9,64,10) and target (11,64,10).
                final BlockPos target = clicked.subtract(PrintPart.rotate(other.offset(), facing))
                        .offset(PrintPart.rotate(part.offset(), facing));
                // A target equal to the clicked block means both parts claim the same slot; 25.0
                // is a reach of 5 blocks squared, measured from the eyes to the target's centre.
                if (target.equals(clicked) || context.getPlayer().getEyePosition()
                        .distanceToSqr(Vec3.atCenterOf(target)) > 25.0) return InteractionResult.FAIL;
                final BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(target),
                        context.getClickedFace(), target, false);
                // The anonymous context reports the target as the clicked position and the
                // direction opposite the existing part's facing, so placement code reading these
                // sees the aligned spot instead of the real click.
                final BlockPlaceContext aligned = new BlockPlaceContext(
                        context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), hit) {
                    @Override public Direction getHorizontalDirection() { return facing.getOpposite(); }
                    @Override public BlockPos getClickedPos() { return target; }
                };
                // Replaceability is checked here because the target can differ from the block the
                // player actually clicked.
                if (!context.getLevel().getBlockState(target).canBeReplaced(aligned)) return InteractionResult.FAIL;
                return super.place(aligned);
            }
        }
        return super.place(context);
    }

    @Override
    public Component getName(final ItemStack stack) {
        final PrintDesign model = PrintData.read(stack);
        // A blank stored name falls back to the default item name.
        final Component name = model == null || model.name().isBlank()
                ? super.getName(stack) : Component.literal(model.name());
        // Indices are zero-based, so index 0 of count 3 shows as " [1/3]".
        return model == null || model.partInfo() == null ? name
                : name.copy().append(" [" + (model.partInfo().index() + 1) + "/" + model.partInfo().count() + "]");
    }
}
