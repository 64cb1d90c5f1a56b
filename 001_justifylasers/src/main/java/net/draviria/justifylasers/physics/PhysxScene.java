/*
 * Keeps a PhysX scene of dynamic bodies and static terrain boxes, with every native position
 * stored relative to a fixed origin. Callers create bodies with add or proxy, replace the terrain
 * set with terrain, then advance time with step. step splits each call into substeps from the
 * bodies' predicted travel, widens contact offsets, drives kinematic targets and simulates; the
 * ContactEvents callback then fills each Body's contact list, which is cleared at the start of
 * every step. vector and transform overwrite shared native scratch objects, so each result must be
 * handed to PhysX before the next conversion. close releases everything, and later calls on the
 * scene or its bodies throw.
 */
package net.draviria.justifylasers.physics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

import physx.PxTopLevelFunctions;
import physx.common.PxGpuDynamicsMemoryConfig;
import physx.common.PxIDENTITYEnum;
import physx.common.PxQuat;
import physx.common.PxTransform;
import physx.common.PxVec3;
import physx.extensions.PxRigidBodyExt;
import physx.geometry.PxBoxGeometry;
import physx.geometry.PxGeometry;
import physx.geometry.PxSphereGeometry;
import physx.physics.PxActorFlagEnum;
import physx.physics.PxBroadPhaseTypeEnum;
import physx.physics.PxCombineModeEnum;
import physx.physics.PxContactPair;
import physx.physics.PxContactPairHeader;
import physx.physics.PxContactPairPoint;
import physx.physics.PxFilterData;
import physx.physics.PxForceModeEnum;
import physx.physics.PxMaterial;
import physx.physics.PxPairFlagEnum;
import physx.physics.PxPhysics;
import physx.physics.PxRigidBodyFlagEnum;
import physx.physics.PxRigidDynamic;
import physx.physics.PxRigidStatic;
import physx.physics.PxScene;
import physx.physics.PxSceneDesc;
import physx.physics.PxSceneFlagEnum;
import physx.physics.PxShape;
import physx.physics.PxShapeFlagEnum;
import physx.physics.PxShapeFlags;
import physx.physics.PxSimulationEventCallbackImpl;
import physx.physics.PxSolverTypeEnum;
import physx.support.PxArray_PxContactPairPoint;
import physx.support.PxArray_PxMaterialConst;
import physx.support.PxMaterialPtr;

/**
 * Owns native PhysX objects that are released only by close, so every instance must be closed.
 */
public final class PhysxScene implements AutoCloseable {
    /**
     * Downward acceleration in units per second squared, set on the scene and also used by
     * predictedDistance.
     */
    public static final double GRAVITY = 32.0;

    /**
     * Point in world coordinates with origin added back; the second body of a pair receives the
     * reversed normal.
     */
    public record Contact(Vec3 point, Vec3 normal) {}
    /**
     * Velocity is in units per tick, while angularVelocity is passed through unscaled in radians
     * per second.
     */
    public record Pose(Vec3 center, Quaternionf rotation, Vec3 velocity, Vec3 angularVelocity, boolean sleeping) {}

    /**
     * Handle to one dynamic actor; it is an inner class so it can reuse the scene's scratch
     * objects, shared materials and origin.
     */
    public final class Body {
        private final PxRigidDynamic actor;
        private final PxShape shape;
        private final PxMaterial defaultMaterial;
        /**
         * Holds at most 8 entries, a cap enforced by contact.
         */
        private final ArrayList<Contact> contacts = new ArrayList<>(8);
        /**
         * Mirror the flags last set on the actor, because the getters and predictedDistance read
         * these fields rather than querying PhysX.
         */
        private boolean kinematic, alive = true, controlled, slippery, gravity = true;
        /**
         * A null targetCenter means no kinematic move is pending; targetSeconds is the time left
         * to reach the target.
         */
        private Vec3 targetCenter;
        private Quaternionf targetRotation;
        private float targetSeconds;

        private Body(PxRigidDynamic actor, PxShape shape, PxMaterial defaultMaterial) {
            this.actor = actor;
            this.shape = shape;
            this.defaultMaterial = defaultMaterial;
        }

        public Pose pose() {
            ensureAlive();
            PxTransform p = actor.getGlobalPose();
            PxVec3 v = p.getP();
            PxQuat q = p.getQ();
            // Adds the origin back because transform subtracted it when the actor was placed.
            Vec3 center = new Vec3(v.getX() + origin.x, v.getY() + origin.y, v.getZ() + origin.z);
            Quaternionf rotation = new Quaternionf(q.getX(), q.getY(), q.getZ(), q.getW());
            // Velocity is reported per tick (20 ticks per second)
            return new Pose(center, rotation, vector(actor.getLinearVelocity()).scale(0.05), vector(actor.getAngularVelocity()), actor.isSleeping());
        }

        /**
         * Drops any pending kinematic target, so prepareStep does not pull the body back toward
         * it; false means the actor is not woken.
         */
        public void position(Vec3 center, Quaternionf rotation) {
            ensureAlive();
            targetCenter = null;
            actor.setGlobalPose(transform(center, rotation), false);
        }

        public void velocity(Vec3 perTick) {
            ensureAlive();
            // Converts per tick to per second, for example 0.5 per tick becomes 10 per second.
            actor.setLinearVelocity(vector(perTick.scale(20.0)), true);
        }

        public void wake() {
            ensureAlive();
            if (!kinematic) actor.wakeUp();
        }

        /**
         * Pushes the body along step toward a speed of step length times 20 plus 1 per second,
         * adding only the part its current velocity along that direction lacks.
         */
        public void pressure(Vec3 step) {
            ensureAlive();
            double speed = step.length();
            // Guards the division below against a zero-length step; kinematic bodies ignore
            // pressure.
            if (speed < 0.000001 || kinematic) return;
            Vec3 direction = step.scale(1.0 / speed);
            double current = vector(actor.getLinearVelocity()).dot(direction);
            // Example: step length 0.05 with current speed 0.8 along it gives 0.05 * 20 + 1 - 0.8
            // = 1.2; the result is clamped to 0..1.6, so a body already moving faster gets
            // nothing.
            double impulse = Math.min(1.6, Math.max(0.0, speed * 20.0 + 1.0 - current));
            if (impulse > 0.0) actor.addForce(vector(direction.scale(impulse)), PxForceModeEnum.eVELOCITY_CHANGE, true);
        }

        /**
         * Takes radians per second unchanged, unlike velocity, which takes per-tick units.
         */
        public void angularVelocity(Vec3 radiansPerSecond) {
            ensureAlive();
            actor.setAngularVelocity(vector(radiansPerSecond), true);
        }

        /**
         * The stored flag makes predictedDistance include or skip the gravity term.
         */
        public void gravity(boolean enabled) {
            ensureAlive();
            actor.setActorFlag(PxActorFlagEnum.eDISABLE_GRAVITY, !enabled);
            gravity = enabled;
        }

        /**
         * The controlled material takes precedence over the slippery one; linear damping is 0
         * while controlled and returns to the 0.025 set in add afterward.
         */
        public void controlled(boolean enabled) {
            ensureAlive();
            if (controlled == enabled) return;
            // materialPointer is one shared native slot, so it is refilled before every
            // setMaterials call.
            materialPointer.clear();
            materialPointer.pushBack(enabled ? controlledMaterial : slippery ? slipperyMaterial : defaultMaterial);
            // Passes the address of the array's first element as a one-entry material list.
            shape.setMaterials(PxMaterialPtr.wrapPointer(materialPointer.begin().getAddress()), (short)1);
            actor.setLinearDamping(enabled ? 0.0f : 0.025f);
            controlled = enabled;
        }

        /**
         * The flag is stored even while the body is controlled, so controlled(false) later
         * restores the slippery material.
         */
        public void slippery(boolean enabled) {
            ensureAlive();
            if (slippery == enabled) return;
            slippery = enabled;
            materialPointer.clear();
            materialPointer.pushBack(controlled ? controlledMaterial : enabled ? slipperyMaterial : defaultMaterial);
            shape.setMaterials(PxMaterialPtr.wrapPointer(materialPointer.begin().getAddress()), (short)1);
        }

        public void kinematic(boolean value) {
            ensureAlive();
            if (kinematic == value) return;
            // Switching either way discards any pending target.
            actor.setRigidBodyFlag(PxRigidBodyFlagEnum.eKINEMATIC, value);
            targetCenter = null;
            kinematic = value;
        }

        /**
         * The move is spread over 0.05 seconds, one tick, and is applied in prepareStep only while
         * the body is kinematic; the rotation is copied so later changes to the caller's object do
         * not affect it.
         */
        public void target(Vec3 center, Quaternionf rotation) {
            ensureAlive();
            targetCenter = center;
            targetRotation = new Quaternionf(rotation);
            targetSeconds = 0.05f;
        }

        /**
         * Returns the live internal list, which is cleared at each step and on remove.
         */
        public List<Contact> contacts() {
            ensureAlive();
            return contacts;
        }

        /**
         * Merges points whose normals have a dot product above 0.98 and lie within 0.03 of each
         * other, since 0.03 squared is 0.0009.
         */
        private void contact(Vec3 point, Vec3 normal) {
            // Replace a nearby contact with a similar normal
            for (int i = 0; i < contacts.size(); i++) {
                Contact previous = contacts.get(i);
                if (previous.normal().dot(normal) > 0.98 && previous.point().distanceToSqr(point) < 0.0009) {
                    contacts.set(i, new Contact(point, normal));
                    return;
                }
            }
            // When full, evict a contact whose normal is shared by the most others
            if (contacts.size() == 8) {
                // Each count includes the contact itself, and ties keep the earliest index; with
                // five upward normals and three sideways, the first upward one is evicted.
                int redundant = 0, largest = 0;
                for (int i = 0; i < contacts.size(); i++) {
                    int count = 0;
                    Vec3 direction = contacts.get(i).normal();
                    for (Contact previous : contacts) if (previous.normal().dot(direction) > 0.98) count++;
                    if (count > largest) { largest = count; redundant = i; }
                }
                // Removing one entry before the add keeps the list at 8.
                contacts.remove(redundant);
            }
            contacts.add(new Contact(point, normal));
        }

        public boolean isKinematic() {
            ensureAlive();
            return kinematic;
        }

        /**
         * Checks the scene first, so using a body of a closed scene reports the closed scene.
         */
        private void ensureAlive() {
            PhysxScene.this.ensureOpen();
            if (!alive) throw new IllegalStateException("PhysX body was removed");
        }

        /**
         * For kinematic bodies, gives the remaining distance to the target times the share of the
         * remaining time that this interval covers: 0.4 away with 0.05 seconds left and an
         * interval of 0.025 gives 0.2.
         */
        private double predictedDistance(float seconds) {
            if (kinematic) return targetCenter == null ? 0.0 : pose().center().distanceTo(targetCenter) * Math.min(1.0f, seconds / targetSeconds);
            // A sleeping dynamic body is predicted not to move.
            if (actor.isSleeping()) return 0.0;
            Vec3 nextVelocity = vector(actor.getLinearVelocity());
            // Applies one interval of gravity before measuring; from rest over 0.05 seconds the
            // speed is 1.6, so the distance is 0.08.
            if (gravity) nextVelocity = nextVelocity.add(0.0, -GRAVITY * seconds, 0.0);
            return nextVelocity.length() * seconds;
        }

        private void prepareStep(float seconds, double impulseMargin) {
            // Contact offset is the base 0.012 plus the margin, so contacts are generated before a
            // fast neighbour can penetrate within the substep.
            shape.setContactOffset((float)(0.012 + impulseMargin));
            if (kinematic && targetCenter != null) {
                Pose pose = pose();
                // Each call covers its share of the remaining time; with 0.05 seconds left and
                // 0.0125-second substeps the fractions are 0.25, 1/3, 0.5 and 1, so the body
                // arrives exactly at the target.
                float fraction = Math.min(1.0f, seconds / targetSeconds);
                actor.setKinematicTarget(transform(pose.center().lerp(targetCenter, fraction), new Quaternionf(pose.rotation()).slerp(targetRotation, fraction)));
                targetSeconds -= seconds;
                // Uses a small tolerance so float rounding in the subtraction still ends the move.
                if (targetSeconds <= 0.0000001f) targetCenter = null;
            }
        }
    }

    /**
     * PhysX positions are relative to this point; transform subtracts it, and pose and onContact
     * add it back.
     */
    private final Vec3 origin;
    private final PxPhysics physics;
    private final PxScene scene;
    private final PxMaterial cubeMaterial, ballMaterial, groundMaterial, controlledMaterial, slipperyMaterial;
    /**
     * One-slot native array reused by controlled and slippery to pass a material list.
     */
    private final PxArray_PxMaterialConst materialPointer;
    /**
     * The three scratch objects are overwritten by every vector or transform call.
     */
    private final PxVec3 scratchVector;
    private final PxQuat scratchRotation;
    private final PxTransform scratchPose;
    private final PxShapeFlags shapeFlags;
    private final PxFilterData filter;
    /**
     * Keyed by native actor address so onContact can map actors back to bodies; insertion order
     * keeps iteration stable.
     */
    private final Map<Long, Body> bodies = new LinkedHashMap<>();
    /**
     * Keyed by the merged box, so an unchanged box keeps its actor across terrain calls.
     */
    private final Map<AABB, PxRigidStatic> terrain = new HashMap<>();
    private final ContactEvents events;
    private boolean closed;

    /**
     * If any allocation fails, close releases whatever was already created; fields not yet
     * assigned are still null, which is why close checks each one.
     */
    public PhysxScene(Vec3 origin) {
        this.origin = Objects.requireNonNull(origin, "origin");
        PhysxRuntime runtime = PhysxRuntime.get();
        physics = runtime.physics();
        try {
            scratchVector = new PxVec3();
            scratchRotation = new PxQuat(0.0f, 0.0f, 0.0f, 1.0f);
            scratchPose = new PxTransform(PxIDENTITYEnum.PxIdentity);
            // Shapes take part in both simulation and scene queries.
            shapeFlags = new PxShapeFlags((byte)(PxShapeFlagEnum.eSIMULATION_SHAPE.value | PxShapeFlagEnum.eSCENE_QUERY_SHAPE.value));
            events = new ContactEvents();

            PxSceneDesc desc = new PxSceneDesc(physics.getTolerancesScale());
            try {
                desc.setGravity(vector(new Vec3(0.0, -GRAVITY, 0.0)));
                desc.setCpuDispatcher(runtime.dispatcher());
                desc.setFilterShader(PxTopLevelFunctions.DefaultFilterShader());
                desc.setSimulationEventCallback(events);
                desc.setSolverType(PxSolverTypeEnum.eTGS);
                desc.setCcdThreshold(0.02f);
                desc.setCcdMaxPasses(4);
                desc.getFlags().raise(PxSceneFlagEnum.eENABLE_CCD);
                desc.getFlags().raise(PxSceneFlagEnum.eENABLE_STABILIZATION);
                // GPU dynamics and broad phase are enabled only when the runtime supplies a CUDA
                // context.
                if (runtime.cuda() != null) {
                    configureGpuMemory(desc.getGpuDynamicsConfig());
                    desc.setCudaContextManager(runtime.cuda());
                    desc.getFlags().raise(PxSceneFlagEnum.eENABLE_GPU_DYNAMICS);
                    desc.setBroadPhaseType(PxBroadPhaseTypeEnum.eGPU);
                }
                scene = physics.createScene(desc);
                if (scene == null) throw new IllegalStateException("PhysX could not create a solver island");
            } finally {
                desc.destroy();
            }

            // Arguments are static friction, dynamic friction and restitution.
            cubeMaterial = Objects.requireNonNull(physics.createMaterial(0.65f, 0.45f, 0.08f), "PhysX cube material allocation failed");
            ballMaterial = Objects.requireNonNull(physics.createMaterial(0.55f, 0.40f, 0.28f), "PhysX sphere material allocation failed");
            groundMaterial = Objects.requireNonNull(physics.createMaterial(0.65f, 0.45f, 0.05f), "PhysX ground material allocation failed");
            // Zero friction and restitution with MIN combining makes every contact with this
            // material frictionless and non-bouncy, whatever the other material is.
            controlledMaterial = Objects.requireNonNull(physics.createMaterial(0.0f, 0.0f, 0.0f), "PhysX controlled material allocation failed");
            controlledMaterial.setFrictionCombineMode(PxCombineModeEnum.eMIN);
            controlledMaterial.setRestitutionCombineMode(PxCombineModeEnum.eMIN);
            slipperyMaterial = Objects.requireNonNull(physics.createMaterial(0.012f, 0.008f, 0.08f), "PhysX slippery material allocation failed");
            // Only friction uses MIN; restitution keeps the default combine mode.
            slipperyMaterial.setFrictionCombineMode(PxCombineModeEnum.eMIN);
            materialPointer = new PxArray_PxMaterialConst(1);
            // Every shape gets this filter data, whose third word requests CCD contacts, touch
            // found and persists notifications and contact points, so onContact receives points.
            filter = new PxFilterData(1, -1, PxPairFlagEnum.eDETECT_CCD_CONTACT.value | PxPairFlagEnum.eNOTIFY_TOUCH_FOUND.value | PxPairFlagEnum.eNOTIFY_TOUCH_PERSISTS.value | PxPairFlagEnum.eNOTIFY_CONTACT_POINTS.value, 0);
        } catch (RuntimeException | Error failure) {
            // A failure during cleanup is attached to the original error instead of replacing it.
            try { close(); } catch (RuntimeException | Error cleanupFailure) { failure.addSuppressed(cleanupFailure); }
            throw failure;
        }
    }

    /**
     * Sizes the GPU buffers and sets every deformable, cloth, soft-body and particle contact limit
     * to zero; throws if PhysX rejects the configuration.
     */
    private static void configureGpuMemory(PxGpuDynamicsMemoryConfig memory) {
        memory.setTempBufferCapacity(2 * 1024 * 1024);
        memory.setHeapCapacity(8 * 1024 * 1024);
        memory.setCollisionStackSize(4 * 1024 * 1024);
        memory.setMaxRigidContactCount(64 * 1024);
        memory.setMaxRigidPatchCount(16 * 1024);
        memory.setFoundLostPairsCapacity(16 * 1024);
        memory.setFoundLostAggregatePairsCapacity(1024);
        memory.setTotalAggregatePairsCapacity(1024);
        memory.setMaxDeformableSurfaceContacts(0);
        memory.setMaxDeformableVolumeContacts(0);
        memory.setMaxFemClothContacts(0);
        memory.setMaxSoftBodyContacts(0);
        memory.setMaxParticleContacts(0);
        if (!memory.isValid()) throw new IllegalStateException("Invalid PhysX GPU island memory configuration");
    }

    public Vec3 origin() { return origin; }
    public int bodyCount() { return bodies.size(); }
    public int terrainCount() { return terrain.size(); }

    public Body add(Vec3 center, Quaternionf rotation, boolean sphere) {
        // The default is a 0.9-wide body with mass 35 for a sphere or 45 for a box.
        return add(center, rotation, sphere, new Vec3(0.45, 0.45, 0.45), sphere ? 35.0f : 45.0f);
    }

    public Body add(Vec3 center, Quaternionf rotation, boolean sphere, Vec3 half, float mass) {
        ensureOpen();
        // A sphere uses half.x as its radius and ignores y and z.
        PxGeometry geometry = sphere ? new PxSphereGeometry((float)half.x) : new PxBoxGeometry((float)half.x, (float)half.y, (float)half.z);
        Body result = add(center, rotation, sphere, geometry);
        // Overrides the default mass that the private add already set.
        PxRigidBodyExt.setMassAndUpdateInertia(result.actor, mass);
        return result;
    }

    /**
     * Creates a box matching the bounds, kinematic and without gravity, which is then moved with
     * target.
     */
    public Body proxy(AABB bounds) {
        ensureOpen();
        Body body = add(bounds.getCenter(), new Quaternionf(), false, new PxBoxGeometry((float)(bounds.maxX - bounds.minX) * 0.5f, (float)(bounds.maxY - bounds.minY) * 0.5f, (float)(bounds.maxZ - bounds.minZ) * 0.5f));
        body.kinematic(true);
        body.gravity(false);
        return body;
    }

    /**
     * The shape and geometry are released in finally because the attached actor holds its own
     * reference; on failure only the actor needs releasing, and no Body is registered.
     */
    private Body add(Vec3 center, Quaternionf rotation, boolean sphere, PxGeometry geometry) {
        ensureOpen();
        PxShape shape = null;
        PxRigidDynamic actor = null;
        try {
            shape = physics.createShape(geometry, sphere ? ballMaterial : cubeMaterial, true, shapeFlags);
            shape.setSimulationFilterData(filter);
            shape.setContactOffset(0.012f);
            shape.setRestOffset(0.0f);
            actor = physics.createRigidDynamic(transform(center, rotation));
            if (!actor.attachShape(shape)) throw new IllegalStateException("PhysX could not attach a body shape");
            PxRigidBodyExt.setMassAndUpdateInertia(actor, sphere ? 35.0f : 45.0f);
            // Uses 8 position iterations and 3 velocity iterations.
            actor.setSolverIterationCounts(8, 3);
            actor.setLinearDamping(0.025f);
            actor.setAngularDamping(sphere ? 0.10f : 0.12f);
            // 1280 per second is 64 per tick.
            actor.setMaxLinearVelocity(1280.0f);
            actor.setMaxAngularVelocity(45.0f);
            actor.setMaxDepenetrationVelocity(8.0f);
            actor.setSleepThreshold(0.015f);
            actor.setMinCCDAdvanceCoefficient(0.0f);
            actor.setRigidBodyFlag(PxRigidBodyFlagEnum.eENABLE_SPECULATIVE_CCD, true);
            scene.addActor(actor);
            Body result = new Body(actor, shape, sphere ? ballMaterial : cubeMaterial);
            // Registered only after addActor succeeds, so onContact never sees a body that is not
            // in the scene.
            bodies.put(actor.getAddress(), result);
            return result;
        } catch (RuntimeException | Error failure) {
            if (actor != null) actor.release();
            throw failure;
        } finally {
            if (shape != null) shape.release();
            geometry.destroy();
        }
    }

    /**
     * Ignores bodies that are already removed or belong to another scene; it skips ensureOpen so
     * close can call it.
     */
    public void remove(Body body) {
        if (!body.alive || bodies.get(body.actor.getAddress()) != body) return;
        bodies.remove(body.actor.getAddress());
        body.alive = false;
        scene.removeActor(body.actor);
        body.actor.release();
        body.contacts.clear();
    }

    /**
     * Merges the wanted boxes, releases actors whose box is no longer wanted, and creates actors
     * only for new boxes.
     */
    public void terrain(Set<AABB> wanted) {
        wanted = CollisionBoxes.merge(wanted);
        ensureOpen();
        var it = terrain.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (!wanted.contains(e.getKey())) {
                scene.removeActor(e.getValue());
                e.getValue().release();
                it.remove();
            }
        }
        for (AABB box : wanted) {
            if (terrain.containsKey(box)) continue;
            double x = (box.maxX - box.minX) * 0.5, y = (box.maxY - box.minY) * 0.5, z = (box.maxZ - box.minZ) * 0.5;
            // Skips boxes with any half-extent below 0.000001, so they never enter the terrain
            // map.
            if (Math.min(x, Math.min(y, z)) < 0.000001) continue;
            PxBoxGeometry geometry = new PxBoxGeometry((float)x, (float)y, (float)z);
            PxShape shape = null;
            PxRigidStatic actor = null;
            try {
                shape = physics.createShape(geometry, groundMaterial, true, shapeFlags);
                shape.setSimulationFilterData(filter);
                // Ground uses 0.008, smaller than the 0.012 base offset of bodies.
                shape.setContactOffset(0.008f);
                shape.setRestOffset(0.0f);
                actor = physics.createRigidStatic(transform(box.getCenter(), new Quaternionf()));
                actor.attachShape(shape);
                scene.addActor(actor);
                terrain.put(box, actor);
            } catch (RuntimeException | Error failure) {
                if (actor != null) actor.release();
                throw failure;
            } finally {
                if (shape != null) shape.release();
                geometry.destroy();
            }
        }
    }

    public void step(float seconds) { step(seconds, false); }

    /**
     * Normal mode allows 0.17 of travel per substep with at most 16 substeps; portal precision
     * allows 0.010 with at most 2048. A predicted 1.0 gives 6 substeps normally and 100 with
     * portal precision.
     */
    public void step(float seconds, boolean portalPrecision) {
        ensureOpen();
        // Split the step so the fastest body moves at most a small distance per substep
        double distance = bodies.values().stream().mapToDouble(b -> b.predictedDistance(seconds)).max().orElse(0.0);
        int subdivisions = Math.min(portalPrecision ? 2048 : 16, Math.max(1, (int)Math.ceil(distance / (portalPrecision ? 0.010 : 0.17))));
        float substep = seconds / subdivisions;
        // Cleared once per step, so contacts from all substeps accumulate, merged by contact.
        bodies.values().forEach(b -> b.contacts.clear());
        for (int i = 0; i < subdivisions; i++) {
            // Tracks the largest and second-largest travel for this substep.
            Body fastest = null;
            double first = 0.0;
            double second = 0.0;
            for (Body body : bodies.values()) {
                double travel = body.predictedDistance(substep);
                if (travel > first) { second = first; first = travel; fastest = body; }
                else if (travel > second) second = travel;
            }
            // Each body's contact offset covers the fastest other body's travel
            for (Body body : bodies.values()) body.prepareStep(substep, 2.0 * (body == fastest ? second : first));
            // fetchResults(true) blocks until the substep finishes, and PhysX delivers contact
            // callbacks during it, before the next prepareStep.
            scene.simulate(substep);
            scene.fetchResults(true);
        }
    }

    /**
     * Native callback that copies contact points from each reported pair into the bodies involved.
     */
    private final class ContactEvents extends PxSimulationEventCallbackImpl {
        private final PxArray_PxContactPairPoint points;

        private ContactEvents() {
            try {
                // Reused buffer for up to 8 points per pair.
                points = new PxArray_PxContactPairPoint(8);
            } catch (RuntimeException | Error failure) {
                // Releases the native callback object if the buffer allocation fails.
                destroy();
                throw failure;
            }
        }

        @Override
        public void onContact(PxContactPairHeader header, PxContactPair pairs, int count) {
            // Terrain actors are not in bodies and map to null; a pair with neither side in bodies
            // is ignored.
            Body first = bodies.get(header.getActors(0).getAddress());
            Body second = bodies.get(header.getActors(1).getAddress());
            if (first == null && second == null) return;
            for (int i = 0; i < count; i++) {
                // pairs points at the first of count consecutive pairs, and arrayGet indexes from
                // that address.
                PxContactPair pair = PxContactPair.arrayGet(pairs.getAddress(), i);
                // Extracts at most 8 points per pair, matching the buffer size.
                int contacts = pair.extractContacts(points.begin(), 8);
                for (int j = 0; j < contacts; j++) {
                    PxContactPairPoint p = points.get(j);
                    // Skip separated points that carry no impulse
                    if (p.getSeparation() > 0.025f && vector(p.getImpulse()).lengthSqr() < 0.0000000001) continue;
                    Vec3 normal = vector(p.getNormal());
                    // Converts the point back to world coordinates.
                    Vec3 point = vector(p.getPosition()).add(origin);
                    if (first != null) first.contact(point, normal);
                    // The second body gets the reversed normal, so each body's normal is oriented
                    // relative to itself.
                    if (second != null) second.contact(point, normal.reverse());
                }
            }
        }

        void close() {
            points.destroy();
            destroy();
        }
    }

    /**
     * Returns the shared scratch vector, which the next call overwrites, so the result must be
     * used immediately.
     */
    private PxVec3 vector(Vec3 v) {
        scratchVector.setX((float)v.x);
        scratchVector.setY((float)v.y);
        scratchVector.setZ((float)v.z);
        return scratchVector;
    }

    /**
     * Allocates a new Vec3 and applies no origin offset, which suits velocities, normals and
     * impulses.
     */
    private static Vec3 vector(PxVec3 v) { return new Vec3(v.getX(), v.getY(), v.getZ()); }

    /**
     * Subtracts the origin and returns the shared scratch pose.
     */
    private PxTransform transform(Vec3 p, Quaternionf q) {
        scratchPose.setP(vector(p.subtract(origin)));
        scratchRotation.setX(q.x());
        scratchRotation.setY(q.y());
        scratchRotation.setZ(q.z());
        scratchRotation.setW(q.w());
        scratchPose.setQ(scratchRotation);
        return scratchPose;
    }

    private void ensureOpen() { if (closed) throw new IllegalStateException("PhysX island is closed"); }

    @Override
    public void close() {
        // Repeated calls do nothing.
        if (closed) return;
        closed = true;
        // Iterates over a copy because remove modifies the map.
        for (Body b : List.copyOf(bodies.values())) remove(b);
        for (PxRigidStatic actor : terrain.values()) { scene.removeActor(actor); actor.release(); }
        terrain.clear();
        // scene is null when the constructor failed before creating it.
        if (scene != null) scene.release();
        if (events != null) events.close();
        if (materialPointer != null) materialPointer.destroy();
        if (cubeMaterial != null) cubeMaterial.release();
        if (ballMaterial != null) ballMaterial.release();
        if (groundMaterial != null) groundMaterial.release();
        if (controlledMaterial != null) controlledMaterial.release();
        if (slipperyMaterial != null) slipperyMaterial.release();
        if (filter != null) filter.destroy();
        if (shapeFlags != null) shapeFlags.destroy();
        if (scratchPose != null) scratchPose.destroy();
        if (scratchRotation != null) scratchRotation.destroy();
        if (scratchVector != null) scratchVector.destroy();
    }
}
