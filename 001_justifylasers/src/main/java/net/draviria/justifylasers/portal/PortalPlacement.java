package net.draviria.justifylasers.portal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Works out where a portal opens for a shot that hit a block. */
public final class PortalPlacement {
    public static List<PortalFrame> candidates(BlockHitResult hit, Direction shotUp, boolean gridportals) {
        return candidates(hit, shotUp, gridportals, 1.0D, 2.0D);
    }

    public static List<PortalFrame> candidates(BlockHitResult hit, Direction shotUp, boolean gridportals,
                                               double width, double height) {
        Direction face = hit.getDirection();
        // Floors and ceilings take their up direction from the shot; walls always use world up.
        Direction up = face.getAxis() == Direction.Axis.Y ? shotUp : Direction.UP;
        Vec3 normal = Vec3.atLowerCornerOf(face.getUnitVec3i());
        if (!gridportals) {
            // Centered on the exact hit point, lifted just off the surface.
            return List.of(new PortalFrame(hit.getLocation().add(normal.scale(PortalFrame.SURFACE_OFFSET)), face, up, width, height));
        }
        // Grid placement centers on the hit block's face, shifted up or down so one end lines up with that block.
        Vec3 wallCenter = Vec3.atCenterOf(hit.getBlockPos()).add(normal.scale(0.5D + PortalFrame.SURFACE_OFFSET));
        // Example: height 2 gives 0.5, so the two candidates cover the hit block plus the one
        // above or below. Height 3 gives 1.0.
        Vec3 offset = Vec3.atLowerCornerOf(up.getUnitVec3i()).scale(height / 2.0D - 0.5D);
        return List.of(new PortalFrame(wallCenter.add(offset), face, up, width, height),
                new PortalFrame(wallCenter.subtract(offset), face, up, width, height));
    }

    public static PortalFrame resolve(BlockHitResult hit, Direction shotUp, boolean gridportals,
                                      Iterable<PortalFrame> others, Predicate<PortalFrame> available) {
        return resolve(hit, shotUp, gridportals, others, available, 1.0D, 2.0D);
    }

    /**
     * Returns the first available candidate. Without grid placement, it then tries nearby positions that line up with
     * block edges or with the edges of other portals on the same plane, nearest first. Returns null if none fits.
     */
    public static PortalFrame resolve(BlockHitResult hit, Direction shotUp, boolean gridportals,
                                      Iterable<PortalFrame> others, Predicate<PortalFrame> available,
                                      double width, double height) {
        // With grid placement the upper-or-forward candidate is tried before the opposite one.
        List<PortalFrame> candidates = candidates(hit, shotUp, gridportals, width, height);
        for (PortalFrame candidate : candidates) {
            if (available.test(candidate)) {
                return candidate;
            }
        }
        if (gridportals) {
            return null;
        }
        // Without grid placement this is the only candidate.
        PortalFrame primary = candidates.get(0);
        TreeSet<Double> rights = offsets(primary.center().dot(primary.right()), primary.apertureWidth());
        TreeSet<Double> ups = offsets(primary.center().dot(primary.vertical()), primary.apertureHeight());
        for (PortalFrame other : others) {
            // Only portals on the same face and within 0.03 of this plane can be aligned with.
            if (other.face() != primary.face() || Math.abs(primary.distance(other.center())) > 0.03D) {
                continue;
            }
            Vec3 relative = other.center().subtract(primary.center());
            double right = relative.dot(primary.right());
            double up = relative.dot(primary.vertical());
            // Portals more than 10 away on either axis are ignored.
            if (Math.abs(right) > 10.0D || Math.abs(up) > 10.0D) {
                continue;
            }
            // Half extents of the other portal along this portal's axes, so the candidate can sit right beside it.
            double rightSpan = Math.abs(other.right().dot(primary.right())) * other.apertureWidth()
                    + Math.abs(other.vertical().dot(primary.right())) * other.apertureHeight();
            double upSpan = Math.abs(other.right().dot(primary.vertical())) * other.apertureWidth()
                    + Math.abs(other.vertical().dot(primary.vertical())) * other.apertureHeight();
            // Positions that sit edge to edge with the other portal on each side; add() drops any
            // beyond one half extent.
            add(rights, right - rightSpan - primary.apertureWidth(), primary.apertureWidth());
            add(rights, right + rightSpan + primary.apertureWidth(), primary.apertureWidth());
            add(ups, up - upSpan - primary.apertureHeight(), primary.apertureHeight());
            add(ups, up + upSpan + primary.apertureHeight(), primary.apertureHeight());
        }

        ArrayList<PortalFrame> offsetCandidates = new ArrayList<>();
        for (double right : rights) {
            for (double up : ups) {
                // The unshifted position was already tested above.
                if (right != 0.0D || up != 0.0D) {
                    offsetCandidates.add(new PortalFrame(primary.point(right, up, 0.0D), primary.face(),
                            primary.up(), width, height));
                }
            }
        }
        // Prefer the positions closest to where the shot landed.
        offsetCandidates.sort(Comparator.comparingDouble(frame -> frame.center().distanceToSqr(primary.center())));
        for (PortalFrame candidate : offsetCandidates) {
            if (available.test(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Shifts that put one edge of the opening on a block boundary. Example: anchor 0.3 and half
     * 0.5 give {0, 0.2}, moving the edges to 0 and 1.
     */
    private static TreeSet<Double> offsets(double anchor, double half) {
        TreeSet<Double> values = new TreeSet<>();
        values.add(0.0D);
        for (int integer = Mth.floor(anchor - half * 2.0D); integer <= Mth.ceil(anchor + half * 2.0D); integer++) {
            add(values, integer + half - anchor, half);
            add(values, integer - half - anchor, half);
        }
        return values;
    }

    private static void add(TreeSet<Double> values, double offset, double maximum) {
        // Only shifts of at most one half extent are kept. Near-zero values snap to 0 so the
        // TreeSet does not hold tiny duplicates of it.
        if (Math.abs(offset) <= maximum + 1.0E-7D) {
            values.add(Math.abs(offset) < 1.0E-7D ? 0.0D : offset);
        }
    }

    /** Block positions just behind the portal surface across its whole opening. */
    public static Iterable<BlockPos> support(PortalFrame frame) {
        // Shrunk slightly so an edge exactly on a block boundary does not pull in the neighbouring
        // block. The -0.04 depth lies behind the 0.012 surface offset, inside the supporting
        // blocks.
        double rightHalf = frame.apertureWidth() - 1.0E-7D;
        double upHalf = frame.apertureHeight() - 1.0E-7D;
        AABB body = new AABB(frame.point(-rightHalf, -upHalf, -0.04D), frame.point(rightHalf, upHalf, -0.04D));
        return BlockPos.betweenClosed(BlockPos.containing(body.minX, body.minY, body.minZ),
                BlockPos.containing(body.maxX, body.maxY, body.maxZ));
    }

    private PortalPlacement() {
    }
}
