/*
 * Describes one piece of a multi-part print: which project it belongs to, its index among count
 * pieces, and a block offset inside a size box of up to 16 blocks per axis. The constructor
 * enforces these limits, json writes the fields to a flat object that parse reads back, and rotate
 * turns offsets that point north to face another direction.
 */
package net.draviria.justifylasers.printing;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record PrintPart(String project, int index, int count, BlockPos offset, BlockPos size) {
    /**
     * Project must be 64 lowercase hex characters, count 1 to 512 and index in [0, count); for
     * example index 3 with count 3 is rejected.
     */
    public PrintPart {
        if (project == null || !project.matches("[a-f0-9]{64}") || count < 1
                || count > 512 || index < 0 || index >= count) {
            throw PrintDesign.invalid("assembly");
        }
        for (Direction.Axis axis : Direction.Axis.values()) {
            int value = size.get(axis);
            int local = offset.get(axis);
            // Each size axis is 1 to 16 and the offset lies inside it, so offset 4 with size 4
            // fails.
            if (value < 1 || value > 16 || local < 0 || local >= value) {
                throw PrintDesign.invalid("assembly");
            }
        }
        // Stores immutable copies so a mutable BlockPos passed in cannot change the record
        // afterwards.
        offset = offset.immutable();
        size = size.immutable();
    }

    JsonObject json() {
        JsonObject root = new JsonObject();
        root.addProperty("project", this.project);
        root.addProperty("index", this.index);
        root.addProperty("count", this.count);
        root.addProperty("x", this.offset.getX());
        root.addProperty("y", this.offset.getY());
        root.addProperty("z", this.offset.getZ());
        root.addProperty("sx", this.size.getX());
        root.addProperty("sy", this.size.getY());
        root.addProperty("sz", this.size.getZ());
        return root;
    }

    /**
     * Any runtime failure, such as a missing field or a value of the wrong type, is reported as
     * the same assembly error.
     */
    static PrintPart parse(JsonObject root) {
        try {
            return new PrintPart(root.get("project").getAsString(), integer(root, "index"),
                    integer(root, "count"), new BlockPos(integer(root, "x"), integer(root, "y"),
                    integer(root, "z")), new BlockPos(integer(root, "sx"), integer(root, "sy"),
                    integer(root, "sz")));
        } catch (RuntimeException ex) {
            throw PrintDesign.invalid("assembly");
        }
    }

    private static int integer(JsonObject root, String name) {
        double value = root.get(name).getAsDouble();
        // Accepts only finite whole numbers from 0 to 512: 3.0 passes, 3.5 and NaN fail.
        // Coordinates are checked more tightly by the constructor.
        if (!Double.isFinite(value) || value != Math.rint(value) || value < 0 || value > 512) {
            throw PrintDesign.invalid("assembly");
        }
        return (int) value;
    }

    /**
     * Quarter turns about Y with north as the reference: (0,0,-1) becomes (1,0,0) for EAST,
     * (0,0,1) for SOUTH and (-1,0,0) for WEST; other directions return the position unchanged.
     */
    public static BlockPos rotate(BlockPos position, Direction facing) {
        return switch (facing) {
            case EAST -> new BlockPos(-position.getZ(), position.getY(), position.getX());
            case SOUTH -> new BlockPos(-position.getX(), position.getY(), -position.getZ());
            case WEST -> new BlockPos(position.getZ(), position.getY(), -position.getX());
            default -> position;
        };
    }
}
