/*
 * Runs one PhysX rigid-body scene that stores coordinates relative to a fixed origin and holds
 * dynamic or kinematic bodies plus static terrain boxes. Bodies are made through add or proxy and
 * kept by native actor address, so the contact callback can route each reported point back to its
 * Body. Each terrain call reconciles the static boxes against a wanted set. step splits the
 * requested time into substeps sized from each body's predicted travel, clears contacts once, then
 * advances the scene while the callback refills each body's contact list. Linear velocities cross
 * the API per tick at 20 ticks per second. close frees every native object, and after it most
 * calls throw.
 */
package net.draviria.justifylasers.loader.neoforge.physics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
 * AutoCloseable because every PhysX object here holds native memory that only close frees; the
 * constructor also calls close if it fails partway.
 */
public final class PhysxScene implements AutoCloseable {
    /**
     * Downward acceleration in units per second squared, used both for the scene and by
     * predictedDistance to estimate how far a falling body moves in a substep.
     */
    public static final double GRAVITY = 32.0;
    /**
     * point is in world coordinates with origin added back; the two bodies of one PhysX pair
     * record opposite normals.
     */
    public record Contact(Vec3 point, Vec3 normal) {}
    /**
     * velocity is per tick while angularVelocity stays in radians per second; sleeping mirrors the
     * PhysX sleep state.
     */
    public record Pose(Vec3 center, Quaternionf rotation, Vec3 velocity, Vec3 angularVelocity, boolean sleeping) {}

    /**
     * Handle to one dynamic actor; every public method checks that the scene is open and that
     * remove has not been called on this body.
     */
    public final class Body {
        private final PxRigidDynamic actor; private final PxShape shape; private final PxMaterial defaultMaterial;
        /**
         * Step clears this before its first substep and contact caps it at eight, so it holds
         * merged points from all substeps of the last step.
         */
        private final ArrayList<Contact> contacts = new ArrayList<>(8);
        /**
         * A non-null targetCenter marks a pending kinematic move, and targetSeconds is the time
         * left to reach it. controlled and slippery are both kept so the material can be rechosen
         * when either one changes.
         */
        private boolean kinematic; private boolean alive = true; private boolean controlled; private boolean slippery; private boolean gravity = true; private Vec3 targetCenter; private Quaternionf targetRotation; private float targetSeconds;
        private Body(PxRigidDynamic actor, PxShape shape, PxMaterial defaultMaterial) { this.actor = actor; this.shape = shape; this.defaultMaterial = defaultMaterial; }
        // Velocity is reported per tick (PhysX works per second).
        public Pose pose() { ensureAlive(); PxTransform p = actor.getGlobalPose(); PxVec3 v = p.getP(); PxQuat q = p.getQ(); return new Pose(new Vec3(v.getX()+origin.x,v.getY()+origin.y,v.getZ()+origin.z), new Quaternionf(q.getX(),q.getY(),q.getZ(),q.getW()), vector(actor.getLinearVelocity()).scale(0.05), vector(actor.getAngularVelocity()), actor.isSleeping()); }
        /**
         * Teleports without waking the actor and drops any pending target, so prepareStep will not
         * pull the body back toward an old goal.
         */
        public void position(Vec3 center, Quaternionf rotation) { ensureAlive(); targetCenter = null; actor.setGlobalPose(transform(center, rotation), false); }
        /**
         * Input is per tick: (0, 0.5, 0) becomes 10 units per second in PhysX, and the call wakes
         * the body.
         */
        public void velocity(Vec3 perTick) { ensureAlive(); actor.setLinearVelocity(vector(perTick.scale(20)), true); }
        public void wake() { ensureAlive(); if (!kinematic) actor.wakeUp(); }
        /**
         * Pushes toward a per-tick step, aiming for one unit per second faster than the step
         * speed, with the added velocity clamped to 0 to 1.6. A step of 0.1 per tick gives
         * 0.1*20+1 = 3; at rest that clamps to 1.6, and at 2.5 along the direction it adds 0.5.
         * Steps shorter than 1e-6 and kinematic bodies are ignored.
         */
        public void pressure(Vec3 step) { ensureAlive(); double speed = step.length(); if (speed < 1.0e-6 || kinematic) return; Vec3 direction = step.scale(1.0 / speed); double current = vector(actor.getLinearVelocity()).dot(direction); double impulse = Math.min(1.6, Math.max(0.0, speed * 20.0 + 1.0 - current)); if (impulse > 0.0) actor.addForce(vector(direction.scale(impulse)), PxForceModeEnum.eVELOCITY_CHANGE, true); }
        /**
         * Unlike velocity, the input is already per second, so it goes to PhysX unscaled.
         */
        public void angularVelocity(Vec3 radiansPerSecond) { ensureAlive(); actor.setAngularVelocity(vector(radiansPerSecond), true); }
        /**
         * The local flag feeds predictedDistance, so a body without gravity is not predicted to
         * accelerate downward.
         */
        public void gravity(boolean enabled) { ensureAlive(); actor.setActorFlag(PxActorFlagEnum.eDISABLE_GRAVITY, !enabled); gravity = enabled; }
        /**
         * Writes one material into the shared one-slot materialPointer and passes its address to
         * setMaterials. Controlled beats slippery, which beats the body's default. Controlled
         * bodies also lose linear damping, and ending control restores 0.025, the value add sets.
         */
        public void controlled(boolean enabled) { ensureAlive(); if (controlled == enabled) return; materialPointer.clear(); materialPointer.pushBack(enabled ? controlledMaterial : slippery ? slipperyMaterial : defaultMaterial); shape.setMaterials(PxMaterialPtr.wrapPointer(materialPointer.begin().getAddress()), (short)1); actor.setLinearDamping(enabled ? 0.0f : 0.025f); controlled = enabled; }
        /**
         * Same precedence as controlled, so enabling slippery on a controlled body only records
         * the flag until control ends.
         */
        public void slippery(boolean enabled) { ensureAlive(); if (slippery == enabled) return; slippery = enabled; materialPointer.clear(); materialPointer.pushBack(controlled ? controlledMaterial : enabled ? slipperyMaterial : defaultMaterial); shape.setMaterials(PxMaterialPtr.wrapPointer(materialPointer.begin().getAddress()), (short)1); }
        /**
         * Clearing the target keeps prepareStep from issuing a kinematic target left from an
         * earlier move.
         */
        public void kinematic(boolean value) { ensureAlive(); if (kinematic == value) return; actor.setRigidBodyFlag(PxRigidBodyFlagEnum.eKINEMATIC, value); targetCenter = null; kinematic = value; }
        /**
         * Copies the rotation and gives the move one tick (0.05 s); prepareStep spreads it across
         * the substeps of the next step.
         */
        public void target(Vec3 center, Quaternionf rotation) { ensureAlive(); targetCenter = center; targetRotation = new Quaternionf(rotation); targetSeconds = 0.05f; }
        /**
         * Returns the live internal list rather than a copy; the next step and remove change it.
         */
        public List<Contact> contacts() { ensureAlive(); return contacts; }
        // Replaces a near-identical contact; when full, drops one from the most crowded normal direction.
        private void contact(Vec3 point, Vec3 normal) { for (int i = 0; i < contacts.size(); i++) { Contact previous = contacts.get(i); if (previous.normal().dot(normal) > 0.98 && previous.point().distanceToSqr(point) < 9.0e-4) { contacts.set(i, new Contact(point, normal)); return; } } if (contacts.size() == 8) { int redundant = 0; int largest = 0; for (int i = 0; i < contacts.size(); i++) { int count = 0; Vec3 direction = contacts.get(i).normal(); for (Contact previous : contacts) if (previous.normal().dot(direction) > 0.98) count++; if (count > largest) { largest = count; redundant = i; } } contacts.remove(redundant); } contacts.add(new Contact(point, normal)); }
        public boolean isKinematic() { ensureAlive(); return kinematic; }
        /**
         * Checks the scene first, so on a closed scene that error is raised rather than the
         * removed-body one.
         */
        private void ensureAlive() { PhysxScene.this.ensureOpen(); if (!alive) throw new IllegalStateException("PhysX body was removed"); }
        /**
         * step uses this to size substeps. A kinematic body covers its share of the remaining
         * distance to the target, a sleeping body zero, and any other body its speed after one
         * interval of gravity times the interval. At rest with gravity and 0.05 s, the speed is
         * 32*0.05 = 1.6 and the distance 0.08.
         */
        private double predictedDistance(float seconds) { if (kinematic) return targetCenter == null ? 0.0 : pose().center().distanceTo(targetCenter) * Math.min(1.0F, seconds / targetSeconds); if (actor.isSleeping()) return 0.0; Vec3 nextVelocity = vector(actor.getLinearVelocity()); if (gravity) nextVelocity = nextVelocity.add(0.0, -GRAVITY * seconds, 0.0); return nextVelocity.length() * seconds; }
        /**
         * Each call covers seconds/targetSeconds of what is left. Four substeps of 0.0125 against
         * 0.05 give fractions 1/4, 1/3, 1/2 and 1, so the body moves evenly and the target clears
         * on the last one. The contact offset is reset on every substep from the margin step
         * passes.
         */
        private void prepareStep(float seconds, double impulseMargin) { shape.setContactOffset((float)(0.012 + impulseMargin)); if (kinematic && targetCenter != null) { Pose pose = pose(); float fraction = Math.min(1.0F, seconds / targetSeconds); actor.setKinematicTarget(transform(pose.center().lerp(targetCenter, fraction), new Quaternionf(pose.rotation()).slerp(targetRotation, fraction))); targetSeconds -= seconds; if (targetSeconds <= 1.0e-7f) targetCenter = null; } }
    }

    /**
     * bodies keeps insertion order and is keyed by native actor address for onContact; terrain
     * maps each placed box to its static actor. The scratch vector, quaternion and pose are reused
     * by vector and transform on every conversion.
     */
    private final Vec3 origin; private final PxPhysics physics; private final PxScene scene; private final PxMaterial cubeMaterial; private final PxMaterial ballMaterial; private final PxMaterial groundMaterial; private final PxMaterial controlledMaterial; private final PxMaterial slipperyMaterial; private final PxArray_PxMaterialConst materialPointer; private final PxVec3 scratchVector; private final PxQuat scratchRotation; private final PxTransform scratchPose; private final PxShapeFlags shapeFlags; private final PxFilterData filter; private final Map<Long, Body> bodies = new LinkedHashMap<>(); private final Map<AABB, PxRigidStatic> terrain = new HashMap<>(); private final ContactEvents events; private boolean closed;

    /**
     * Any failure after this point runs close on the partly built object, whose null checks cover
     * unset fields, then rethrows with cleanup errors suppressed.
     */
    public PhysxScene(Vec3 origin) {
        this.origin = Objects.requireNonNull(origin, "origin");
        PhysxRuntime runtime = PhysxRuntime.get(); physics = runtime.physics();
        try {
            // Shapes made with these flags take part in both simulation and scene queries.
            scratchVector = new PxVec3(); scratchRotation = new PxQuat(0, 0, 0, 1); scratchPose = new PxTransform(PxIDENTITYEnum.PxIdentity); shapeFlags = new PxShapeFlags((byte)(PxShapeFlagEnum.eSIMULATION_SHAPE.value | PxShapeFlagEnum.eSCENE_QUERY_SHAPE.value)); events = new ContactEvents();
            PxSceneDesc desc = new PxSceneDesc(physics.getTolerancesScale());
            try {
                // ContactEvents is installed as the simulation callback, so its onContact runs for
                // this scene during fetchResults.
                desc.setGravity(vector(new Vec3(0.0, -GRAVITY, 0.0))); desc.setCpuDispatcher(runtime.dispatcher()); desc.setFilterShader(PxTopLevelFunctions.DefaultFilterShader()); desc.setSimulationEventCallback(events); desc.setSolverType(PxSolverTypeEnum.eTGS); desc.setCcdThreshold(0.02f); desc.setCcdMaxPasses(4); desc.getFlags().raise(PxSceneFlagEnum.eENABLE_CCD); desc.getFlags().raise(PxSceneFlagEnum.eENABLE_STABILIZATION);
                // With a CUDA context from the runtime, dynamics and broad phase run on the GPU
                // using the sizes set in configureGpuMemory; without one, the scene stays on the
                // CPU dispatcher.
                if (runtime.cuda() != null) { configureGpuMemory(desc.getGpuDynamicsConfig()); desc.setCudaContextManager(runtime.cuda()); desc.getFlags().raise(PxSceneFlagEnum.eENABLE_GPU_DYNAMICS); desc.setBroadPhaseType(PxBroadPhaseTypeEnum.eGPU); }
                scene = physics.createScene(desc);
                if (scene == null) throw new IllegalStateException("PhysX could not create a solver island");
            } finally { desc.destroy(); }
            // Materials take static friction, dynamic friction and restitution. The controlled
            // material is all zero with MIN combining, so its contacts get zero friction and
            // bounce whatever the other surface; slippery uses MIN for friction only. The filter
            // data shared by all shapes carries the CCD and touch/contact-point pair flags.
            cubeMaterial = Objects.requireNonNull(physics.createMaterial(0.65f, 0.45f, 0.08f), "PhysX cube material allocation failed"); ballMaterial = Objects.requireNonNull(physics.createMaterial(0.55f, 0.4f, 0.28f), "PhysX sphere material allocation failed"); groundMaterial = Objects.requireNonNull(physics.createMaterial(0.65f, 0.45f, 0.05f), "PhysX ground material allocation failed"); controlledMaterial = Objects.requireNonNull(physics.createMaterial(0, 0, 0), "PhysX controlled material allocation failed"); controlledMaterial.setFrictionCombineMode(PxCombineModeEnum.eMIN); controlledMaterial.setRestitutionCombineMode(PxCombineModeEnum.eMIN); slipperyMaterial = Objects.requireNonNull(physics.createMaterial(0.012f, 0.008f, 0.08f), "PhysX slippery material allocation failed"); slipperyMaterial.setFrictionCombineMode(PxCombineModeEnum.eMIN); materialPointer = new PxArray_PxMaterialConst(1); filter = new PxFilterData(1, -1, PxPairFlagEnum.eDETECT_CCD_CONTACT.value | PxPairFlagEnum.eNOTIFY_TOUCH_FOUND.value | PxPairFlagEnum.eNOTIFY_TOUCH_PERSISTS.value | PxPairFlagEnum.eNOTIFY_CONTACT_POINTS.value, 0);
        } catch (RuntimeException | Error failure) { try { close(); } catch (RuntimeException | Error cleanupFailure) { failure.addSuppressed(cleanupFailure); } throw failure; }
    }

    /**
     * Fixed buffer sizes. Deformable, cloth, soft-body and particle contacts are set to zero
     * because only rigid bodies are created here, and isValid rejects the set before the scene
     * uses it.
     */
    private static void configureGpuMemory(PxGpuDynamicsMemoryConfig memory) { memory.setTempBufferCapacity(2 * 1024 * 1024); memory.setHeapCapacity(8 * 1024 * 1024); memory.setCollisionStackSize(4 * 1024 * 1024); memory.setMaxRigidContactCount(64 * 1024); memory.setMaxRigidPatchCount(16 * 1024); memory.setFoundLostPairsCapacity(16 * 1024); memory.setFoundLostAggregatePairsCapacity(1024); memory.setTotalAggregatePairsCapacity(1024); memory.setMaxDeformableSurfaceContacts(0); memory.setMaxDeformableVolumeContacts(0); memory.setMaxFemClothContacts(0); memory.setMaxSoftBodyContacts(0); memory.setMaxParticleContacts(0); if (!memory.isValid()) throw new IllegalStateException("Invalid PhysX GPU island memory configuration"); }
    public Vec3 origin() { return origin; } public int bodyCount() { return bodies.size(); } public int terrainCount() { return terrain.size(); }
    /**
     * Defaults: half-extent 0.45 (radius 0.45 for a sphere), mass 35 for a sphere or 45 for a box.
     */
    public Body add(Vec3 center, Quaternionf rotation, boolean sphere) { return add(center, rotation, sphere, new Vec3(0.45, 0.45, 0.45), sphere ? 35.0f : 45.0f); }
    /**
     * A sphere uses only half.x as its radius. The private add already sets a default mass, so
     * this call replaces it with the requested mass and recomputes inertia.
     */
    public Body add(Vec3 center, Quaternionf rotation, boolean sphere, Vec3 half, float mass) { ensureOpen(); PxGeometry geometry = sphere ? new PxSphereGeometry((float)half.x) : new PxBoxGeometry((float)half.x, (float)half.y, (float)half.z); Body result = add(center, rotation, sphere, geometry); PxRigidBodyExt.setMassAndUpdateInertia(result.actor, mass); return result; }
    /**
     * Kinematic, gravity-free box centred on bounds with no rotation, moved by target or position
     * rather than by the solver; its mass stays the default 45.
     */
    public Body proxy(AABB bounds) { ensureOpen(); Body body = add(bounds.getCenter(), new Quaternionf(), false, new PxBoxGeometry((float)(bounds.maxX - bounds.minX) * 0.5f, (float)(bounds.maxY - bounds.minY) * 0.5f, (float)(bounds.maxZ - bounds.minZ) * 0.5f)); body.kinematic(true); body.gravity(false); return body; }
    /**
     * The shape is configured before attach, and the actor is added to the scene before it is
     * registered. On failure only the actor is released here; the finally block always drops this
     * code's shape reference, since an attached shape is held by its actor under PhysX reference
     * counting, and frees the temporary geometry.
     */
    private Body add(Vec3 center, Quaternionf rotation, boolean sphere, PxGeometry geometry) { ensureOpen(); PxShape shape = null; PxRigidDynamic actor = null; try { shape = physics.createShape(geometry, sphere ? ballMaterial : cubeMaterial, true, shapeFlags); shape.setSimulationFilterData(filter); shape.setContactOffset(0.012f); shape.setRestOffset(0.0f); actor = physics.createRigidDynamic(transform(center, rotation)); if (!actor.attachShape(shape)) throw new IllegalStateException("PhysX could not attach a body shape"); PxRigidBodyExt.setMassAndUpdateInertia(actor, sphere ? 35.0f : 45.0f); actor.setSolverIterationCounts(8, 3); actor.setLinearDamping(0.025f); actor.setAngularDamping(sphere ? 0.1f : 0.12f); actor.setMaxLinearVelocity(1280.0f); actor.setMaxAngularVelocity(45.0f); actor.setMaxDepenetrationVelocity(8.0f); actor.setSleepThreshold(0.015f); actor.setMinCCDAdvanceCoefficient(0.0f); actor.setRigidBodyFlag(PxRigidBodyFlagEnum.eENABLE_SPECULATIVE_CCD, true); scene.addActor(actor); Body result = new Body(actor, shape, sphere ? ballMaterial : cubeMaterial); bodies.put(actor.getAddress(), result); return result; } catch (RuntimeException | Error failure) { if (actor != null) actor.release(); throw failure; } finally { if (shape != null) shape.release(); geometry.destroy(); } }
    /**
     * No ensureOpen here, because close calls this after setting closed. The identity check makes
     * a second call, or a Body not registered under its address, do nothing.
     */
    public void remove(Body body) { if (!body.alive || bodies.get(body.actor.getAddress()) != body) return; bodies.remove(body.actor.getAddress()); body.alive = false; scene.removeActor(body.actor); body.actor.release(); body.contacts.clear(); }
    /**
     * Boxes missing from the merged wanted set are removed first, then new ones are added.
     * Matching is by AABB equality, so a box whose bounds change is replaced rather than moved.
     */
    public void terrain(Set<AABB> wanted) { wanted = CollisionBoxes.merge(wanted); ensureOpen(); Iterator<Map.Entry<AABB, PxRigidStatic>> it = terrain.entrySet().iterator(); while (it.hasNext()) { Map.Entry<AABB, PxRigidStatic> e = it.next(); if (!wanted.contains(e.getKey())) { scene.removeActor(e.getValue()); e.getValue().release(); it.remove(); } }
        // A box with any half extent under 1e-6 is skipped and never stored, so each call tries it
        // again.
        for (AABB box : wanted) { if (terrain.containsKey(box)) continue; double x = (box.maxX - box.minX) * 0.5, y = (box.maxY - box.minY) * 0.5, z = (box.maxZ - box.minZ) * 0.5; if (Math.min(x, Math.min(y, z)) < 1.0e-6) continue; PxBoxGeometry geometry = new PxBoxGeometry((float)x, (float)y, (float)z); PxShape shape = null; PxRigidStatic actor = null; try { shape = physics.createShape(geometry, groundMaterial, true, shapeFlags); shape.setSimulationFilterData(filter); shape.setContactOffset(0.008f); shape.setRestOffset(0.0f); actor = physics.createRigidStatic(transform(box.getCenter(), new Quaternionf())); actor.attachShape(shape); scene.addActor(actor); terrain.put(box, actor); } catch (RuntimeException | Error failure) { if (actor != null) actor.release(); throw failure; } finally { if (shape != null) shape.release(); geometry.destroy(); } } }
    // Splits the step so the fastest body only moves a short distance per substep; contact offsets grow with the other bodies' travel.
    public void step(float seconds) { step(seconds, false); } public void step(float seconds, boolean portalPrecision) { ensureOpen(); double distance = bodies.values().stream().mapToDouble(b -> b.predictedDistance(seconds)).max().orElse(0.0); int subdivisions = Math.min(portalPrecision ? 2048 : 16, Math.max(1, (int)Math.ceil(distance / (portalPrecision ? 0.01 : 0.17)))); float substep = seconds / subdivisions; bodies.values().forEach(b -> b.contacts.clear());
        // A predicted travel of 1.0 gives ceil(1.0/0.17) = 6 substeps, or 100 in portal mode,
        // capped at 16 or 2048. Inside each substep, a travel equal to the current largest fills
        // second, so two bodies tied for fastest each see the other's travel.
        for (int i = 0; i < subdivisions; i++) { Body fastest = null; double first = 0.0; double second = 0.0; for (Body body : bodies.values()) { double travel = body.predictedDistance(substep); if (travel > first) { second = first; first = travel; fastest = body; } else if (travel > second) second = travel; }
            // The margin is twice the largest travel among the other bodies: with a fastest travel
            // of 0.1 and a next of 0.02, the fastest body's offset becomes 0.012+0.04 = 0.052 and
            // every other body's 0.212. fetchResults(true) blocks until the substep and its
            // contact callbacks finish.
            for (Body body : bodies.values()) body.prepareStep(substep, 2.0 * (body == fastest ? second : first)); scene.simulate(substep); scene.fetchResults(true); } }

    /**
     * Simulation callback that only copies contact points into bodies, through one reusable
     * eight-slot point buffer.
     */
    private final class ContactEvents extends PxSimulationEventCallbackImpl {
        private final PxArray_PxContactPairPoint points;

        private ContactEvents() {
            // If the buffer cannot be allocated, the callback's own native object is destroyed
            // before rethrowing.
            try { points = new PxArray_PxContactPairPoint(8); } catch (RuntimeException | Error failure) { destroy(); throw failure; }
        }

        /**
         * Addresses absent from bodies are terrain statics, so terrain-terrain pairs are skipped
         * and a body touching terrain records only its own side. Each pair yields at most eight
         * points. Points more than 0.025 apart that carried no impulse are dropped. Positions get
         * origin added back, and the second body gets the reversed normal.
         */
        @Override public void onContact(PxContactPairHeader header, PxContactPair pairs, int count) { Body first = bodies.get(header.getActors(0).getAddress()), second = bodies.get(header.getActors(1).getAddress()); if (first == null && second == null) return; for (int i = 0; i < count; i++) { PxContactPair pair = PxContactPair.arrayGet(pairs.getAddress(), i); int contacts = pair.extractContacts(points.begin(), 8); for (int j = 0; j < contacts; j++) { PxContactPairPoint p = points.get(j); if (p.getSeparation() > 0.025f && PhysxScene.vector(p.getImpulse()).lengthSqr() < 1.0e-10) continue; Vec3 normal = vector(p.getNormal()); Vec3 point = vector(p.getPosition()).add(origin); if (first != null) first.contact(point, normal); if (second != null) second.contact(point, normal.reverse()); } } }

        /**
         * Called by PhysxScene.close after the scene is released; frees the point buffer, then the
         * callback itself.
         */
        void close() { points.destroy(); destroy(); }
    }

    /**
     * The PxVec3 overload writes into the shared scratch vector and returns it, so PhysX must
     * consume each result before the next vector or transform call overwrites it.
     */
    private PxVec3 vector(Vec3 v) { scratchVector.setX((float)v.x); scratchVector.setY((float)v.y); scratchVector.setZ((float)v.z); return scratchVector; } private static Vec3 vector(PxVec3 v) { return new Vec3(v.getX(), v.getY(), v.getZ()); }
    /**
     * Subtracts origin to get scene coordinates, the inverse of the origin added in pose and
     * onContact. It returns the shared scratchPose, under the same reuse rule as vector.
     */
    private PxTransform transform(Vec3 p, Quaternionf q) { scratchPose.setP(vector(p.subtract(origin))); scratchRotation.setX(q.x); scratchRotation.setY(q.y); scratchRotation.setZ(q.z); scratchRotation.setW(q.w); scratchPose.setQ(scratchRotation); return scratchPose; }
    private void ensureOpen() { if (closed) throw new IllegalStateException("PhysX island is closed"); }
    /**
     * Repeat calls return at once. Bodies are removed over a copy because remove edits the map.
     * Actors leave the scene before it is released, and the callback is destroyed only after the
     * scene is gone. Null checks let the constructor call this after a partial failure.
     */
    @Override public void close() { if (closed) return; closed = true; for (Body b : java.util.List.copyOf(bodies.values())) remove(b); for (PxRigidStatic actor : terrain.values()) { scene.removeActor(actor); actor.release(); } terrain.clear(); if (scene != null) scene.release(); if (events != null) events.close(); if (materialPointer != null) materialPointer.destroy(); if (cubeMaterial != null) cubeMaterial.release(); if (ballMaterial != null) ballMaterial.release(); if (groundMaterial != null) groundMaterial.release(); if (controlledMaterial != null) controlledMaterial.release(); if (slipperyMaterial != null) slipperyMaterial.release(); if (filter != null) filter.destroy(); if (shapeFlags != null) shapeFlags.destroy(); if (scratchPose != null) scratchPose.destroy(); if (scratchRotation != null) scratchRotation.destroy(); if (scratchVector != null) scratchVector.destroy(); }
}
