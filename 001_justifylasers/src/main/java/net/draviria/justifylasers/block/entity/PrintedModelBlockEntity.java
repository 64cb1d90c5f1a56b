/*
 * Stores a print design, saves it to NBT as JSON text, and sends it to clients in the block entity
 * data packet. It builds a shape from the design's boxes turned to the block's FACING. The shape
 * is cached, and the cache is cleared whenever the design is set or read, so the next shape() call
 * rebuilds it.
 */
package net.draviria.justifylasers.block.entity;

import com.google.gson.JsonParser;

import net.draviria.justifylasers.block.PrintedModelBlock;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.printing.PrintDesign;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Holds the design of one printed model block; clients receive it for rendering. */
public final class PrintedModelBlockEntity extends LaserBlockEntity {
    /**
     * Null means no design, and shape() then returns an empty shape.
     */
    private PrintDesign design;
    /** Built from the design on first use, dropped whenever the design changes. */
    private VoxelShape shape;

    public PrintedModelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public PrintDesign design() {
        return design;
    }

    public void design(PrintDesign value) {
        // The new design makes the cached shape stale, so the cache is cleared before clients are
        // notified.
        design = value;
        shape = null;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * The design's boxes, authored facing NORTH, turned about the block centre to FACING (EAST
     * maps x, z to 1 - z, x, as PrintPart.rotate does for offsets).
     */
    public VoxelShape shape() {
        // The facing is read at build time, so the cache holds only while the block state's FACING
        // stays the same.
        if (shape == null) {
            Direction facing = getBlockState().getValue(PrintedModelBlock.FACING);
            VoxelShape result = Shapes.empty();
            if (design != null) for (PrintDesign.Box box : design.boxes()) {
                // Box coordinates are in sixteenths of a block and are scaled to the 0 to 1 block
                // range.
                double x0 = box.minX() / 16.0, z0 = box.minZ() / 16.0, x1 = box.maxX() / 16.0, z1 = box.maxZ() / 16.0;
                double[] r = switch (facing) {
                    // Example: pixels x 0 to 4, z 0 to 16 give x0 = 0, x1 = 0.25, z0 = 0, z1 = 1,
                    // so r = {0, 0, 1, 0.25}. Each 1 - value swaps min and max, which keeps every
                    // minimum below its maximum.
                    case EAST -> new double[] {1 - z1, x0, 1 - z0, x1};
                    case SOUTH -> new double[] {1 - x1, 1 - z1, 1 - x0, 1 - z0};
                    case WEST -> new double[] {z0, 1 - x1, z1, 1 - x0};
                    // NORTH, and any FACING value not listed here, keeps the authored coordinates
                    // unchanged.
                    default -> new double[] {x0, z0, x1, z1};
                };
                result = Shapes.or(result, Shapes.box(r[0], box.minY() / 16.0, r[1], r[2], box.maxY() / 16.0, r[3]));
            }
            // Merging the union of boxes once means later shape() calls return the merged result.
            shape = result.optimize();
        }
        return shape;
    }

    @Override
    protected void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        // A null design writes no tag, which reads back as an empty string and so as null.
        if (design != null) nbt.putString("Design", design.json().toString());
    }

    @Override
    protected void readLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        String text = nbt.getStringOr("Design", "");
        PrintDesign loaded = null;
        // A damaged design loads as none rather than failing the chunk.
        if (!text.isEmpty()) try {
            loaded = PrintDesign.parse(JsonParser.parseString(text).getAsJsonObject());
        } catch (RuntimeException ignored) {
        }
        design = loaded;
        // The loaded design may differ from the one the cache was built from, so the shape is
        // rebuilt on next use.
        shape = null;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
