// Stand-in for physx-jni's physx.physics.PxScene: plain Java, no native code; a step does what the comment below says and nothing more.
package physx.physics;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain step, not PhysX's solver. simulate(dt) first moves kinematic bodies to their kinematic targets. Then every
 * dynamic body that is neither kinematic nor asleep takes the velocity change of its addForce calls, the scene's
 * gravity (unless eDISABLE_GRAVITY), its linear damping and its speed cap, and moves by its velocity as an
 * axis-aligned box (the box around its shapes at its rotation; a sphere as its bounding box): along y, then x, then z,
 * stopped by the boxes of static actors and of the other dynamic bodies, the velocity along a blocked axis set to zero
 * and the position along it a float that keeps the box touching what stopped it or just outside (rest offset 0).
 * Angular velocity stays as set and turns the rotation. A body whose kinetic energy per mass stays below its sleep
 * threshold for 0.4 s sleeps; wakeUp, the pose and velocity setters (when asked to wake), addForce and removing an
 * actor it touches wake it. After the step, fetchResults reports each pair of touching boxes of which at least one is
 * a non-kinematic dynamic body once to the contact callback. There is no friction or restitution, no rotation from
 * impacts, no penetration recovery, no CCD and no GPU.
 */
public class PxScene extends physx.NativeObject {
    /** Boxes closer than this along an axis count as in contact; overlaps smaller than this along the others do not count. */
    private static final double TOUCH = 1.0E-3;
    /** Float poses are off by this much at most at the scene's coordinates, so smaller overlaps are not overlaps. */
    private static final double SLACK = 1.0E-4;
    private static final int[] AXES = {1, 0, 2};
    private final List<PxActor> actors = new ArrayList<>();
    private final double[] gravity;
    private final PxSimulationEventCallbackImpl callback;
    /** Impulse (mass times velocity removed) with which each moving body was stopped by each other actor this step. */
    private final Map<PxActor, Map<PxActor, Double>> stops = new IdentityHashMap<>();

    PxScene(PxSceneDesc desc) {
        gravity = desc.gravity.clone();
        callback = desc.callback;
    }

    public void addActor(PxActor actor) {
        if (actor.scene != null) return;
        actor.scene = this;
        actors.add(actor);
    }

    public void removeActor(PxActor actor) {
        if (actor.scene != this) return;
        actor.scene = null;
        actors.remove(actor);
        for (PxActor other : actors) {
            if (other instanceof PxRigidDynamic body && !body.kinematic && contact(actor.box(), body.box()) != null) body.wakeUp();
        }
    }

    public void simulate(float seconds) {
        stops.clear();
        for (PxActor actor : actors) {
            if (actor instanceof PxRigidDynamic body && body.kinematic && body.target != null) {
                body.pose(body.target);
                body.target = null;
            }
        }
        for (PxActor actor : actors) {
            if (!(actor instanceof PxRigidDynamic body) || body.kinematic) continue;
            if (body.sleeping) {
                body.clearForces();
                continue;
            }
            body.accelerate(gravity, seconds);
            move(body, seconds);
            body.turn(seconds);
            body.settle(seconds);
        }
    }

    /** Reports the touching pairs to the contact callback, one call (one header, one pair) for each. */
    public boolean fetchResults(boolean block) {
        List<PxActor> simulated = actors.stream().filter(PxActor::simulates).toList();
        for (int i = 0; i < simulated.size(); i++) {
            for (int j = i + 1; j < simulated.size(); j++) {
                PxActor first = simulated.get(i), second = simulated.get(j);
                if (!free(first)) {
                    if (!free(second)) continue;
                    first = second;
                    second = simulated.get(i);
                }
                double[][] contact = contact(second.box(), first.box());
                if (contact == null || callback == null) continue;
                double impulse = stop(first, second) + stop(second, first);
                PxContactPairHeader header = new PxContactPairHeader(first, second);
                PxContactPair pair = new PxContactPair(contact[0], contact[1], impulse);
                try {
                    callback.onContact(header, pair, 1);
                } finally {
                    pair.destroy();
                    header.destroy();
                }
            }
        }
        return true;
    }

    public void release() {
        for (PxActor actor : actors) actor.scene = null;
        actors.clear();
        destroy();
    }

    private static boolean free(PxActor actor) {
        return actor instanceof PxRigidDynamic body && !body.kinematic;
    }

    private double stop(PxActor body, PxActor by) {
        return stops.getOrDefault(body, Map.of()).getOrDefault(by, 0.0);
    }

    /** Moves the body by velocity * seconds along each axis in turn, as far as the first box in its way lets it. */
    private void move(PxRigidDynamic body, double seconds) {
        for (int axis : AXES) {
            double distance = body.velocity[axis] * seconds;
            if (distance == 0.0) continue;
            double[] box = body.box();
            PxActor blocker = null;
            for (PxActor other : actors) {
                if (other == body || !other.simulates()) continue;
                double[] obstacle = other.box();
                if (!overlaps(box, obstacle, (axis + 1) % 3) || !overlaps(box, obstacle, (axis + 2) % 3)) continue;
                // Only a box ahead of this one along the axis is in the way; one it already overlaps is not.
                if (distance > 0.0 && box[axis + 3] <= obstacle[axis] + SLACK) {
                    double gap = Math.max(0.0, obstacle[axis] - box[axis + 3]);
                    if (gap < distance) {
                        distance = gap;
                        blocker = other;
                    }
                } else if (distance < 0.0 && box[axis] >= obstacle[axis + 3] - SLACK) {
                    double gap = Math.max(0.0, box[axis] - obstacle[axis + 3]);
                    if (gap < -distance) {
                        distance = -gap;
                        blocker = other;
                    }
                }
            }
            body.position[axis] += distance;
            if (blocker != null) {
                body.position[axis] = restingFloat(body.position[axis], body.velocity[axis]);
                stops.computeIfAbsent(body, key -> new IdentityHashMap<>()).merge(blocker, body.mass * Math.abs(body.velocity[axis]), Double::sum);
                body.velocity[axis] = 0.0;
            }
        }
    }

    /**
     * Rest offset 0: of the floats next to a stopped body's position, the one not further along its travel, so that
     * its pose read back as floats keeps its box touching the face it was stopped by or just outside it.
     */
    private static double restingFloat(double position, double velocity) {
        float rounded = (float) position;
        if (velocity > 0.0 && rounded > position) return Math.nextDown(rounded);
        if (velocity < 0.0 && rounded < position) return Math.nextUp(rounded);
        return rounded;
    }

    private static boolean overlaps(double[] a, double[] b, int axis) {
        return a[axis] < b[axis + 3] - SLACK && a[axis + 3] > b[axis] + SLACK;
    }

    /**
     * For boxes that touch (closer than TOUCH along one axis, overlapping by more than TOUCH along the other two): the
     * point at the middle of the touching faces and the unit normal from the second box toward the first; else null.
     */
    private static double[][] contact(double[] second, double[] first) {
        int axis = -1;
        double least = Double.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            double overlap = Math.min(first[i + 3], second[i + 3]) - Math.max(first[i], second[i]);
            if (overlap <= -TOUCH) return null;
            if (overlap < least) {
                least = overlap;
                axis = i;
            }
        }
        double[] point = new double[3], normal = new double[3];
        for (int i = 0; i < 3; i++) {
            double low = Math.max(first[i], second[i]), high = Math.min(first[i + 3], second[i + 3]);
            if (i != axis && high - low <= TOUCH) return null;
            point[i] = (low + high) * 0.5;
        }
        normal[axis] = first[axis] + first[axis + 3] >= second[axis] + second[axis + 3] ? 1.0 : -1.0;
        return new double[][] {point, normal};
    }
}
