/*
 * Describes one piece of a multipart print assembly: a 64-character lowercase hex project id, its
 * index among count pieces, and a block offset inside a box of the given size. The constructor
 * rejects any out-of-range value with PrintDesign.invalid("assembly"), and json and parse convert
 * to and from a flat JSON object. rotate turns a position about the vertical axis for a facing.
 */
package net.draviria.justifylasers.loader.forge.printing;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record PrintPart(String project, int index, int count, BlockPos offset, BlockPos size)
{
    public PrintPart
    {
        // count must be 1 to 512 and index 0 to count minus 1.
        if (project == null || !project.matches("[a-f0-9]{64}") || count < 1 || count > 512
            || index < 0 || index >= count) throw PrintDesign.invalid("assembly");
        // Each size axis is 1 to 16 and the offset lies inside the box, e.g. size 4 allows offsets
        // 0 to 3.
        for (var axis : Direction.Axis.values()) if (size.get(axis) < 1 || size.get(axis) > 16
            || offset.get(axis) < 0 || offset.get(axis) >= size.get(axis)) throw PrintDesign.invalid("assembly");
        // Stored as immutable copies so a mutable BlockPos passed in cannot change later.
        offset = offset.immutable();
        size = size.immutable();
    }

    JsonObject json()
    {
        JsonObject object = new JsonObject();
        object.addProperty("project", project);
        object.addProperty("index", index);
        object.addProperty("count", count);
        object.addProperty("x", offset.getX());
        object.addProperty("y", offset.getY());
        object.addProperty("z", offset.getZ());
        object.addProperty("sx", size.getX());
        object.addProperty("sy", size.getY());
        object.addProperty("sz", size.getZ());
        return object;
    }

    static PrintPart parse(JsonObject object)
    {
        try
        {
            return new PrintPart(object.get("project").getAsString(), integer(object, "index"), integer(object, "count"),
                new BlockPos(integer(object, "x"), integer(object, "y"), integer(object, "z")),
                new BlockPos(integer(object, "sx"), integer(object, "sy"), integer(object, "sz")));
        }
        catch (RuntimeException error)
        {
            throw PrintDesign.invalid("assembly");
        }
    }

    private static int integer(JsonObject object, String key)
    {
        double value = object.get(key).getAsDouble();
        // JSON numbers are read as doubles, so 3.0 is accepted while 3.5, -1, infinity or 600 are
        // rejected before the int cast.
        if (!Double.isFinite(value) || value != Math.rint(value) || value < 0 || value > 512)
            throw PrintDesign.invalid("assembly");
        return (int) value;
    }

    public static BlockPos rotate(BlockPos position, Direction facing)
    {
        // Rotates x and z about the y axis; for EAST, (1, 0, 2) becomes (-2, 0, 1), and NORTH or
        // vertical facings return the position unchanged.
        return switch (facing)
        {
            case SOUTH -> new BlockPos(-position.getX(), position.getY(), -position.getZ());
            case WEST -> new BlockPos(position.getZ(), position.getY(), -position.getX());
            case EAST -> new BlockPos(-position.getZ(), position.getY(), position.getX());
            default -> position;
        };
    }
}
