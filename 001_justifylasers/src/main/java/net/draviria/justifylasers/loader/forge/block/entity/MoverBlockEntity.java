/*
 * Moves a panel between a low end (progress 0) and a high end (progress 1), as a rail-following
 * lift, a rising piston or elevator, or a tilting arm, chosen by the block's kind. Each server
 * tick samples redstone on the control cells, picks the end to drive toward, and eases progress
 * over a timed smoothstep run. Before committing each new pose it asks MovingPlatforms whether the
 * swept space is clear: if so, riders are carried along; if not, the mover freezes as blocked. The
 * pose is cached in current/cached and rebuilt after geometry changes, while height and angle
 * edits made away from the low end wait in pending until it returns to 0. State is written to NBT
 * and synced to clients, which replay the same progress curve for rendering.
 */
package net.draviria.justifylasers.loader.forge.block.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.block.MoverBlock;
import net.draviria.justifylasers.loader.forge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.forge.mover.MoverKind;
import net.draviria.justifylasers.loader.forge.mover.MovingPlatforms;
import net.draviria.justifylasers.loader.forge.mover.PanelPose;
import net.draviria.justifylasers.loader.forge.mover.RailNetwork;
import net.draviria.justifylasers.loader.forge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.forge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.forge.redstone.RedstoneSides;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.MoverScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.PortalAuthoringScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MoverBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    /**
     * Called with this entity at the end of every client-side tick; the default does nothing until
     * another consumer is assigned.
     */
    public static Consumer<MoverBlockEntity> clientTicker = mover -> {
    };

    /**
     * lastPower and lastMode hold the previous tick's enable and mode signals for edge detection,
     * latched flips on each rising enable edge, high is the end currently targeted, blocked marks
     * a run halted for lack of space, and loaded makes wake run once.
     */
    private boolean enabled = true, sounds = true, dual, lastPower, lastMode, latched, high, blocked, loaded;
    /**
     * height is in hundredths of a block (400 is 4 blocks), pause is in ticks, the angles are
     * degrees clamped to 0..90, and speed sets run duration in begin.
     */
    private int control, height, speed = 150, pause = 40, lowAngle, highAngle, surface;
    /**
     * The two rail nodes of the lift's current segment, always set or cleared together; railStart
     * and railEnd are their points relative to the origin used in connectRail.
     */
    private BlockPos railA, railB;
    private Vec3 railStart = Vec3.ZERO, railEnd = Vec3.ZERO;
    /**
     * start is the tick the current run began; arrived is the tick the last run finished, or -1
     * while travelling or after a control change.
     */
    private long start, arrived = -1L;
    /**
     * Run length in ticks; 0 means the mover rests at to.
     */
    private int duration;
    private boolean doorClosed;
    /**
     * doorAt is the tick the door last changed direction and doorFrom its openness at that moment,
     * so door() can continue smoothly from there.
     */
    private long doorAt;
    private float doorFrom;
    private List<AABB> structureCache;
    /**
     * from and to are the progress endpoints of the current run; saved is the progress read from
     * NBT, which wake resumes from.
     */
    private double from, to, saved;
    private PanelPose before, current;
    /**
     * Poses from the last 6 ticks, at most 8 and one per tick, so support and shaft checks still
     * count places the panel has just left.
     */
    private final ArrayDeque<ContactPose> contactHistory = new ArrayDeque<>();
    /**
     * The shaft box is rebuilt only when pose() returns a different object than the one it was
     * computed for.
     */
    private PanelPose shaftPose;
    private AABB shaft;
    /**
     * cached is the progress that current was built for, or NaN when current was kept from before
     * a client NBT update; previousProgress is the prior tick's progress used for render
     * interpolation.
     */
    private double cached = Double.NaN, previousProgress;
    /**
     * Queued geometry settings keyed by property id; the TreeMap makes tick apply them in
     * ascending id order.
     */
    private final Map<Integer, Integer> pending = new TreeMap<>();

    public boolean usesRail(BlockPos pos) {
        // Only lifts use rails, and only the two nodes of the current segment count.
        return kind() == MoverKind.LIFT && (pos.equals(railA) || pos.equals(railB));
    }

    public boolean withinReach(Player player) {
        // 64.0 is a squared distance, so the reach is 8 blocks from the block centre or from
        // either rail node.
        return player.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 64.0
                || railA != null && player.distanceToSqr(Vec3.atCenterOf(railA)) <= 64.0
                || railB != null && player.distanceToSqr(Vec3.atCenterOf(railB)) <= 64.0;
    }

    private List<BlockPos> controlCells() {
        // Redstone on either rail node of a lift's segment drives it as well as the block's own
        // cells.
        var cells = new ArrayList<>(MoverBlock.cells(worldPosition, getBlockState()));
        if (railA != null) {
            cells.add(railA);
            cells.add(railB);
        }
        return cells;
    }

    public Vec3 railOffset(double t) {
        // Offset at t along the rail segment, so t = 0.5 gives the midpoint between the rail
        // points; zero when not a connected lift.
        return kind() == MoverKind.LIFT && railA != null ? railStart.lerp(railEnd, t) : Vec3.ZERO;
    }

    public double pathLength() {
        // For a lift this is the rail segment's length; for other kinds it is height in blocks,
        // e.g. 800 gives 8.0.
        return kind() == MoverKind.LIFT ? railA == null ? 0.0 : railStart.distanceTo(railEnd) : height * 0.01;
    }

    public int railStatus() {
        // 0 means no rail, 1 a valid rail network, 2 a rail that is set but invalid or has no
        // level to check against.
        return railA == null ? 0 : level != null && RailNetwork.valid(level, railA, railB) ? 1 : 2;
    }

    public BlockPos railA() {
        return railA;
    }

    public BlockPos railB() {
        return railB;
    }

    public boolean route() {
        return railA != null && level != null && RailNetwork.routed(level, railA, railB);
    }

    /**
     * Called once a lift reaches the end of its segment; it shifts the segment one node further in
     * the travel direction and starts a new run, so the lift keeps going. When going up, railB
     * becomes the new railA and progress restarts at 0 heading to 1; when going down, railA
     * becomes the new railB and progress restarts at 1 heading to 0. Returns true whenever tick
     * should skip recording an arrival.
     */
    private boolean advanceRail() {
        if (kind() != MoverKind.LIFT || !route()) return false;
        var node = RailNetwork.emitter(level, high ? railB : railA);
        var next = high ? node.next() : node.previous();
        if (next == null) return false;
        RailNetwork.keep(this, next);
        // When the next pair is not routed, the segment stays unchanged and arrived is cleared so
        // the lift does not count as arrived; tick retries on later ticks.
        if (!RailNetwork.routed(level, high ? railB : next, high ? next : railA)) {
            arrived = -1L;
            return true;
        }
        if (high) {
            railA = railB;
            railB = next;
        } else {
            railB = railA;
            railA = next;
        }
        // The rail origin is one block across and a quarter block up from the block's corner;
        // connectRail uses the same origin, so stored offsets stay consistent.
        var origin = new Vec3(worldPosition.getX() + 1, worldPosition.getY() + 0.25, worldPosition.getZ() + 1);
        railStart = RailNetwork.point(railA).subtract(origin);
        railEnd = RailNetwork.point(railB).subtract(origin);
        // The panel is already at the old end node, which is 0 on the new segment when going up
        // and 1 when going down, so the pose does not jump.
        var at = high ? 0.0 : 1.0;
        cached = previousProgress = at;
        current = poseAt(at);
        before = current;
        begin(high ? 1.0 : 0.0, at);
        MovingPlatforms.track(this);
        return true;
    }

    public boolean connectRail() {
        // Only a server-side lift resting at the low end can attach, because the new offsets are
        // measured from progress 0.
        if (level == null || level.isClientSide || kind() != MoverKind.LIFT || progress(0.0F) > 1.0E-6) return false;
        var track = RailNetwork.find(this);
        if (track == null) return false;
        var origin = new Vec3(worldPosition.getX() + 1, worldPosition.getY() + 0.25, worldPosition.getZ() + 1);
        var offset = track.start().subtract(origin);
        var old = pose();
        // The candidate is the current pose moved by the difference between the new start offset
        // and the current offset at 0; it has to be clear before the rail is adopted, and riders
        // are carried to it.
        var candidate = new PanelPose(old.center().add(offset.subtract(railOffset(0.0))), old.half(), old.rotation());
        if (!MovingPlatforms.clear(this, old, candidate)) return false;
        MovingPlatforms.carry(this, old, candidate);
        railA = track.a();
        railB = track.b();
        railStart = offset;
        railEnd = track.end().subtract(origin);
        // Older contact poses belong to the previous location, so they are dropped together with
        // the cached pose.
        invalidate();
        contactHistory.clear();
        sync();
        MovingPlatforms.track(this);
        return true;
    }

    /**
     * Returns openness from 0 (open) to 1 (closed). Closing takes 38 ticks and opening 33,
     * starting from doorFrom; e.g. closing from 0, 19 ticks after doorAt, gives 0.5. Without a
     * level it reports the end state.
     */
    public float door(float delta) {
        if (level == null) return doorClosed ? 1.0F : 0.0F;
        var t = Mth.clamp((level.getGameTime() - doorAt + delta) / (doorClosed ? 38.0F : 33.0F), 0.0F, 1.0F);
        return Mth.lerp(t, doorFrom, doorClosed ? 1.0F : 0.0F);
    }

    /**
     * Non-elevators always report ready. The doors will not start closing while a living
     * non-spectator entity stands in the doorway. Returns true when opening is requested or when
     * the doors are fully closed.
     */
    private boolean prepareDoors(boolean close) {
        if (kind() != MoverKind.ELEVATOR) return true;
        if (close && door(0.0F) < 0.999 && !level
                .getEntities(null, doorway(), entity -> entity.isAlive() && !entity.isSpectator()).isEmpty())
            close = false;
        if (close != doorClosed) {
            // Restarting from the current openness lets a reversal partway through continue
            // without a jump.
            doorFrom = door(0.0F);
            doorAt = level.getGameTime();
            doorClosed = close;
            sync();
            var sound = ModPortals.ELEVATOR_SOUNDS[close ? 1 : 0];
            if (sound != null && sounds)
                level.playSound(null, center().x, center().y, center().z, sound, SoundSource.BLOCKS, 0.7F, 1.0F);
        }
        return !close || door(0.0F) > 0.999;
    }

    private AABB elevatorBox(PanelPose pose, double x, double y, double z, double xx, double yy, double zz) {
        // y is shifted so that, once pose.point applies the panel centre (which sits at restHeight
        // plus travel minus half the thickness), each box's y is measured from the block base plus
        // the current travel.
        var a = pose.point(new Vec3(x, y - kind().restHeight + kind().thickness * 0.5,
                z));
        var b = pose.point(new Vec3(xx, yy - kind().restHeight + kind().thickness * 0.5,
                zz));
        return new AABB(a, b);
    }

    public AABB doorway() {
        // The space just in front of the cab, checked for occupants before the doors close.
        return elevatorBox(pose(), -0.92, 0.65, 0.91, 0.92, 3.55, 1.24);
    }

    /**
     * Three walls and a roof, plus two door leaves while the door is not open. gap is the
     * half-width of the opening: door 0.5 gives gap 0.495, so the leaves span -0.99..-0.495 and
     * 0.495..0.99; door 1 gives gap 0, which closes the opening; below about door 0.01 the leaves
     * are omitted.
     */
    public List<AABB> enclosure(PanelPose pose) {
        if (kind() != MoverKind.ELEVATOR) return List.of();
        var boxes = new ArrayList<AABB>();
        boxes.add(elevatorBox(pose, -1.1, 0.64, -1.1, -0.98, 3.64, 1.1));
        boxes.add(elevatorBox(pose, 0.98, 0.64, -1.1, 1.1, 3.64, 1.1));
        boxes.add(elevatorBox(pose, -0.98, 0.64, -1.1, 0.98, 3.64, -0.98));
        boxes.add(elevatorBox(pose, -1.1, 3.64, -1.1, 1.1, 3.81, 1.1));
        var gap = 0.99 * (1.0F - door(0.0F));
        if (gap < 0.98) {
            boxes.add(elevatorBox(pose, -0.99, 0.65, 1.01, -gap, 3.64, 1.11));
            boxes.add(elevatorBox(pose, gap, 0.65, 1.01, 0.99, 3.64, 1.11));
        }
        return boxes;
    }

    /**
     * A ring of 16 wall segments of radius 1.94 around the shaft, each widened by 0.07, plus floor
     * pads at both landings, all built at progress 0 so they stay fixed while the cab moves. The
     * list depends on height and is rebuilt after invalidate clears it.
     */
    public List<AABB> structure() {
        if (kind() != MoverKind.ELEVATOR) return List.of();
        if (structureCache != null) return structureCache;
        var boxes = new ArrayList<AABB>();
        var h = height * 0.01;
        for (var i = 0; i < 16; i++) {
            double a = i * Math.PI / 8, b = (i + 1) * Math.PI / 8, x = 1.94 * Math.cos(a), z = 1.94 * Math.sin(a), xx = 1.94 * Math.cos(b), zz = 1.94 * Math.sin(b);
            var left = Math.min(x, xx) - 0.07;
            var right = Math.max(x, xx) + 0.07;
            var back = Math.min(z, zz) - 0.07;
            var front = Math.max(z, zz) + 0.07;
            // segments facing the entrance leave openings at both landings
            boolean entry = ((a + b) * 0.5) > 0.9738937226128359 && ((a + b) * 0.5) < 2.167698930976957;
            // Entry segments leave gaps from 0.38 to 3.9 above each landing, at heights 0 and h.
            if (entry) {
                boxes.add(elevatorBox(poseAt(0.0), left, 0.0, back, right, 0.38, front));
                boxes.add(elevatorBox(poseAt(0.0), left, 3.9, back, right, h + 0.38, front));
                boxes.add(elevatorBox(poseAt(0.0), left, h + 3.9, back, right, h + 4.92, front));
            } else {
                boxes.add(elevatorBox(poseAt(0.0), left, 0.0, back, right, h + 4.92, front));
            }
        }
        for (var landing : new double[]{0.0, h}) {
            boxes.add(elevatorBox(poseAt(0.0), -1.12, landing, 1.5, 1.12, landing + 0.298, 2.39));
            boxes.add(elevatorBox(poseAt(0.0), -1.12, landing, 0.99, 1.12, landing + 0.446, 1.78));
        }
        structureCache = List.copyOf(boxes);
        return structureCache;
    }

    public boolean recentSupport(AABB box) {
        // A box counts as supported if the current or previous pose, or any pose from the last 6
        // ticks, supports it within 0.24.
        var now = level == null ? 0L : level.getGameTime();
        for (var sample : contactHistory)
            if (now - sample.tick <= 6L && sample.pose.supports(box, 0.24)) return true;
        return pose().supports(box, 0.24) || before().supports(box, 0.24);
    }

    private void rememberContact() {
        var now = level.getGameTime();
        // At most one sample per tick; the queue is trimmed to 8 entries and to a 6-tick window.
        if (contactHistory.isEmpty() || contactHistory.peekLast().tick != now)
            contactHistory.addLast(new ContactPose(now, pose()));
        while (!contactHistory.isEmpty() && (contactHistory.size() > 8 || now - contactHistory.peekFirst().tick > 6L))
            contactHistory.removeFirst();
    }

    public MoverBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.MOVER_ENTITY, pos, state);
        // Default height by kind: elevators 8 blocks, arms 1 block, others 4 blocks.
        height = kind() == MoverKind.ELEVATOR ? 800 : kind() == MoverKind.ARM ? 100 : 400;
    }

    public MoverKind kind() {
        return ((MoverBlock) getBlockState().getBlock()).kind;
    }

    public int value(int property) {
        // Values for the screen by property id. A queued pending value is shown in place of the
        // live one. Id 10 reports 2 when blocked, 1 when moving, otherwise 0; 11 is progress in
        // thousandths; 15 is path length in hundredths of a block.
        return pending.containsKey(property) ? pending.get(property) : switch (property) {
            case 0 -> kind().ordinal();
            case 1 -> enabled ? 1 : 0;
            case 2 -> control;
            case 3 -> height;
            case 4 -> speed;
            case 5 -> pause;
            case 6 -> lowAngle;
            case 7 -> highAngle;
            case 8 -> sounds ? 1 : 0;
            case 9 -> dual ? 1 : 0;
            case 10 -> blocked ? 2 : moving() ? 1 : 0;
            case 11 -> (int) Math.round(progress(0.0F) * 1000.0);
            case 12 -> high ? 1 : 0;
            case 13 -> surface;
            case 14 -> railStatus();
            case 15 -> (int) Math.round(pathLength() * 100.0);
            default -> 0;
        };
    }

    public boolean moving() {
        // Blocked or zero-duration runs never count as moving, even before their end tick.
        return !blocked && duration > 0 && level != null && level.getGameTime() < start + duration;
    }

    public boolean audible() {
        return sounds && moving();
    }

    public Vec3 center() {
        return pose().center();
    }

    public float yaw() {
        // South, and the up and down values, fall through to 0.
        return switch ((Direction) getBlockState().getValue(MoverBlock.FACING)) {
            case NORTH -> (float) Math.PI;
            case EAST -> (float) Math.PI / 2;
            case WEST -> -(float) Math.PI / 2;
            default -> 0.0F;
        };
    }

    public double travel(double progress) {
        // Lifts move only along their rail offset, so travel adds no height for them.
        return kind() == MoverKind.LIFT ? 0.0 : height * 0.01 * progress;
    }

    public double angle(double progress) {
        // Linear in degrees, then converted to radians; e.g. low 10, high 50 and progress 0.5 give
        // 30 degrees.
        return kind() == MoverKind.ARM ? Math.toRadians(Mth.lerp(progress, lowAngle, highAngle)) : 0.0;
    }

    /**
     * Without a level or a running run, it reports the target. Example: duration 40 and 10 ticks
     * in gives p = 0.25, which eases to 0.15625 of the way from from to to.
     */
    public double progress(float delta) {
        if (level == null || duration == 0) return to;
        var p = Mth.clamp((double) (level.getGameTime() - start + delta) / duration, 0.0, 1.0);
        // smoothstep easing between the start and target progress
        return Mth.lerp(p * p * (3.0 - 2.0 * p), from, to);
    }

    public double renderProgress(float delta) {
        // Calling pose() first ensures cached and previousProgress are filled; when cached is NaN
        // the result stays at previousProgress.
        pose();
        return Mth.lerp(Mth.clamp(delta, 0.0F, 1.0F), previousProgress,
                Double.isFinite(cached) ? cached : previousProgress);
    }

    public Direction mount() {
        return DeviceMount.of(getBlockState());
    }

    /**
     * Builds the panel pose for any progress: position in mount-local space, rotated by facing yaw
     * and the arm angle, mapped through the mount direction and shifted by the rail offset. Half
     * extents are 1.1 for elevators and half the width for others.
     */
    public PanelPose poseAt(double progress) {
        var mover = kind();
        var angle = angle(progress);
        var top = mover.restHeight + travel(progress);
        var yaw = new Quaternionf().rotationY(yaw());
        Vec3 local;
        if (mover == MoverKind.ARM) {
            // The arm pivots about its edge at local z = -0.5: the centre offset (0, -thickness/2,
            // 0.5) is rotated about X and then moved back by 0.5, so at angle 0 it matches the
            // non-arm centre.
            var relative = new Quaternionf().rotationX((float) -angle).transform(new Vector3f(0.0F,
                    (float) (-mover.thickness * 0.5), 0.5F));
            local = new Vec3(relative.x, relative.y, relative.z).add(0.0, top, -0.5);
        } else {
            local = new Vec3(0.0, top - mover.thickness * 0.5, 0.0);
        }
        var r = yaw.transform(new Vector3f((float) local.x, (float) local.y, (float) local.z));
        var half = mover == MoverKind.ELEVATOR ? 1.1 : mover.width * 0.5;
        return new PanelPose(
                DeviceMount.point(worldPosition,
                        new Vec3(mover.width * 0.5 + r.x, r.y, mover.width * 0.5 + r.z), mount())
                        .add(railOffset(progress)),
                new Vec3(half, mover.thickness * 0.5, half),
                DeviceMount.rotation(mount()).rotateY(yaw()).rotateX((float) -angle));
    }

    public PanelPose pose() {
        // The pose is rebuilt lazily after invalidate or after loading without a kept client pose.
        if (current == null) {
            previousProgress = cached = progress(0.0F);
            current = poseAt(cached);
        }
        return current;
    }

    public PanelPose before() {
        // Falls back to the current pose until a previous one has been recorded.
        return before == null ? pose() : before;
    }

    /**
     * Pistons only. The column runs from 0.145 up to the panel's underside in mount-local space;
     * the 0.146 floor keeps the box from inverting when the panel is at its lowest.
     */
    public AABB shaft() {
        if (kind() != MoverKind.PISTON) return null;
        var pose = pose();
        if (shaftPose != pose) {
            shaftPose = pose;
            var top = DeviceMount.local(worldPosition, pose.center(), mount()).y - kind().thickness * 0.5;
            shaft = DeviceMount.box(worldPosition,
                    new AABB(0.76, 0.145, 0.76, 1.24, Math.max(0.146, top), 1.24),
                    mount());
        }
        return shaft;
    }

    /**
     * For upward mounts, the column is cut off at the lowest panel bottom among the previous pose
     * and the last 6 ticks of contact poses, so it does not overlap where the panel just was; null
     * when nothing remains.
     */
    public AABB validationShaft() {
        var column = shaft();
        if (column == null || mount() != Direction.UP) return column;
        var top = Math.min(column.maxY, before().bounds().minY);
        var now = level == null ? 0L : level.getGameTime();
        for (var sample : contactHistory)
            if (now - sample.tick <= 6L) top = Math.min(top, sample.pose.bounds().minY);
        return top <= column.minY ? null : new AABB(column.minX, column.minY, column.minZ, column.maxX, top,
                column.maxZ);
    }

    public AABB collisionBounds() {
        // Elevators use a fixed box covering the whole shaft; height / 100 is integer division, so
        // 850 counts as 8.
        if (kind() == MoverKind.ELEVATOR) return new AABB(worldPosition)
                .minmax(new AABB(worldPosition.offset(5, 5 + height / 100, 5)));
        // Other kinds use the union of the current and previous poses and the piston column, which
        // covers the sweep of one tick.
        var b = pose().bounds().minmax(before().bounds());
        var column = shaft();
        return column == null ? b : b.minmax(column);
    }

    public AABB indexBounds() {
        return kind() == MoverKind.ELEVATOR ? collisionBounds() : collisionBounds().inflate(1.0);
    }

    /**
     * Forces pose and the elevator structure to be rebuilt from the current settings on next use.
     */
    private void invalidate() {
        current = null;
        cached = Double.NaN;
        structureCache = null;
    }

    /**
     * Id 16 triggers rail connection and id 13 sets the arm-only surface; only ids 1..9 go
     * further. Lifts ignore height. A speed change during a run restarts it from the present
     * progress so the new duration applies at once.
     */
    public void setting(int property, int value) {
        if (property == 16) {
            connectRail();
            return;
        }
        if (property == 13) {
            if (kind() == MoverKind.ARM) {
                surface = Mth.clamp(value, 0, 2);
                sync();
            }
            return;
        }
        if (property < 1 || property > 9)
            throw new IllegalArgumentException("Unknown mover setting");
        if (property == 3 && kind() == MoverKind.LIFT) return;
        var previous = progress(0.0F);
        // geometry changes are deferred until the mover is back at its low position
        if (property == 3 || property == 6 || property == 7)
            if (previous > 1.0E-6) {
                requested(property, value);
                return;
            }
        apply(property, value);
        if (property == 4 && duration > 0) begin(high ? 1.0 : 0.0, previous);
        else sync();
    }

    private void requested(int property, int value) {
        // first is checked before the put, so only the first queued edit starts the return run.
        var first = pending.isEmpty();
        // Clamped to the same upper bounds that apply uses, so queued values never exceed what
        // apply would accept.
        pending.put(property, Mth.clamp(value, 0, property == 3 ? kind().maxTravel * 100 : 90));
        // An elevator leaves that to tick, which waits for its doors to close.
        if (kind() != MoverKind.ELEVATOR) {
            // Other kinds are sent back to 0 at once; tick applies the queue when progress reaches
            // 0.
            high = false;
            if (first) begin(0.0, progress(0.0F));
        }
        sync();
    }

    private void apply(int property, int value) {
        switch (property) {
            case 1 -> enabled = value != 0;
            case 2 -> {
                // Changing the control mode clears the arrival so auto cycling starts fresh.
                control = Mth.clamp(value, 0, 4);
                arrived = -1L;
            }
            // Elevators keep at least 6 blocks of height.
            case 3 -> height = Mth.clamp(value, kind() == MoverKind.ELEVATOR ? 600 : 0, kind().maxTravel * 100);
            case 4 -> speed = Mth.clamp(value, 10, 800);
            case 5 -> pause = Mth.clamp(value, 0, 1200);
            case 6 -> lowAngle = kind() == MoverKind.ARM ? Mth.clamp(value, 0, 90) : 0;
            case 7 -> highAngle = kind() == MoverKind.ARM ? Mth.clamp(value, 0, 90) : 0;
            case 8 -> sounds = value != 0;
            case 9 -> dual = value != 0;
            default -> throw new IllegalArgumentException();
        }
        if (property == 3 || property == 6 || property == 7)
            invalidate();
    }

    /**
     * Starts a run from progress at to target. Its distance is the larger of the path length and
     * the arm's arc in radians, scaled by the fraction to cover. Example: a 4-block path from 0 to
     * 1 at speed 150 gives ceil(4 * 1.5 * 20 / 1.5) = 80 ticks. Any nonzero run takes at least 4
     * ticks, and a near-zero distance makes the mover stationary.
     */
    private void begin(double target, double at) {
        from = at;
        to = target;
        start = level == null ? 0L : level.getGameTime();
        var length = Math.max(pathLength(), Math.abs(highAngle - lowAngle) * Math.PI / 180.0) * Math.abs(target - at);
        duration = length < 1.0E-7 ? 0 : Math.max(4, (int) Math.ceil(length * 1.5 * 20.0 / (speed * 0.01)));
        arrived = -1L;
        sync();
    }

    /**
     * Runs once on the server after load: a run that was in progress resumes from the saved
     * progress with a fresh start tick instead of using the stored start tick.
     */
    public void wake() {
        if (level == null || level.isClientSide || loaded) return;
        loaded = true;
        if (duration > 0) {
            current = poseAt(saved);
            cached = saved;
            begin(to, saved);
        }
    }

    /**
     * Per-tick driver. Both sides first wake, register with MovingPlatforms and record a contact
     * sample. Clients only replay progress and carry riders. The server decides the target,
     * handles doors, checks space before every step, and finishes runs.
     */
    public static void tick(Level world, BlockPos pos, BlockState state, MoverBlockEntity entity) {
        entity.wake();
        MovingPlatforms.track(entity);
        entity.rememberContact();
        if (world.isClientSide) {
            // The client does not check collisions; it advances the pose from the shared progress
            // curve so rendering and riders follow the server's timing.
            entity.before = entity.pose();
            if (Double.isFinite(entity.cached)) {
                entity.previousProgress = entity.cached;
            }
            var next = entity.progress(0.0F);
            var candidate = entity.cached == next ? entity.current : entity.poseAt(next);
            MovingPlatforms.carry(entity, entity.before, candidate);
            entity.current = candidate;
            entity.cached = next;
            clientTicker.accept(entity);
            return;
        }
        if (entity.kind() == MoverKind.LIFT) {
            // A lift without a rail retries attachment every 10 ticks, and without a valid rail it
            // freezes in place as blocked and does nothing more.
            RailNetwork.keep(entity, null);
            if (entity.railA == null && world.getGameTime() % 10L == 0L)
                entity.connectRail();
            if (entity.railStatus() != 1) {
                if (entity.duration > 0) {
                    entity.from = entity.to = Double.isFinite(entity.cached) ? entity.cached : entity.progress(0.0F);
                    entity.duration = 0;
                    entity.start = world.getGameTime();
                    entity.blocked = true;
                    entity.sync();
                }
                return;
            }
        }
        var old = entity.pose();
        entity.previousProgress = entity.cached;
        var next = entity.progress(0.0F);
        var signals = RedstoneSides.sample(world, entity.controlCells());
        // The latch toggles on each rising edge of the enable signal, which control mode 2 uses.
        if (signals.enable() && !entity.lastPower) entity.latched = !entity.latched;
        entity.lastPower = signals.enable();
        // Control 0 follows the enable signal, 1 inverts it, 2 uses the latch, 3 is the auto cycle
        // below, and 4 always targets the high end; disabling always targets low.
        var target = entity.enabled && switch (entity.control) {
            case 0 -> signals.enable();
            case 1 -> !signals.enable();
            case 2 -> entity.latched;
            case 3 -> entity.high;
            default -> true;
        };
        // With dual set, the mode signal inverts the target in every control mode except auto.
        if (entity.enabled && entity.dual && entity.control != 3 && signals.mode()) target = !target;
        // Queued geometry edits always pull the mover to the low end first.
        if (!entity.pending.isEmpty()) target = false;
        // Auto cycle: after arriving and waiting the pause (at least 40 ticks for elevators) it
        // heads for the other end; with no run and no arrival it starts upward; a rising mode edge
        // flips at once; a mover with no path and no arc stays low.
        if (entity.control == 3 && entity.enabled && entity.pending.isEmpty()) {
            if (entity.arrived >= 0L && world
                    .getGameTime() - entity.arrived >= Math.max(entity.kind() == MoverKind.ELEVATOR ? 40 : 0,
                            entity.pause)) {
                target = !entity.high;
            } else if (entity.duration == 0 && entity.arrived < 0L) target = true;
            if (entity.dual && signals.mode() && !entity.lastMode) {
                target = !entity.high;
                entity.arrived = -1L;
            }
            if (entity.pathLength() == 0.0 && entity.highAngle == entity.lowAngle) target = false;
        }
        entity.lastMode = signals.mode();
        if (entity.kind() == MoverKind.ELEVATOR) {
            // An elevator leaves only once its doors have fully closed; while it is not departing,
            // prepareDoors(false) opens them.
            var departing = Math.abs((target ? 1 : 0) - next) > 1.0E-5;
            var ready = entity.prepareDoors(departing);
            if (departing && (!entity.doorClosed || !ready)) return;
        }
        if (target != entity.high) {
            entity.high = target;
            entity.arrived = -1L;
            // While blocked, the new target is recorded but the run is started by the recovery
            // step below.
            if (!entity.blocked) entity.begin(target ? 1.0 : 0.0, next);
        }
        if (entity.blocked) {
            var here = entity.progress(0.0F);
            var targetP = entity.high ? 1.0 : 0.0;
            // The probe step is 0.08 blocks converted to progress over the larger of path and arc
            // (at least 0.1); e.g. a 4-block path gives 0.02. The run resumes only if that short
            // step is clear.
            var clearance = 0.08 / Math.max(0.1,
                    Math.max(entity.pathLength(), Math.abs(entity.highAngle - entity.lowAngle) * Math.PI / 180.0));
            var test = here + Math.copySign(Math.min(Math.abs(targetP - here), clearance), targetP - here);
            entity.before = entity.pose();
            if (!MovingPlatforms.clear(entity, entity.pose(), entity.poseAt(test)))
                return;
            entity.blocked = false;
            entity.begin(targetP, here);
            old = entity.pose();
        }
        entity.before = old;
        next = entity.progress(0.0F);
        var candidate = entity.cached == next ? entity.current : entity.poseAt(next);
        // If the next pose would collide, the mover stops at its last committed progress and stays
        // blocked until a probe step clears.
        if (!MovingPlatforms.clear(entity, old, candidate)) {
            var at = entity.cached;
            entity.from = at;
            entity.to = at;
            entity.duration = 0;
            entity.start = world.getGameTime();
            entity.blocked = true;
            entity.sync();
            entity.before = old;
            return;
        }
        MovingPlatforms.carry(entity, old, candidate);
        entity.current = candidate;
        entity.cached = next;
        MovingPlatforms.track(entity);
        if (world.getGameTime() >= entity.start + entity.duration) {
            // A lift that reaches the end it was targeting moves on to the next rail segment
            // instead of arriving.
            if (entity.enabled && Math.abs(next - (entity.high ? 1 : 0)) < 1.0E-6 && entity.advanceRail()) return;
            // The arrival is recorded once, and the run is settled so progress stays at to.
            if (entity.arrived < 0L) {
                entity.arrived = world.getGameTime();
                entity.duration = 0;
                entity.from = entity.to;
                entity.sync();
            }
            // Queued edits apply only at the low end, then invalidate rebuilds the geometry.
            if (!entity.pending.isEmpty() && entity.progress(0.0F) < 1.0E-6) {
                entity.pending.forEach(entity::apply);
                entity.pending.clear();
                entity.sync();
            }
        }
        // Saves at most every 20 ticks while moving, so stored progress stays close to the live
        // value.
        if (entity.moving() && world.getGameTime() % 20L == 0L)
            entity.setChanged();
    }

    /**
     * Marks the entity for saving and sends its data to clients; most state changes call this.
     */
    private void sync() {
        setChanged();
        if (level != null)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    protected void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        nbt.putBoolean("DoorClosed", doorClosed);
        nbt.putLong("DoorAt", doorAt);
        nbt.putFloat("DoorFrom", doorFrom);
        nbt.putInt("Surface", surface);
        if (railA != null) {
            nbt.putLong("RailA", railA.asLong());
            nbt.putLong("RailB", railB.asLong());
            nbt.putDouble("RailSX", railStart.x);
            nbt.putDouble("RailSY", railStart.y);
            nbt.putDouble("RailSZ", railStart.z);
            nbt.putDouble("RailEX", railEnd.x);
            nbt.putDouble("RailEY", railEnd.y);
            nbt.putDouble("RailEZ", railEnd.z);
        }
        nbt.putBoolean("Enabled", enabled);
        nbt.putBoolean("Sounds", sounds);
        nbt.putBoolean("Dual", dual);
        nbt.putBoolean("Power", lastPower);
        nbt.putBoolean("ModePower", lastMode);
        nbt.putBoolean("Latched", latched);
        nbt.putBoolean("High", high);
        nbt.putBoolean("Blocked", blocked);
        nbt.putInt("Control", control);
        nbt.putInt("Height", height);
        nbt.putInt("Speed", speed);
        nbt.putInt("Pause", pause);
        nbt.putInt("LowAngle", lowAngle);
        nbt.putInt("HighAngle", highAngle);
        nbt.putLong("Start", start);
        nbt.putLong("Arrived", arrived);
        nbt.putInt("Duration", duration);
        nbt.putDouble("From", from);
        nbt.putDouble("To", to);
        // Stores the live progress, which readLaserNbt restores as saved for wake to resume from.
        nbt.putDouble("Saved", progress(0.0F));
        var queued = new CompoundTag();
        pending.forEach((property, value) -> queued.putInt(Integer.toString(property), value));
        nbt.put("Pending", queued);
    }

    /**
     * Keeps progress and door values in 0..1 and maps NaN or infinity to 0.
     */
    private static double finite(double value) {
        return Double.isFinite(value) ? Mth.clamp(value, 0.0, 1.0) : 0.0;
    }

    /**
     * Restores state with every number clamped to its valid range. On the client the existing pose
     * is kept when possible, so an update does not snap the panel; cached is then set to NaN so
     * the next tick rebuilds the pose from the new progress.
     */
    @Override
    protected void readLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        if (nbt.isEmpty()) return;
        structureCache = null;
        doorClosed = nbt.getBoolean("DoorClosed");
        doorAt = nbt.getLong("DoorAt");
        doorFrom = (float) finite(nbt.getFloat("DoorFrom"));
        var previous = level != null && level.isClientSide ? current : null;
        var previousP = Double.isFinite(cached) ? cached : previousProgress;
        enabled = nbt.getBoolean("Enabled");
        sounds = nbt.getBoolean("Sounds");
        dual = nbt.getBoolean("Dual");
        lastPower = nbt.getBoolean("Power");
        lastMode = nbt.getBoolean("ModePower");
        latched = nbt.getBoolean("Latched");
        high = nbt.getBoolean("High");
        blocked = nbt.getBoolean("Blocked");
        control = Mth.clamp(nbt.getInt("Control"), 0, 4);
        height = Mth.clamp(nbt.getInt("Height"), kind() == MoverKind.ELEVATOR ? 600 : 0, kind().maxTravel * 100);
        speed = Mth.clamp(nbt.getInt("Speed"), 10, 800);
        pause = Mth.clamp(nbt.getInt("Pause"), 0, 1200);
        lowAngle = Mth.clamp(nbt.getInt("LowAngle"), 0, 90);
        highAngle = Mth.clamp(nbt.getInt("HighAngle"), 0, 90);
        start = nbt.getLong("Start");
        arrived = nbt.getLong("Arrived");
        duration = Mth.clamp(nbt.getInt("Duration"), 0, 40000);
        from = finite(nbt.getDouble("From"));
        to = finite(nbt.getDouble("To"));
        saved = finite(nbt.getDouble("Saved"));
        pending.clear();
        var queued = nbt.getCompound("Pending");
        // Only the three geometry ids can be queued, so other keys are ignored.
        for (var property : new int[]{3, 6, 7})
            if (queued.contains(Integer.toString(property)))
                pending.put(property,
                        Mth.clamp(queued.getInt(Integer.toString(property)), 0, property == 3 ? kind().maxTravel * 100 : 90));
        surface = Mth.clamp(nbt.getInt("Surface"), 0, 2);
        var oldA = railA;
        var oldB = railB;
        railA = nbt.contains("RailA") ? BlockPos.of(nbt.getLong("RailA")) : null;
        railB = nbt.contains("RailB") ? BlockPos.of(nbt.getLong("RailB")) : null;
        railStart = new Vec3(nbt.getDouble("RailSX"), nbt.getDouble("RailSY"), nbt.getDouble("RailSZ"));
        railEnd = new Vec3(nbt.getDouble("RailEX"), nbt.getDouble("RailEY"), nbt.getDouble("RailEZ"));
        // Rail data is dropped when non-finite, extremely far from the block, or when the segment
        // is longer than 130 blocks.
        if (railB == null || !Double.isFinite(railStart.lengthSqr() + railEnd.lengthSqr())
                || railStart.lengthSqr() > 4.0E15 || railEnd.lengthSqr() > 4.0E15
                || railStart.distanceTo(railEnd) > 130.0) {
            railA = railB = null;
            railStart = railEnd = Vec3.ZERO;
        }
        // A lift without a rail is reset to rest at progress 0.
        if (kind() == MoverKind.LIFT && railA == null) {
            saved = to = from = 0.0;
            duration = 0;
            blocked = high = false;
            previous = null;
        }
        // After a rail change the kept client pose is used only when both rails exist and the new
        // pose lies within 8 blocks of it; otherwise the pose snaps to the saved progress.
        if (!Objects.equals(oldA, railA) || !Objects.equals(oldB, railB)) {
            if (oldA == null || railA == null || previous == null
                    || previous.center().distanceToSqr(poseAt(saved).center()) > 64.0)
                previous = null;
            previousP = saved;
        }
        current = previous == null ? poseAt(saved) : previous;
        cached = previous == null ? saved : Double.NaN;
        previousProgress = previous == null ? saved : previousP;
        before = current;
    }

    @Override
    public void setRemoved() {
        // Unregisters from MovingPlatforms before the base removal.
        MovingPlatforms.remove(this);
        super.setRemoved();
    }

    public ClientboundBlockEntityDataPacket toUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public BlockPos screenPosition() {
        // The x coordinate carries the kind's ordinal rather than a world position; this value is
        // what gets written into the screen opening data.
        return new BlockPos(kind().ordinal(), 0, 0);
    }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        buf.writeBlockPos(screenPosition());
    }

    @Override
    public Component getDisplayName() {
        return Component
                .translatable("block.justify_portal_gun." + kind().id);
    }

    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) {
        // Players that PortalAuthoringScreenHandler does not permit get no menu.
        return PortalAuthoringScreenHandler.permitted(player)
                ? new MoverScreenHandler(syncId, inventory, this)
                : null;
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Lifts reuse their inflated collision bounds, since rail offsets can move them far from
        // the block.
        return kind() == MoverKind.LIFT ? indexBounds()
                : DeviceMount.box(worldPosition,
                new AABB(0.0, 0.0, 0.0, kind().width + 1,
                        (kind() == MoverKind.ELEVATOR ? 6 : 3) + height / 100,
                        kind().width + 1), mount()).inflate(1.1);
    }

    @Override
    public Packet getUpdatePacket() {
        return toUpdatePacket();
    }

    /**
     * A pose remembered together with the game tick it was seen at.
     */
    private record ContactPose(long tick, PanelPose pose) {
    }
}
