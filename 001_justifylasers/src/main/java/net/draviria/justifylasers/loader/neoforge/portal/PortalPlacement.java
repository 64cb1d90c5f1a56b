/*
 * Finds where a portal frame can go on a hit block face. candidates gives the direct spots: the
 * exact hit point, or in grid mode two block-aligned frames. resolve tests those with the caller's
 * predicate first. Outside grid mode it then tries, nearest first, shifts along the frame axes
 * that align an edge with a block boundary or with a frame from neighbours. support lists the
 * blocks just behind the aperture.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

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

public final class PortalPlacement {
  public static List<PortalFrame> candidates(BlockHitResult hit, Direction shotUp,
      boolean gridportals) {
    return candidates(hit, shotUp, gridportals, 1.0, 2.0);
  }

  public static List<PortalFrame> candidates(BlockHitResult hit, Direction shotUp,
      boolean gridportals, double width, double height) {
    Direction normal = hit.getDirection();
    // Floor and ceiling faces take their up from the shot; wall portals always stand upright.
    Direction up = normal.getAxis() == Direction.Axis.Y ? shotUp : Direction.UP;
    Vec3 n = Vec3.atLowerCornerOf(normal.getUnitVec3i());
    if (!gridportals) {
      return List.of(new PortalFrame(hit.getLocation()
          .add(n.scale(PortalFrame.SURFACE_OFFSET)), normal, up, width, height));
    }
    // 0.512 puts the centre 0.012 past the block face, the same gap as SURFACE_OFFSET. Sliding by
    // height/2 - 0.5 (0.5 for height 2) lets the frame cover the hit block plus the one above or
    // below.
    Vec3 center = Vec3.atCenterOf(hit.getBlockPos()).add(n.scale(0.512));
    Vec3 slide = Vec3.atLowerCornerOf(up.getUnitVec3i()).scale(height / 2.0 - 0.5);
    return List.of(new PortalFrame(center.add(slide), normal, up, width, height),
        new PortalFrame(center.subtract(slide), normal, up, width, height));
  }

  public static PortalFrame resolve(BlockHitResult hit, Direction shotUp, boolean gridportals,
      Iterable<PortalFrame> neighbours, Predicate<PortalFrame> available) {
    return resolve(hit, shotUp, gridportals, neighbours, available, 1.0, 2.0);
  }

  public static PortalFrame resolve(BlockHitResult hit, Direction shotUp, boolean gridportals,
      Iterable<PortalFrame> neighbours, Predicate<PortalFrame> available, double width,
      double height) {
    List<PortalFrame> initial = candidates(hit, shotUp, gridportals, width, height);
    for (PortalFrame frame : initial) {
      if (available.test(frame)) {
        return frame;
      }
    }
    if (gridportals) {
      return null;
    }
    PortalFrame aim = initial.get(0);
    TreeSet<Double> xs = offsets(aim.center().dot(aim.right()), aim.apertureWidth());
    TreeSet<Double> ys = offsets(aim.center().dot(aim.vertical()), aim.apertureHeight());
    for (PortalFrame other : neighbours) {
      // Only frames on the same face, within 0.03 of the aim plane and within 10 along either axis
      // add offsets.
      if (other.face() != aim.face()
          || Math.abs(aim.distance(other.center())) > 0.03) {
        continue;
      }
      Vec3 delta = other.center().subtract(aim.center());
      double x = delta.dot(aim.right());
      double y = delta.dot(aim.vertical());
      if (Math.abs(x) > 10.0 || Math.abs(y) > 10.0) {
        continue;
      }
      // These are the neighbour's half extents projected onto the aim's axes, so a frame with a
      // different up counts its true footprint. The four offsets put the aim edge to edge with it.
      double w = Math.abs(other.right().dot(aim.right())) * other.apertureWidth()
          + Math.abs(other.vertical().dot(aim.right())) * other.apertureHeight();
      double h = Math.abs(other.right().dot(aim.vertical())) * other.apertureWidth()
          + Math.abs(other.vertical().dot(aim.vertical())) * other.apertureHeight();
      add(xs, x - w - aim.apertureWidth(), aim.apertureWidth());
      add(xs, x + w + aim.apertureWidth(), aim.apertureWidth());
      add(ys, y - h - aim.apertureHeight(), aim.apertureHeight());
      add(ys, y + h + aim.apertureHeight(), aim.apertureHeight());
    }
    ArrayList<PortalFrame> adjusted = new ArrayList<>();
    for (double x : xs) {
      for (double y : ys) {
        // The unshifted aim was already tested above.
        if (x == 0 && y == 0) {
          continue;
        }
        adjusted.add(new PortalFrame(aim.point(x, y, 0.0), aim.face(), aim.up(), width, height));
      }
    }
    adjusted.sort(Comparator.comparingDouble(f -> f.center().distanceToSqr(aim.center())));
    for (PortalFrame frame : adjusted) {
      if (available.test(frame)) {
        return frame;
      }
    }
    return null;
  }

  /**
   * For each block boundary within two half sizes of the centre, keeps the shifts that put either
   * frame edge on it, limited to half the frame size. Example: coordinate 3.3, half 0.5 gives
   * {0.0, 0.2}.
   */
  private static TreeSet<Double> offsets(double coordinate, double half) {
    TreeSet<Double> values = new TreeSet<>();
    values.add(0.0);
    for (int edge = Mth.floor(coordinate - 2.0 * half);
        edge <= Mth.ceil(coordinate + 2.0 * half); edge++) {
      add(values, edge + half - coordinate, half);
      add(values, edge - half - coordinate, half);
    }
    return values;
  }

  private static void add(TreeSet<Double> values, double offset, double limit) {
    // Near-zero values snap to 0.0 so they merge with the unshifted entry.
    if (Math.abs(offset) <= limit + 1e-7) {
      values.add(Math.abs(offset) < 1e-7 ? 0.0 : offset);
    }
  }

  public static Iterable<BlockPos> support(PortalFrame frame) {
    // The 1e-7 inset keeps an edge lying exactly on a block boundary from pulling in the next
    // block; -0.04 lies behind the surface.
    double x = frame.apertureWidth() - 1.0e-7;
    double y = frame.apertureHeight() - 1.0e-7;
    AABB bounds = new AABB(frame.point(-x, -y, -0.04), frame.point(x, y, -0.04));
    return BlockPos.betweenClosed(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
        BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ));
  }

  private PortalPlacement() {
  }
}
