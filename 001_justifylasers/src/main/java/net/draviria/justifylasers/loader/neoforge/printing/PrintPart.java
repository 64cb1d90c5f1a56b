/*
 * Describes one piece of a multi-part print: a 64-hex project ID, the piece's index among count
 * pieces, and its offset within a grid of at most 16 per axis. The constructor rejects
 * out-of-range values, json and parse convert to and from flat JSON fields, and rotate turns a
 * position about the vertical axis for a facing.
 */
package net.draviria.justifylasers.loader.neoforge.printing;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record PrintPart(String project, int index, int count, BlockPos offset, BlockPos size) {
    public PrintPart {
        // Count is 1 to 512 and index lies in [0, count); the project must be exactly 64 lowercase
        // hex digits.
        if (project == null || !project.matches("[a-f0-9]{64}") || count < 1 || count > 512 || index < 0 || index >= count) {
            throw PrintDesign.invalid("assembly");
        }
        // On each axis size is 1 to 16 and the offset lies inside it; size (2,1,3) allows offsets
        // x 0–1, y 0, z 0–2.
        for (Direction.Axis axis : Direction.Axis.values()) {
            if (size.get(axis) < 1
                || size.get(axis) > 16
                || offset.get(axis) < 0
                || offset.get(axis) >= size.get(axis)) {
                throw PrintDesign.invalid("assembly");
            }
        }
        // Immutable copies keep a mutable position passed in from changing this record later.
        offset = offset.immutable();
        size = size.immutable();
    }

    JsonObject json() {
        JsonObject root = new JsonObject();
        root.addProperty("project", project);
        root.addProperty("index", index);
        root.addProperty("count", count);
        root.addProperty("x", offset.getX());
        root.addProperty("y", offset.getY());
        root.addProperty("z", offset.getZ());
        root.addProperty("sx", size.getX());
        root.addProperty("sy", size.getY());
        root.addProperty("sz", size.getZ());
        return root;
    }

    static PrintPart parse(JsonObject root) {
        try {
            // A missing field or wrong JSON type throws here and is reported as the same assembly
            // error as a range failure.
            return new PrintPart(
                root.get("project").getAsString(),
                integer(root, "index"),
                integer(root, "count"),
                new BlockPos(integer(root, "x"), integer(root, "y"), integer(root, "z")),
                new BlockPos(integer(root, "sx"), integer(root, "sy"), integer(root, "sz"))
            );
        } catch (RuntimeException failure) {
            throw PrintDesign.invalid("assembly");
        }
    }

    private static int integer(JsonObject root, String name) {
        // Read as a double so fractions fail: 3.0 becomes 3, while 2.5, NaN and 513 are rejected.
        double value = root.get(name).getAsDouble();
        if (!Double.isFinite(value) || value != Math.rint(value) || value < 0 || value > 512) {
            throw PrintDesign.invalid("assembly");
        }
        return (int)value;
    }

    public static BlockPos rotate(BlockPos pos, Direction facing) {
        // A quarter-turn per step from north: EAST maps (1,0,2) to (-2,0,1), and applying it twice
        // gives SOUTH's (-1,0,-2); any other facing is unchanged.
        return switch (facing) {
            case EAST -> new BlockPos(-pos.getZ(), pos.getY(), pos.getX());
            case SOUTH -> new BlockPos(-pos.getX(), pos.getY(), -pos.getZ());
            case WEST -> new BlockPos(pos.getZ(), pos.getY(), -pos.getX());
            default -> pos;
        };
    }
}
