/*
 * Runs one moving platform block of several kinds (lift on rails, elevator cabin with doors and
 * shaft, hinged arm, and a piston with a support column), keeping progress along its path as a
 * number from 0 at the low end to 1 at the high end. The server tick reads redstone on the block's
 * cells and rail endpoints, picks a target end, and starts an eased, timed move with begin. On
 * every later tick it builds the pose for the new progress, asks MovingPlatforms whether that
 * space is clear, and then either carries riders along or freezes and marks itself blocked. The
 * current and cached fields hold the pose and progress until the next tick or invalidate replaces
 * them. The client tick only advances and interpolates that pose. Settings are synced through
 * block updates and NBT, and geometry changes made while raised wait in pending.
 */
package net.draviria.justifylasers.block.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.draviria.justifylasers.block.MoverBlock;
import net.draviria.justifylasers.geometry.DeviceMount;
import net.draviria.justifylasers.mover.MoverKind;
import net.draviria.justifylasers.mover.MovingPlatforms;
import net.draviria.justifylasers.mover.PanelPose;
import net.draviria.justifylasers.mover.RailNetwork;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.redstone.RedstoneSides;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.MoverScreenHandler;
import net.draviria.justifylasers.screen.PortalAuthoringScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MoverBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    /**
     * Hook run at the end of every client tick; the default does nothing until something else
     * assigns it.
     */
    public static Consumer<MoverBlockEntity> clientTicker = be -> { };

    /**
     * lastPower and lastMode keep the previous tick's signals for edge detection, latched flips on
     * each rising enable edge, high is the end being aimed for, and blocked means motion is frozen
     * by an obstruction.
     */
    private boolean enabled = true, sounds = true, dual, lastPower, lastMode, latched, high, blocked;
    /**
     * control is a mode from 0 to 4, height and speed are in hundredths (height 400 is 4 blocks),
     * pause is in ticks, the angles are degrees from 0 to 90, and surface (0 to 2) is only set for
     * arms.
     */
    private int control, height, speed = 150, pause = 40, lowAngle, highAngle, surface;
    /**
     * Endpoints of the lift's current rail segment; the code that assigns them sets both together
     * or clears both.
     */
    private BlockPos railA, railB;
    /**
     * Rail points as offsets from the origin at the block position plus (1, .25, 1), which is the
     * same origin connectRail and advanceRail use.
     */
    private Vec3 railStart = Vec3.ZERO, railEnd = Vec3.ZERO;
    /**
     * start is the game tick the current move began; arrived is the tick the target end was
     * reached, or -1 while not yet arrived.
     */
    private long start, arrived = -1L;
    /**
     * Length of the current move in ticks; 0 means the mover rests at to.
     */
    private int duration;
    /**
     * Makes wake resume a saved move only once after loading.
     */
    private boolean loaded;
    private boolean doorClosed;
    /**
     * doorAt is the tick the last door change began and doorFrom the door value at that moment, so
     * door() can continue from there.
     */
    private long doorAt;
    private float doorFrom;
    private List<AABB> structureCache;
    /**
     * from and to are the progress endpoints of the eased move; saved is the progress read from
     * NBT, used by wake and readLaserNbt.
     */
    private double from, to, saved;
    /**
     * before is the pose at the start of the tick and current the pose after it; riders are
     * carried by the difference between them.
     */
    private PanelPose before, current;

    public boolean usesRail(BlockPos p) {
        return kind() == MoverKind.LIFT && (p.equals(railA) || p.equals(railB));
    }

    public boolean withinReach(Player player) {
        // 64 is 8 blocks squared, measured from the block or from either rail endpoint.
        return player.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 64.0
                || railA != null && player.distanceToSqr(Vec3.atCenterOf(railA)) <= 64.0
                || railB != null && player.distanceToSqr(Vec3.atCenterOf(railB)) <= 64.0;
    }

    /**
     * Cells sampled for redstone: the block's own cells plus both rail endpoints once a rail is
     * attached.
     */
    private List<BlockPos> controlCells() {
        var cells = new ArrayList<>(MoverBlock.cells(worldPosition, getBlockState()));
        if (railA != null) { cells.add(railA); cells.add(railB); }
        return cells;
    }

    /**
     * Straight interpolation between the rail points; for example p .5 gives their midpoint, and
     * without a rail the offset is zero.
     */
    public Vec3 railOffset(double p) { return kind() == MoverKind.LIFT && railA != null ? railStart.lerp(railEnd, p) : Vec3.ZERO; }
    /**
     * A lift's length is the distance between its rail points (0 without a rail); other kinds use
     * height in blocks, so 800 gives 8.
     */
    public double pathLength() { return kind() == MoverKind.LIFT ? railA == null ? 0 : railStart.distanceTo(railEnd) : height * 0.01; }
    /**
     * 0 means no rail, 1 a valid rail, 2 an attached but invalid one.
     */
    public int railStatus() { return railA == null ? 0 : level != null && RailNetwork.valid(level, railA, railB) ? 1 : 2; }

    public BlockPos railA() { return railA; }

    public BlockPos railB() { return railB; }
    public boolean route() { return railA != null && level != null && RailNetwork.routed(level, railA, railB); }
    // Moves the lift onto the next rail segment once it has arrived at the end of the current one.
    private boolean advanceRail() {
        // At the high end it steps forward with next(); at the low end it steps back with
        // previous(). If the next segment is not routed yet, arrived is cleared and true is
        // returned, so tick stops there and tries again on the following tick.
        if (kind() != MoverKind.LIFT || !route()) return false;
        var node = RailNetwork.emitter(level, high ? railB : railA);
        var next = high ? node.next() : node.previous();
        if (next == null) return false;
        RailNetwork.keep(this, next);
        if (!RailNetwork.routed(level, high ? railB : next, high ? next : railA)) { arrived = -1; return true; }
        // The old end becomes the new start, so the lift keeps its place in the world while its
        // progress resets to the near end of the new segment.
        if (high) { railA = railB; railB = next; } else { railB = railA; railA = next; }
        var origin = new Vec3(worldPosition.getX() + 1, worldPosition.getY() + .25, worldPosition.getZ() + 1);
        railStart = RailNetwork.point(railA).subtract(origin);
        railEnd = RailNetwork.point(railB).subtract(origin);
        double at = high ? 0 : 1;
        // before is set to the same pose so that riders see no jump when the segment changes.
        cached = previousProgress = at; current = poseAt(at); before = current;
        begin(high ? 1 : 0, at);
        MovingPlatforms.track(this);
        return true;
    }
    public boolean connectRail() {
        // Only the server attaches a lift rail, and only while the lift rests at its low end.
        if (level == null || level.isClientSide() || kind() != MoverKind.LIFT || progress(0) > 0.000001) return false;
        var track = RailNetwork.find(this);
        if (track == null) return false;
        var origin = new Vec3(worldPosition.getX() + 1, worldPosition.getY() + .25, worldPosition.getZ() + 1);
        var offset = track.start().subtract(origin);
        var old = pose();
        // Shifts the present pose by the gap between the new rail start and the current rail
        // offset, then checks that space and carries riders to it before the rail is stored.
        var candidate = new PanelPose(old.center().add(offset.subtract(railOffset(0))), old.half(), old.rotation());
        if (!MovingPlatforms.clear(this, old, candidate)) return false;
        MovingPlatforms.carry(this, old, candidate);
        railA = track.a(); railB = track.b(); railStart = offset; railEnd = track.end().subtract(origin);
        // Poses are recomputed with the new offsets, and older contact samples are dropped because
        // they belong to the old position.
        invalidate(); contactHistory.clear(); sync(); MovingPlatforms.track(this); return true;
    }

    public float door(float delta) {
        if (level == null) return doorClosed ? 1 : 0;
        // 0 is open and 1 is closed; closing takes 38 ticks and opening 33, starting from
        // doorFrom. For example, closing from .5, 19 ticks later t is .5 and the door reads .75.
        float t = Mth.clamp((level.getGameTime() - doorAt + delta) / (doorClosed ? 38f : 33f), 0, 1);
        return Mth.lerp(t, doorFrom, doorClosed ? 1f : 0f);
    }

    // Doors stay open while something stands in the doorway; returns whether the cabin may leave.
    private boolean prepareDoors(boolean close) {
        if (kind() != MoverKind.ELEVATOR) return true;
        // Closing is only cancelled while the door is not fully shut, so a body in the doorway
        // cannot reopen a closed door.
        if (close && door(0) < .999
                && !level.getEntities((Entity)null, doorway(), e -> e.isAlive() && !e.isSpectator()).isEmpty()) {
            close = false;
        }
        if (close != doorClosed) {
            // The current door value is captured before the flag flips, so reversing partway
            // through moves on smoothly.
            doorFrom = door(0); doorAt = level.getGameTime(); doorClosed = close; sync();
            var sound = ModPortals.ELEVATOR_SOUNDS[close ? 1 : 0];
            if (sound != null && sounds) level.playSound(null, center().x, center().y, center().z, sound, SoundSource.BLOCKS, 0.7f, 1f);
        }
        return !close || door(0) > .999;
    }

    private AABB elevatorBox(PanelPose pose, double x, double y, double z,
                             double xx, double yy, double zz) {
        // y is shifted by restHeight and half the thickness, so heights are given from the mover's
        // base at its current travel rather than from the panel centre.
        Vec3 a = pose.point(new Vec3(x, y - kind().restHeight + kind().thickness * .5, z));
        Vec3 b = pose.point(new Vec3(xx, yy - kind().restHeight + kind().thickness * .5, zz));
        return new AABB(a, b);
    }
    public AABB doorway() {
        return elevatorBox(pose(), -.92, .65, .91, .92, 3.55, 1.24);
    }
    public List<AABB> enclosure(PanelPose pose) {
        if (kind() != MoverKind.ELEVATOR) return List.of();
        var boxes = new ArrayList<AABB>();
        boxes.add(elevatorBox(pose, -1.10, .64, -1.10, -.98 , 3.64, 1.10));
        boxes.add(elevatorBox(pose,  .98, .64, -1.10,  1.10, 3.64, 1.10));
        boxes.add(elevatorBox(pose, -.98, .64, -1.10,  .98, 3.64, -.98));
        boxes.add(elevatorBox(pose, -1.10, 3.64, -1.10,  1.10, 3.81, 1.10));
        // gap is half the opening width: with the door at 0 it is .99 and the leaves are left out,
        // at .5 it is .495, and at 1 the two leaves meet in the middle.
        double gap = .99 * (1 - door(0));
        if (gap < .98) {
            boxes.add(elevatorBox(pose, -.99, .65, 1.01, -gap, 3.64, 1.11));
            boxes.add(elevatorBox(pose,  gap, .65, 1.01,  .99, 3.64, 1.11));
        }
        return boxes;
    }
    // Shaft walls as a ring of 16 segments, with openings at both landings on the entry side.
    public List<AABB> structure() {
        if (kind() != MoverKind.ELEVATOR) return List.of();
        // Built from poseAt(0) so the shaft stays fixed in the world; the cache lasts until
        // invalidate clears it.
        if (structureCache != null) return structureCache;
        var boxes = new ArrayList<AABB>();
        double h = height * .01;
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8, b = (i + 1) * Math.PI / 8;
            double x = 1.94 * Math.cos(a), z = 1.94 * Math.sin(a);
            double xx = 1.94 * Math.cos(b), zz = 1.94 * Math.sin(b);
            double left = Math.min(x, xx) - .07, right = Math.max(x, xx) + .07;
            double back = Math.min(z, zz) - .07, front = Math.max(z, zz) + .07;
            // With a midpoint angle of (i + .5) * PI / 8, segments 2 to 5 fall in this range; they
            // get gaps from .38 to 3.9 at the bottom and from h + .38 to h + 3.9 at the top.
            boolean entry = (a + b) * .5 > Math.PI * .31 && (a + b) * .5 < Math.PI * .69;
            if (entry) {
                boxes.add(elevatorBox(poseAt(0), left, 0,   back, right, .38,   front));
                boxes.add(elevatorBox(poseAt(0), left, 3.9, back, right, h + .38, front));
                boxes.add(elevatorBox(poseAt(0), left, h + 3.9, back, right, h + 4.92, front));
            } else {
                boxes.add(elevatorBox(poseAt(0), left, 0, back, right, h + 4.92, front));
            }
        }
        // Two sill boxes at each landing, where h is the height in blocks (800 gives 8).
        for (double landing : new double[] {0, h}) {
            boxes.add(elevatorBox(poseAt(0), -1.12, landing, 1.50,  1.12, landing + .298, 2.39));
            boxes.add(elevatorBox(poseAt(0), -1.12, landing, .99,  1.12, landing + .446, 1.78));
        }
        return structureCache = List.copyOf(boxes);
    }

    private record ContactPose(long tick, PanelPose pose) { }

    /**
     * Holds at most 8 recent poses, one per tick and no older than 6 ticks, so a rider stays
     * supported for a few ticks after the platform moves away.
     */
    private final ArrayDeque<ContactPose> contactHistory = new ArrayDeque<>();
    /**
     * shaft is cached and rebuilt only when pose() returns a different object.
     */
    private PanelPose shaftPose; private AABB shaft;
    public boolean recentSupport(AABB box) {
        long now = level == null ? 0 : level.getGameTime();
        for (var sample : contactHistory) {
            // A box counts as supported by any recent sample, the current pose, or the pose from
            // the start of the tick, each checked with the .24 margin.
            if (now - sample.tick <= 6 && sample.pose.supports(box, .24)) return true;
        }
        return pose().supports(box, .24) || before().supports(box, .24);
    }
    private void rememberContact() {
        long now = level.getGameTime();
        if (contactHistory.isEmpty() || contactHistory.peekLast().tick != now)
            contactHistory.addLast(new ContactPose(now, pose()));
        // Trims from the oldest end until at most 8 samples remain and none is older than 6 ticks.
        while (!contactHistory.isEmpty()
                && (contactHistory.size() > 8 || now - contactHistory.peekFirst().tick > 6))
            contactHistory.removeFirst();
    }

    /**
     * A NaN in cached means the current pose is still unknown; previousProgress is the progress at
     * the last tick, used for render interpolation.
     */
    private double cached = Double.NaN, previousProgress;
    public MoverBlockEntity(BlockPos p, BlockState s) {
        super(ModPortals.MOVER_ENTITY, p, s);
        // Default heights are 8 blocks for an elevator, 1 for an arm and 4 for the rest.
        height = kind() == MoverKind.ELEVATOR ? 800 : kind() == MoverKind.ARM ? 100 : 400;
    }

    public MoverKind kind() { return ((MoverBlock)getBlockState().getBlock()).kind; }
    // Screen values by key; queued changes are shown instead of the current setting.
    public int value(int k) { if (pending.containsKey(k)) return pending.get(k); return switch (k) { case 0 -> kind().ordinal(); case 1 -> enabled ? 1 : 0; case 2 -> control; case 3 -> height; case 4 -> speed; case 5 -> pause; case 6 -> lowAngle; case 7 -> highAngle; case 8 -> sounds ? 1 : 0; case 9 -> dual ? 1 : 0; case 10 -> blocked ? 2 : moving() ? 1 : 0; case 11 -> (int)Math.round(progress(0)*1000); case 12 -> high ? 1 : 0; case 13 -> surface; case 14 -> railStatus(); case 15 -> (int)Math.round(pathLength() * 100); default -> 0; }; }
    public boolean moving() { return !blocked && duration > 0 && level != null && level.getGameTime() < start + duration; }
    public boolean audible() { return sounds && moving(); }
    public Vec3 center() { return pose().center(); }
    /**
     * Turns the facing into a yaw in radians; south and any other value give 0.
     */
    public float yaw() { return switch (getBlockState().getValue(MoverBlock.FACING)) { case NORTH -> (float)Math.PI; case EAST -> (float)(Math.PI/2); case WEST -> (float)(-Math.PI/2); default -> 0; }; }
    /**
     * Lifts move only by rail offset; for the rest, height 400 at p .5 gives 2 blocks.
     */
    public double travel(double p) { return kind() == MoverKind.LIFT ? 0 : height * .01 * p; }
    public double angle(double p) { return kind() == MoverKind.ARM ? Math.toRadians(Mth.lerp(p, lowAngle, highAngle)) : 0; }
    // Smoothstep-eased progress between from and to.
    public double progress(float delta) { if (level == null || duration == 0) return to; double p = Mth.clamp((double)(level.getGameTime()-start+delta)/duration, 0, 1); return Mth.lerp(p*p*(3-2*p), from, to); }
    /**
     * Calls pose() first so that cached and previousProgress are set before interpolating.
     */
    public double renderProgress(float delta) {pose(); return Mth.lerp(Mth.clamp(delta, 0, 1), previousProgress, Double.isFinite(cached) ? cached : previousProgress);}
    public Direction mount() { return DeviceMount.of(getBlockState()); }
    public PanelPose poseAt(double progress) {
        var k = kind(); double angle = angle(progress), top = k.restHeight + travel(progress);
        var yaw = new Quaternionf().rotationY(yaw());
        Vec3 local;
        if (k == MoverKind.ARM) {
            // Arm panels rotate about the x axis around a point half a block back, then shift back
            // by .5, so the panel swings from one edge.
            var relative = new Quaternionf().rotationX((float)-angle).transform(new Vector3f(0,(float)(-k.thickness*.5),.5f));
            local = new Vec3(relative.x,relative.y,relative.z).add(0,top,-.5);
        } else local = new Vec3(0,top-k.thickness*.5,0);
        var r = yaw.transform(new Vector3f((float)local.x,(float)local.y,(float)local.z));
        double half = k == MoverKind.ELEVATOR ? 1.1 : k.width*.5;
        // The rotated point is centred in the block footprint by half the width, mapped for the
        // mount direction, and moved along the rail.
        return new PanelPose(DeviceMount.point(worldPosition,
                new Vec3(k.width*.5+r.x,r.y,k.width*.5+r.z),mount()).add(railOffset(progress)),
                new Vec3(half,k.thickness*.5,half),
                DeviceMount.rotation(mount()).rotateY(yaw()).rotateX((float)-angle));
    }

    /**
     * Computed lazily and reused until tick replaces it or invalidate clears it.
     */
    public PanelPose pose() { if(current==null){previousProgress=cached=progress(0);current=poseAt(cached);} return current; }
    public PanelPose before() { return before == null ? pose() : before; }

    public AABB shaft() {
        if (kind() != MoverKind.PISTON) return null; var pose = pose();
        if (shaftPose != pose) {
            // The column runs from .145 up to the panel's underside; .146 is the lowest top
            // allowed, so the box never collapses.
            shaftPose = pose; double top = DeviceMount.local(worldPosition,pose.center(),mount()).y-kind().thickness*.5;
            shaft = DeviceMount.box(worldPosition,new AABB(.76,.145,.76,1.24,Math.max(.146,top),1.24),mount());
        }
        return shaft;
    }

    public AABB validationShaft() {
        var column = shaft();
        if (column == null || mount() != Direction.UP) return column;
        // For an upward mount the column is cut down to the lowest underside among the
        // start-of-tick pose and recent contact samples; if nothing is left, null is returned.
        double top = Math.min(column.maxY, before().bounds().minY); long now=level==null?0:level.getGameTime();
        for (var sample : contactHistory) if (now-sample.tick<=6) top=Math.min(top,sample.pose.bounds().minY);
        return top <= column.minY ? null
                : new AABB(column.minX,column.minY,column.minZ,column.maxX,top,column.maxZ);
    }

    public AABB collisionBounds() {
        if (kind() == MoverKind.ELEVATOR)
            return new AABB(worldPosition).minmax(new AABB(
                    worldPosition.offset(5, 5 + height / 100, 5)));
        // Covers both the start and end poses of the tick plus any piston column.
        var b = pose().bounds().minmax(before().bounds());
        var column = shaft();
        return column == null ? b : b.minmax(column);
    }
    public AABB indexBounds() {
        return kind() == MoverKind.ELEVATOR ? collisionBounds() : collisionBounds().inflate(1);
    }
    /**
     * Called after geometry changes so that poses and the shaft walls are rebuilt.
     */
    private void invalidate() { current = null; cached = Double.NaN; structureCache = null; }

    // Geometry changes made while raised are queued until the mover is back at its low end.
    public void setting(int k, int v) {
        // Key 16 attaches a rail, key 13 sets only an arm's surface, keys 1 to 9 are normal
        // settings, and anything else throws.
        if (k == 16) { connectRail(); return; }
        if (k == 13) {
            if (kind() == MoverKind.ARM) { surface = Mth.clamp(v, 0, 2); sync(); }
            return;
        }
        if (k < 1 || k > 9) throw new IllegalArgumentException("Unknown mover setting");
        if (k == 3 && kind() == MoverKind.LIFT) return;
        double previous = progress(0);
        // Height and angle changes are queued whenever progress is above zero.
        if ((k == 3 || k == 6 || k == 7) && previous > .000001) { requested(k, v); return; }
        apply(k, v);
        // A speed change during a move restarts it from the current progress, so the rest of the
        // trip uses the new speed.
        if (k == 4 && duration > 0) begin(high ? 1 : 0, previous); else sync();
    }
    /**
     * Ordered by key, so queued changes are applied in key order.
     */
    private final Map<Integer,Integer> pending = new TreeMap<>();

    private void requested(int key, int value) {
        boolean first = pending.isEmpty();
        // Clamped just as readLaserNbt clamps them: height up to maxTravel in hundredths, angles
        // up to 90.
        pending.put(key, Mth.clamp(value, 0, key == 3 ? kind().maxTravel * 100 : 90));
        // Only the first queued change starts the return trip; later ones just replace their
        // queued value. An elevator leaves that to tick, which waits for its doors to close.
        if (kind() != MoverKind.ELEVATOR) {
            high = false;
            if (first) begin(0, progress(0));
        }
        sync();
    }
    private void apply(int k, int v) { switch (k) {
        case 1 -> enabled = v != 0;
        // Clearing arrived stops mode 3 from timing its pause off an old arrival.
        case 2 -> { control = Mth.clamp(v,0,4); arrived = -1; }
        // Elevators need at least 600, which is 6 blocks.
        case 3 -> height = Mth.clamp(v, kind() == MoverKind.ELEVATOR ? 600 : 0,
                kind().maxTravel * 100);
        case 4 -> speed = Mth.clamp(v,10,800);
        case 5 -> pause = Mth.clamp(v,0,1200);
        case 6 -> lowAngle = kind() == MoverKind.ARM ? Mth.clamp(v,0,90) : 0;
        case 7 -> highAngle = kind() == MoverKind.ARM ? Mth.clamp(v,0,90) : 0;
        case 8 -> sounds = v != 0;
        case 9 -> dual = v != 0; default -> throw new IllegalArgumentException(); }
        // Only height and angle change the geometry, so only they clear the caches.
        if (k == 3 || k == 6 || k == 7) invalidate();
    }

    private void begin(double target, double at) {
        from = at; to = target; start = level == null ? 0 : level.getGameTime();
        // The length is the larger of the path in blocks and the angle span in radians, scaled by
        // the share of the path still to cover.
        double length = Math.max(pathLength(), Math.abs(highAngle - lowAngle) * Math.PI / 180)
                * Math.abs(target - at);
        // Ticks are length * 1.5 * 20 / (speed / 100), with at least 4; for example, a full
        // 4-block trip at speed 150 takes 80 ticks. A length near zero gives 0, meaning no move.
        duration = length < 1e-7 ? 0 : Math.max(4, (int)Math.ceil(length * 1.5 * 20 / (speed * .01)));
        arrived = -1; sync();
    }

    public void wake() { if (level != null && !level.isClientSide() && !loaded) {
        loaded = true;
        // Resumes a saved move from the stored progress, with timing restarted from the current
        // tick.
        if (duration > 0) { current=poseAt(saved); cached=saved; begin(to,saved); }
    } }

    public static void tick(Level w, BlockPos p, BlockState s, MoverBlockEntity be) {
        be.wake(); MovingPlatforms.track(be); be.rememberContact();
        // The client only advances the pose by time, carrying riders between the old and new
        // poses, and reuses the current pose when progress has not changed.
        if (w.isClientSide()) { be.before=be.pose(); if(Double.isFinite(be.cached)) be.previousProgress=be.cached;
            double next=be.progress(0); var candidate=be.cached==next?be.current:be.poseAt(next);
            MovingPlatforms.carry(be,be.before,candidate); be.current=candidate; be.cached=next; clientTicker.accept(be); return; }
        if (be.kind() == MoverKind.LIFT) {
            RailNetwork.keep(be, null);
            // A lift with no rail tries to attach one every 10 ticks; without a valid rail it
            // freezes at its present progress, marked blocked.
            if (be.railA == null && w.getGameTime() % 10 == 0) be.connectRail();
            if (be.railStatus() != 1) {
                if (be.duration > 0) { be.from=be.to=Double.isFinite(be.cached)?be.cached:be.progress(0); be.duration=0; be.start=w.getGameTime(); be.blocked=true; be.sync(); }
                return;
            }
        }
        var old = be.pose(); be.previousProgress = be.cached; double next = be.progress(0);
        var signals = RedstoneSides.sample(w, be.controlCells());
        // A rising enable edge toggles the latch used by mode 2.
        if (signals.enable() && !be.lastPower) be.latched = !be.latched;
        be.lastPower = signals.enable();
        // Mode 0 follows the signal, mode 1 inverts it, mode 2 uses the latch, mode 3 keeps the
        // current end for now, and mode 4 always aims high.
        boolean target = be.enabled && switch (be.control) { case 0 -> signals.enable(); case 1 -> !signals.enable(); case 2 -> be.latched; case 3 -> be.high; default -> true; };
        if (be.enabled && be.dual && be.control != 3 && signals.mode()) target = !target;
        // Queued geometry changes hold the mover at its low end until they are applied.
        if (!be.pending.isEmpty()) target = false;
        if (be.control == 3 && be.enabled && be.pending.isEmpty()) {
            // In mode 3 the mover reverses once pause ticks have passed since arrival (at least 40
            // for elevators), starts upward if it has never moved, reverses at once on a rising
            // mode edge, and stays low when there is nothing to move.
            if (be.arrived >= 0 && w.getGameTime() - be.arrived
                    >= Math.max(be.kind() == MoverKind.ELEVATOR ? 40 : 0, be.pause)) {
                target = !be.high;
            } else if (be.duration == 0 && be.arrived < 0) target = true;
            if (be.dual && signals.mode() && !be.lastMode) { target = !be.high; be.arrived = -1; }
            if (be.pathLength() == 0 && be.highAngle == be.lowAngle) target = false;
        }
        be.lastMode = signals.mode();
        if (be.kind() == MoverKind.ELEVATOR) {
            // departing is true when the target end differs from the present progress; otherwise
            // prepareDoors(false) opens the doors.
            boolean departing = Math.abs((target ? 1 : 0) - next) > 1e-5;
            boolean ready = be.prepareDoors(departing);
            // The cabin only leaves once its doors are fully shut.
            if (departing && (!be.doorClosed || !ready)) return;
        }
        // While blocked the move is not started here; the probe below starts it once the way is
        // clear.
        if (target != be.high) { be.high = target; be.arrived = -1; if (!be.blocked) be.begin(target ? 1 : 0, next); }
        if (be.blocked) {
            // Probe a short step toward the target and resume only if that space is clear.
            double here=be.progress(0), targetP=be.high?1:0;
            // A step of .08 blocks is turned into a share of the path; for a 4-block path that is
            // .02, and paths under .1 blocks count as .1.
            double clearance=.08/Math.max(.1,Math.max(be.pathLength(),Math.abs(be.highAngle-be.lowAngle)*Math.PI/180));
            double test=here+Math.copySign(Math.min(Math.abs(targetP-here),clearance),targetP-here);
            be.before=be.pose(); if(!MovingPlatforms.clear(be,be.pose(),be.poseAt(test))) return;
            be.blocked=false; be.begin(targetP,here); old=be.pose();
        }
        be.before = old; next = be.progress(0); var candidate = be.cached==next?be.current:be.poseAt(next);
        if (!MovingPlatforms.clear(be,old,candidate)) {
            // On an obstruction the mover freezes at the last committed progress and stays blocked
            // until the probe finds room.
            double at=be.cached; be.from=be.to=at; be.duration=0; be.start=w.getGameTime(); be.blocked=true; be.sync(); be.before=old; return;
        }
        MovingPlatforms.carry(be,old,candidate); be.current=candidate; be.cached=next; MovingPlatforms.track(be);
        if (w.getGameTime() >= be.start + be.duration) {
            // At the target end a lift first tries the next rail segment; arrival is recorded only
            // once, and queued changes apply only at progress 0.
            if (be.enabled && Math.abs(next - (be.high ? 1 : 0)) < 1e-6 && be.advanceRail()) return;
            if (be.arrived < 0) { be.arrived = w.getGameTime(); be.duration = 0; be.from = be.to; be.sync(); }
            if (!be.pending.isEmpty() && be.progress(0) < 1e-6) { be.pending.forEach(be::apply); be.pending.clear(); be.sync(); }
        }
        // While moving, the block is marked changed every 20 ticks so that saved progress stays
        // recent.
        if (be.moving() && w.getGameTime() % 20 == 0) be.setChanged();
    }
    /**
     * Flag 2 sends the update to clients without a neighbour update.
     */
    private void sync() { setChanged(); if (level != null) level.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),2); }
    @Override protected void writeLaserNbt(CompoundTag n, InventoryNbt inv) {
        n.putBoolean("DoorClosed",doorClosed); n.putLong("DoorAt",doorAt); n.putFloat("DoorFrom",doorFrom);
        n.putInt("Surface",surface);
        if (railA != null) {
            n.putLong("RailA", railA.asLong()); n.putLong("RailB", railB.asLong());
            n.putDouble("RailSX", railStart.x); n.putDouble("RailSY", railStart.y); n.putDouble("RailSZ", railStart.z);
            n.putDouble("RailEX", railEnd.x); n.putDouble("RailEY", railEnd.y); n.putDouble("RailEZ", railEnd.z);
        }
        n.putBoolean("Enabled",enabled); n.putBoolean("Sounds",sounds); n.putBoolean("Dual",dual);
        n.putBoolean("Power",lastPower); n.putBoolean("ModePower",lastMode); n.putBoolean("Latched",latched); n.putBoolean("High",high); n.putBoolean("Blocked",blocked);
        n.putInt("Control",control); n.putInt("Height",height); n.putInt("Speed",speed); n.putInt("Pause",pause);
        n.putInt("LowAngle",lowAngle); n.putInt("HighAngle",highAngle);
        n.putLong("Start",start); n.putLong("Arrived",arrived); n.putInt("Duration",duration);
        // Saved holds live progress, so a reload resumes from the exact point reached.
        n.putDouble("From",from); n.putDouble("To",to); n.putDouble("Saved",progress(0));
        var queued = new CompoundTag();
        // Queued changes are stored under their keys written as strings.
        pending.forEach((key, value) -> queued.putInt(Integer.toString(key), value));
        n.put("Pending", queued);
    }
    /**
     * Non-finite values become 0 and the rest are clamped to the range 0 to 1.
     */
    private static double finite(double v) { return Double.isFinite(v) ? Mth.clamp(v,0,1) : 0; }
    /**
     * An empty tag leaves the state as it is; every other value is clamped to the same ranges that
     * apply uses.
     */
    @Override protected void readLaserNbt(CompoundTag n, InventoryNbt inv) { if (n.isEmpty()) return; structureCache=null;
        doorClosed = n.getBooleanOr("DoorClosed",false); doorAt=n.getLongOr("DoorAt",0); doorFrom=(float)finite(n.getFloatOr("DoorFrom",0));
        var previous = level != null && level.isClientSide() ? current : null; double previousP = Double.isFinite(cached) ? cached : previousProgress;
        enabled = n.getBooleanOr("Enabled",false); sounds = n.getBooleanOr("Sounds",false); dual = n.getBooleanOr("Dual",false);
        lastPower = n.getBooleanOr("Power",false); lastMode = n.getBooleanOr("ModePower",false); latched = n.getBooleanOr("Latched",false);
        high = n.getBooleanOr("High",false); blocked = n.getBooleanOr("Blocked",false);
        control = Mth.clamp(n.getIntOr("Control",0),0,4); height = Mth.clamp(n.getIntOr("Height",0),kind()==MoverKind.ELEVATOR?600:0,kind().maxTravel*100);
        speed = Mth.clamp(n.getIntOr("Speed",0),10,800); pause = Mth.clamp(n.getIntOr("Pause",0),0,1200);
        lowAngle = Mth.clamp(n.getIntOr("LowAngle",0),0,90); highAngle = Mth.clamp(n.getIntOr("HighAngle",0),0,90);
        start=n.getLongOr("Start",0); arrived=n.getLongOr("Arrived",0); duration=Mth.clamp(n.getIntOr("Duration",0),0,40_000);
        from=finite(n.getDoubleOr("From",0)); to=finite(n.getDoubleOr("To",0)); saved=finite(n.getDoubleOr("Saved",0));
        pending.clear(); var queued = n.getCompoundOrEmpty("Pending");
        // Only the keys that can be queued (3, 6 and 7) are read back.
        for (int k : new int[] { 3, 6, 7 }) if (queued.contains(Integer.toString(k)))
            pending.put(k, Mth.clamp(queued.getIntOr(Integer.toString(k),0), 0, k == 3 ? kind().maxTravel * 100 : 90));
        surface = Mth.clamp(n.getIntOr("Surface",0),0,2);
        var oldA=railA; var oldB=railB;
        railA = n.contains("RailA") ? BlockPos.of(n.getLongOr("RailA",0)) : null;
        railB = n.contains("RailB") ? BlockPos.of(n.getLongOr("RailB",0)) : null;
        railStart = new Vec3(n.getDoubleOr("RailSX",0), n.getDoubleOr("RailSY",0), n.getDoubleOr("RailSZ",0));
        railEnd = new Vec3(n.getDoubleOr("RailEX",0), n.getDoubleOr("RailEY",0), n.getDoubleOr("RailEZ",0));
        // Rails are dropped when an offset is not finite or very large, or when the segment is
        // longer than 130 blocks.
        if (railB == null || !Double.isFinite(railStart.lengthSqr() + railEnd.lengthSqr())
                || railStart.lengthSqr() > 4e15 || railEnd.lengthSqr() > 4e15
                || railStart.distanceTo(railEnd) > 130) { railA = null; railB = null; railStart = railEnd = Vec3.ZERO; }
        // A lift with no rail returns to rest at its low end.
        if (kind() == MoverKind.LIFT && railA == null) { saved=0; to=0; from=0; duration=0; blocked=false; high=false; previous=null; }
        if (!Objects.equals(oldA,railA) || !Objects.equals(oldB,railB)) {
            // On the client the old pose is kept for smooth motion unless the rail changed and the
            // new pose lies more than 8 blocks away.
            if (oldA==null || railA==null || previous==null || previous.center().distanceToSqr(poseAt(saved).center())>64) previous=null;
            previousP=saved;
        }
        // Leaving cached as NaN while a kept pose is used makes the next client tick recompute the
        // pose from real progress.
        current = previous == null ? poseAt(saved) : previous; cached = previous == null ? saved : Double.NaN;
        previousProgress = previous == null ? saved : previousP; before = current; }
    @Override public void setRemoved() { MovingPlatforms.remove(this); super.setRemoved(); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * Passes the mover kind's ordinal to the screen in the x coordinate.
     */
    @Override public BlockPos screenPosition() { return new BlockPos(kind().ordinal(), 0, 0); }
    @Override public void writeScreenOpeningData(ServerPlayer p, FriendlyByteBuf b) { b.writeBlockPos(screenPosition()); }
    @Override public Component getDisplayName() { return Component.translatable("block.justify_portal_gun."+kind().id); }
    /**
     * Returns null when the player is not permitted, so no menu opens.
     */
    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) { return PortalAuthoringScreenHandler.permitted(p) ? new MoverScreenHandler(id, inv, this) : null; }
    public AABB getRenderBoundingBox() {
        // Lifts use their moving bounds; other kinds cover the footprint plus one block and 3
        // blocks (6 for elevators) plus the travel height, inflated by 1.1.
        return kind()==MoverKind.LIFT
                ? indexBounds()
                : DeviceMount.box(worldPosition,new AABB(0,0,0,kind().width+1,
                        (kind()==MoverKind.ELEVATOR?6:3)+height/100,kind().width+1),mount()).inflate(1.1);
    }
}
