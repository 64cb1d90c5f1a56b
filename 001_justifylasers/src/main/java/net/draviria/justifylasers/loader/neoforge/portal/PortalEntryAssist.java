/*
 * Bends a locally controlled player's own walking movement toward the aperture of the nearest
 * linked portal it is heading into. move is the entry point: it skips nested, traversal, non-self
 * and server-side moves, asks step for a guided vector and, when that differs, calls entity.move
 * itself. step keeps the nearest entry that passes its filters, approachable and exitClear, then
 * limits motion with guide; alignment supplies the centring correction used by both.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import net.draviria.justifylasers.loader.neoforge.funnel.FunnelMotion;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side movement assist for locally controlled players: nudges their self-movement so that they line up
 * with the aperture of the closest approachable linked portal.
 */
public final class PortalEntryAssist {
  private static final double MARGIN = 0.015;
  private static final double SIDE = 0.35;
  private static final double RISE = 1.1;
  private static final double DROP = 0.6;
  private static final double STEP = 0.12;
  /**
   * Set while move runs entity.move, so a nested call on the same thread returns false instead of
   * guiding again.
   */
  private static final ThreadLocal<Boolean> MOVING = ThreadLocal.withInitial(() -> false);
  private PortalEntryAssist() {
  }
  /**
   * The room x (and y) is how far the box centre may sit from the frame centre along that axis
   * with the box still inside the half aperture. Example: aperture width 1 and radius 0.3 give x =
   * 0.5 - 0.3 - 0.015 = 0.185, so an offset of 0.4 yields a correction of -0.215 along right.
   */
  public static Vec3 alignment(AABB box, PortalFrame frame) {
    Vec3 offset = box.getCenter().subtract(frame.center());
    double x = Math.max(0.0, frame.apertureWidth() - PortalAperture.radius(box, frame.right()) - MARGIN);
    double y = Math.max(0.0, frame.apertureHeight() - PortalAperture.radius(box, frame.vertical()) - MARGIN);
    return frame.right().scale(Mth.clamp(offset.dot(frame.right()), -x, x) - offset.dot(frame.right()))
        .add(frame.vertical().scale(Mth.clamp(offset.dot(frame.vertical()), -y, y)
            - offset.dot(frame.vertical())));
  }

  public static boolean approachable(Entity entity, PortalNetwork.Link link) {
    if (!(entity instanceof Player) || !PortalAperture.eligible(entity)
        || link.entry().face().getAxis() == Direction.Axis.Y || !PortalNetwork.ready(entity.level(), link)) {
      return false;
    }
    AABB box = entity.getBoundingBox();
    PortalFrame frame = link.entry();
    if (PortalAperture.radius(box, frame.right()) > frame.apertureWidth()
        || PortalAperture.radius(box, frame.vertical()) > frame.apertureHeight()) {
      return false;
    }
    Vec3 align = alignment(box, frame);
    return Math.abs(align.dot(frame.right())) <= SIDE && align.y >= -DROP && align.y <= RISE;
  }
  public static Vec3 step(Entity entity, Vec3 movement) {
    if (!(entity instanceof Player player) || player.getAbilities().flying
        || !PortalAperture.eligible(entity) || Math.abs(movement.y) > 0.65
        || FunnelMotion.supported(entity)) {
      return movement;
    }
    AABB box = entity.getBoundingBox();
    PortalNetwork.Link closest = null;
    double nearest = Double.POSITIVE_INFINITY;
    for (PortalNetwork.Link link : PortalNetwork.links(entity.level())) {
      PortalFrame frame = link.entry();
      double distance = frame.distance(box.getCenter());
      // Skips entries the movement is not entering (entering a face gives a negative dot with its
      // normal), a centre behind the plane or farther out than the box radius plus 1.25, and
      // anything not strictly nearer, so ties keep the first link.
      if (-movement.dot(frame.normal()) < 0.005 || distance < 0.0
          || distance > PortalAperture.radius(box, frame.normal()) + 1.25
          || distance >= nearest || !approachable(entity, link)
          || !PortalAperture.exitClear(entity, link, box.getCenter().add(alignment(box, frame)))) {
        continue;
      }
      nearest = distance;
      closest = link;
    }
    if (closest == null) {
      return movement;
    }
    PortalFrame frame = closest.entry();
    Vec3 offset = box.getCenter().subtract(frame.center());
    double x = Math.max(0.0, frame.apertureWidth() - PortalAperture.radius(box, frame.right()) - MARGIN);
    double y = Math.max(0.0, frame.apertureHeight() - PortalAperture.radius(box, frame.vertical()) - MARGIN);
    double sideways = movement.dot(frame.right());
    double guidedX = guide(sideways, offset.dot(frame.right()), x, 0.08);
    double guidedY = guide(movement.y, offset.y, y, STEP);
    Vec3 result = movement.add(frame.right().scale(guidedX - sideways)).add(0.0, guidedY - movement.y, 0.0);
    // Returns the same movement instance for a negligible change, which move relies on for its
    // identity check.
    return result.distanceToSqr(movement) < 1.0e-16 ? movement : result;
  }
  /**
   * low..high is the movement range that leaves offset plus movement within plus or minus room. A
   * range wholly beyond one step is approached by at least one step without overshoot; otherwise
   * movement is clamped. Example: room 0.185, offset -0.5, step 0.08, movement 0 gives low 0.315
   * and result 0.08.
   */
  private static double guide(double movement, double offset, double room, double step) {
    double low = -room - offset;
    double high = room - offset;
    if (low > step) {
      return Math.min(high, Math.max(step, movement));
    }
    if (high < -step) {
      return Math.max(low, Math.min(-step, movement));
    }
    return Mth.clamp(movement, low, high);
  }

  public static boolean move(Entity entity, MoverType type, Vec3 movement) {
    if (MOVING.get() || PortalTraversal.moving() || type != MoverType.SELF
        || !entity.level().isClientSide() || !PortalTraversal.locallyControlled.test(entity)) {
      return false;
    }
    Vec3 guided = step(entity, movement);
    if (guided == movement) {
      return false;
    }
    Vec3 velocity = entity.getDeltaMovement();
    // When guidance lifts or holds a falling entity, its stored downward speed is cleared so it
    // does not carry into later ticks.
    if (guided.y > movement.y && guided.y >= 0.0 && velocity.y < 0.0) {
      entity.setDeltaMovement(velocity.x, 0.0, velocity.z);
    }
    MOVING.set(true);
    try {
      entity.move(type, guided);
    } finally {
      MOVING.set(false);
    }
    return true;
  }
}
