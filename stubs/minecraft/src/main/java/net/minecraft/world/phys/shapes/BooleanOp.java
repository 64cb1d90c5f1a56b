// Stand-in for Minecraft's net.minecraft.world.phys.shapes.BooleanOp: only the members the program calls.
package net.minecraft.world.phys.shapes;

/** How two shapes combine, point by point. */
public interface BooleanOp {
    BooleanOp ONLY_FIRST = (first, second) -> first && !second;
    BooleanOp AND = (first, second) -> first && second;
    BooleanOp OR = (first, second) -> first || second;

    boolean apply(boolean first, boolean second);
}
