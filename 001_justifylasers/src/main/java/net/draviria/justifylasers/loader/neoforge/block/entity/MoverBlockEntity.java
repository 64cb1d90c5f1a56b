/*
 * Drives a redstone-controlled moving platform whose shape depends on its kind: a piston with a
 * shaft below it, a hinged arm, a lift riding between rail nodes, or an elevator car with doors
 * inside a fixed surrounding structure. Motion is one eased progress value from 0 (low end) to 1
 * (high end), set by begin from a start tick and a duration and read back by progress; poseAt
 * turns a progress into a PanelPose, and pose caches it in current. The static tick runs on both
 * sides: the server picks the target end from redstone and settings, checks each step with
 * MovingPlatforms.clear and halts as blocked when obstructed, while the client replays the synced
 * motion and carries entities. Screen settings enter through setting and are read through value;
 * size and angle changes wait in pending until the mover is back at 0. State changes reach clients
 * through sync.
 */
package net.draviria.justifylasers.loader.neoforge.block.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.block.MoverBlock;
import net.draviria.justifylasers.loader.neoforge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.neoforge.mover.MoverKind;
import net.draviria.justifylasers.loader.neoforge.mover.MovingPlatforms;
import net.draviria.justifylasers.loader.neoforge.mover.PanelPose;
import net.draviria.justifylasers.loader.neoforge.mover.RailNetwork;
import net.draviria.justifylasers.loader.neoforge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.neoforge.redstone.RedstoneSides;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.screen.MoverScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.PortalAuthoringScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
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
    * Called at the end of every client-side tick; the default does nothing, so client code can
    * replace it to add per-tick effects.
    */
   public static Consumer<MoverBlockEntity> clientTicker = m -> {};
   private boolean enabled = true;
   private boolean sounds = true;
   private boolean dual;
   /**
    * Enable signal seen on the previous server tick; a false-to-true change toggles latched for
    * control mode 2.
    */
   private boolean lastPower;
   /**
    * Mode signal seen on the previous tick; in cycling mode a rising edge reverses direction at
    * once.
    */
   private boolean lastMode;
   private boolean latched;
   /**
    * The end currently aimed at: true means progress 1, false means progress 0.
    */
   private boolean high;
   /**
    * Set when a step was refused by MovingPlatforms.clear; motion stays frozen at the current
    * progress until a small release step fits again.
    */
   private boolean blocked;
   /**
    * Guards wake so a saved motion is restarted only on the first server tick after loading.
    */
   private boolean loaded;
   /**
    * Control mode in 0..4; tick reads 0 powered, 1 unpowered, 2 toggled, 3 cycling, and 4 as
    * always raised.
    */
   private int control;
   /**
    * Travel in hundredths of a block, so 400 gives a 4.0 block path; lifts ignore it and take
    * their length from the rails.
    */
   private int height;
   /**
    * Hundredths of a speed unit; in begin, 150 makes one block of path take ceil(1 * 1.5 * 20 /
    * 1.5) = 20 ticks.
    */
   private int speed = 150;
   /**
    * Ticks a cycling mover waits at each end before reversing.
    */
   private int pause = 40;
   private int lowAngle;
   private int highAngle;
   private int surface;
   /**
    * Rail node pair for a lift; both are set or cleared together, and null means not connected.
    */
   private BlockPos railA;
   private BlockPos railB;
   /**
    * Rail points stored as offsets from the anchor worldPosition + (1, 0.25, 1); railOffset
    * interpolates between them.
    */
   private Vec3 railStart = Vec3.ZERO;
   private Vec3 railEnd = Vec3.ZERO;
   /**
    * Game tick at which the current motion began; progress measures elapsed ticks from here.
    */
   private long start;
   /**
    * Game tick of arrival at an end, or -1 while moving or after a reset; cycling mode counts the
    * pause from it.
    */
   private long arrived = -1L;
   /**
    * Length of the current motion in ticks; 0 means at rest, and progress then simply returns to.
    */
   private int duration;
   private boolean doorClosed;
   private long doorAt;
   /**
    * Door value (0 open, 1 closed) at the moment doorAt was recorded, so a reversed door animation
    * starts from where it was.
    */
   private float doorFrom;
   /**
    * Elevator structure boxes; cleared by invalidate and readLaserNbt because they depend on
    * height.
    */
   private List<AABB> structureCache;
   private double from;
   private double to;
   /**
    * Progress read from NBT; wake and readLaserNbt rebuild the pose and any interrupted motion
    * from it.
    */
   private double saved;
   /**
    * Pose at the start of the current tick; collision and support checks use both it and current
    * to cover the swept space.
    */
   private PanelPose before;
   private PanelPose current;
   /**
    * Poses from the last few ticks (at most 8, none older than 6 ticks), used so entities that
    * just lost contact still count as supported.
    */
   private final ArrayDeque<MoverBlockEntity.ContactPose> contactHistory = new ArrayDeque<>();
   /**
    * Identity of the pose the shaft box was built from; shaft recomputes only when pose returns a
    * different object.
    */
   private PanelPose shaftPose;
   private AABB shaft;
   /**
    * Progress that current was built from; NaN means current does not match a known progress and
    * must be rebuilt.
    */
   private double cached = Double.NaN;
   /**
    * Progress of the previous tick, the start of renderProgress interpolation.
    */
   private double previousProgress;
   /**
    * Deferred height and angle settings; a TreeMap so tick applies them in ascending index order.
    */
   private final Map<Integer, Integer> pending = new TreeMap<>();

   public MoverBlockEntity(BlockPos pos, BlockState state) {
      super(ModPortals.MOVER_ENTITY, pos, state);
      // Default travel depends on kind: 8 blocks for an elevator, 1 for an arm, 4 for the rest.
      this.height = this.kind() == MoverKind.ELEVATOR ? 800 : (this.kind() == MoverKind.ARM ? 100 : 400);
   }

   public MoverKind kind() {
      // Requires the block state to belong to a MoverBlock; the cast fails otherwise.
      return ((MoverBlock)this.getBlockState().getBlock()).kind;
   }

   /**
    * Screen data lookup: a queued pending value shadows the live setting, so the screen shows the
    * requested value before it takes effect. Index 10 reports 2 blocked, 1 moving, 0 idle; 11
    * gives progress in thousandths, so 0.5 reads 500; 15 gives path length in hundredths.
    */
   public int value(int value) {
      if (this.pending.containsKey(value)) return this.pending.get(value);
      return switch (value) {
         case 0 -> this.kind().ordinal();
         case 1 -> this.enabled ? 1 : 0;
         case 2 -> this.control;
         case 3 -> this.height;
         case 4 -> this.speed;
         case 5 -> this.pause;
         case 6 -> this.lowAngle;
         case 7 -> this.highAngle;
         case 8 -> this.sounds ? 1 : 0;
         case 9 -> this.dual ? 1 : 0;
         case 10 -> this.blocked ? 2 : (this.moving() ? 1 : 0);
         case 11 -> (int)Math.round(this.progress(0.0F) * 1000.0);
         case 12 -> this.high ? 1 : 0;
         case 13 -> this.surface;
         case 14 -> this.railStatus();
         case 15 -> (int)Math.round(this.pathLength() * 100.0);
         default -> 0;
      };
   }

   public boolean moving() {
      // A blocked mover counts as stopped even though its duration may be nonzero.
      return !this.blocked && this.duration > 0 && this.level != null && this.level.getGameTime() < this.start + this.duration;
   }

   public boolean audible() {
      return this.sounds && this.moving();
   }

   public boolean usesRail(BlockPos pos) {
      return this.kind() == MoverKind.LIFT && (pos.equals(this.railA) || pos.equals(this.railB));
   }

   public boolean withinReach(Player player) {
      // 64 is 8 blocks squared; a lift can be reached from its block or from either rail node.
      return player.distanceToSqr(Vec3.atCenterOf(this.worldPosition)) <= 64.0
         || this.railA != null && player.distanceToSqr(Vec3.atCenterOf(this.railA)) <= 64.0
         || this.railB != null && player.distanceToSqr(Vec3.atCenterOf(this.railB)) <= 64.0;
   }

   private List<BlockPos> controlCells() {
      // Rail nodes are added so redstone applied at either node also controls a lift.
      ArrayList<BlockPos> cells = new ArrayList<>(MoverBlock.cells(this.worldPosition, this.getBlockState()));
      if (this.railA != null) {
         cells.add(this.railA);
         cells.add(this.railB);
      }
      return cells;
   }

   public Vec3 center() {
      return this.pose().center();
   }

   public float yaw() {
      // Facing mapped to a yaw in radians; SOUTH and any other value give 0.
      return switch ((Direction)this.getBlockState().getValue(MoverBlock.FACING)) {
         case NORTH -> (float) Math.PI;
         case EAST -> (float) (Math.PI / 2);
         case WEST -> -((float) (Math.PI / 2));
         default -> 0.0F;
      };
   }

   public Vec3 railOffset(double progress) {
      // Straight-line position along the rail segment, so progress 0.5 sits midway between the two
      // nodes.
      return this.kind() == MoverKind.LIFT && this.railA != null ? this.railStart.lerp(this.railEnd, progress) : Vec3.ZERO;
   }

   public double pathLength() {
      // Lifts measure the rail segment; other kinds use height, e.g. 800 gives 8.0 blocks.
      return this.kind() == MoverKind.LIFT ? (this.railA == null ? 0.0 : this.railStart.distanceTo(this.railEnd)) : this.height * 0.01;
   }

   public double travel(double progress) {
      // Lifts move only by railOffset, so they get no extra vertical travel.
      return this.kind() == MoverKind.LIFT ? 0.0 : this.pathLength() * progress;
   }

   public int railStatus() {
      // 0 no rail connected, 1 connected and valid, 2 connected but RailNetwork rejects it or
      // there is no level.
      return this.railA == null ? 0 : (this.level != null && RailNetwork.valid(this.level, this.railA, this.railB) ? 1 : 2);
   }

   public BlockPos railA() {
      return this.railA;
   }

   public BlockPos railB() {
      return this.railB;
   }

   public boolean route() {
      return this.railA != null && this.level != null && RailNetwork.routed(this.level, this.railA, this.railB);
   }

   /**
    * At the end of a rail segment, steps a lift onto the next segment along its chain: the emitter
    * at the reached end (railB when high, railA when low) supplies the following node. If the new
    * segment is not routed yet, arrived is cleared and true returned, so tick skips arrival
    * bookkeeping and retries next tick.
    */
   private boolean advanceRail() {
      if (this.kind() != MoverKind.LIFT || !this.route()) return false;
      RailEmitterBlockEntity node = RailNetwork.emitter(this.level, this.high ? this.railB : this.railA);
      BlockPos next = this.high ? node.next() : node.previous();
      if (next == null) return false;
      RailNetwork.keep(this, next);
      if (!RailNetwork.routed(this.level, this.high ? this.railB : next, this.high ? next : this.railA)) { this.arrived = -1L; return true; }
      // The reached node becomes the new segment's near end while high keeps its value, so
      // direction is preserved: arriving high at node B with next C gives segment B to C, starting
      // at progress 0 and heading for 1.
      if (this.high) { this.railA = this.railB; this.railB = next; } else { this.railB = this.railA; this.railA = next; }
      Vec3 origin = new Vec3(this.worldPosition.getX() + 1, this.worldPosition.getY() + 0.25, this.worldPosition.getZ() + 1);
      this.railStart = RailNetwork.point(this.railA).subtract(origin);
      this.railEnd = RailNetwork.point(this.railB).subtract(origin);
      double at = this.high ? 0.0 : 1.0; this.cached = at; this.previousProgress = at; this.current = this.poseAt(at); this.before = this.current;
      this.begin(this.high ? 1.0 : 0.0, at);
      MovingPlatforms.track(this);
      return true;
   }

   public boolean connectRail() {
      // Only on the server, for a lift sitting at progress 0; otherwise the pose jump below would
      // start from the wrong place.
      if (this.level == null || this.level.isClientSide() || this.kind() != MoverKind.LIFT || this.progress(0.0F) > 1.0E-6) {
         return false;
      }
      RailNetwork.Track track = RailNetwork.find(this);
      if (track == null) {
         return false;
      }
      Vec3 origin = new Vec3(this.worldPosition.getX() + 1, this.worldPosition.getY() + 0.25, this.worldPosition.getZ() + 1);
      // The whole pose is shifted by the gap between the new start point and the current rail
      // offset, and the move is refused if the shifted platform would collide.
      Vec3 offset = track.start().subtract(origin);
      PanelPose old = this.pose();
      PanelPose candidate = new PanelPose(
         old.center().add(offset.subtract(this.railOffset(0.0))),
         old.half(),
         old.rotation()
      );
      if (!MovingPlatforms.clear(this, old, candidate)) {
         return false;
      }
      // Entities on the platform are moved with it before the rail fields change.
      MovingPlatforms.carry(this, old, candidate);
      this.railA = track.a();
      this.railB = track.b();
      this.railStart = offset;
      this.railEnd = track.end().subtract(origin);
      // The cached pose and structure are dropped so the next pose call rebuilds them from the new
      // rail points.
      this.invalidate();
      this.contactHistory.clear();
      this.sync();
      MovingPlatforms.track(this);
      return true;
   }

   public double progress(float delta) {
      if (this.level == null || this.duration == 0) {
         return this.to;
      }
      // Partial ticks are included so rendering can sample between ticks; t is clamped so progress
      // stops exactly at the ends.
      double t = Mth.clamp((double)(this.level.getGameTime() - this.start + delta) / this.duration, 0.0, 1.0);
      // smoothstep easing between the endpoints
      return Mth.lerp(t * t * (3.0 - 2.0 * t), this.from, this.to);
   }

   public double renderProgress(float delta) {
      // pose is called only for its side effect of filling cached and previousProgress when the
      // pose is missing.
      this.pose();
      // Blends last tick's progress toward this tick's; if cached is NaN the value holds at
      // previousProgress.
      return Mth.lerp(Mth.clamp(delta, 0.0F, 1.0F), this.previousProgress, Double.isFinite(this.cached) ? this.cached : this.previousProgress);
   }

   public Direction mount() {
      return DeviceMount.of(this.getBlockState());
   }

   public double angle(double progress) {
      // Arm angles are stored in whole degrees and lerped before converting, so 0 to 90 at
      // progress 0.5 gives 45 degrees in radians.
      return this.kind() == MoverKind.ARM ? Math.toRadians(Mth.lerp(progress, this.lowAngle, this.highAngle)) : 0.0;
   }

   /**
    * Builds the pose in three stages: a local offset above the block (top is restHeight plus
    * travel), the facing yaw, then the mount transform from DeviceMount plus the rail offset. The
    * panel's top face sits at top for every kind except the arm.
    */
   public PanelPose poseAt(double progress) {
      MoverKind k = this.kind();
      double angle = this.angle(progress);
      double top = k.restHeight + this.travel(progress);
      Quaternionf ry = new Quaternionf().rotationY(this.yaw());
      Vec3 local;
      if (k == MoverKind.ARM) {
         // The arm pivots about local z = -0.5 at height top: the offset from pivot to centre is
         // rotated about X by the angle and then added to the pivot.
         Vector3f armOffset = new Vector3f(0.0F, (float)(-k.thickness * 0.5), 0.5F);
         Vector3f rotated = new Quaternionf().rotationX((float)(-angle)).transform(armOffset);
         local = new Vec3(rotated.x, rotated.y, rotated.z).add(0.0, top, -0.5);
      } else {
         local = new Vec3(0.0, top - k.thickness * 0.5, 0.0);
      }

      Vector3f world = ry.transform(new Vector3f((float)local.x, (float)local.y, (float)local.z));
      // Elevator cars use a fixed half width of 1.1; other kinds use half their width.
      double half = k == MoverKind.ELEVATOR ? 1.1 : k.width * 0.5;
      return new PanelPose(
         DeviceMount.point(this.worldPosition, new Vec3(k.width * 0.5 + world.x, world.y, k.width * 0.5 + world.z), this.mount())
            .add(this.railOffset(progress)),
         new Vec3(half, k.thickness * 0.5, half),
         DeviceMount.rotation(this.mount()).rotateY(this.yaw()).rotateX((float)(-angle))
      );
   }

   public PanelPose pose() {
      // Lazily rebuilt after invalidate; previousProgress is reset too so rendering does not
      // interpolate from a stale value.
      if (this.current == null) {
         this.cached = this.progress(0.0F);
         this.previousProgress = this.cached;
         this.current = this.poseAt(this.cached);
      }

      return this.current;
   }

   public PanelPose before() {
      return this.before == null ? this.pose() : this.before;
   }

   public AABB shaft() {
      if (this.kind() != MoverKind.PISTON) {
         return null;
      } else {
         PanelPose pose = this.pose();
         if (this.shaftPose != pose) {
            this.shaftPose = pose;
            // The shaft runs from a fixed base up to the underside of the panel, measured in the
            // mount's local frame; the 0.146 floor keeps the box from inverting when the panel is
            // at its lowest.
            double top = DeviceMount.local(this.worldPosition, pose.center(), this.mount()).y - this.kind().thickness * 0.5;
            this.shaft = DeviceMount.box(this.worldPosition, new AABB(0.76, 0.145, 0.76, 1.24, Math.max(0.146, top), 1.24), this.mount());
         }

         return this.shaft;
      }
   }

   public AABB validationShaft() {
      AABB column = this.shaft();
      // Only for an upward mount, the column is cut below the lowest panel bottom of the previous
      // pose and of contact samples from the last 6 ticks, so it never reaches into space a
      // platform just occupied. A column cut to nothing returns null.
      if (column != null && this.mount() == Direction.UP) {
         double top = Math.min(column.maxY, this.before().bounds().minY);
         long now = this.level == null ? 0L : this.level.getGameTime();

         for (MoverBlockEntity.ContactPose sample : this.contactHistory) {
            if (now - sample.tick <= 6L) {
               top = Math.min(top, sample.pose.bounds().minY);
            }
         }

         return top <= column.minY ? null : new AABB(column.minX, column.minY, column.minZ, column.maxX, top, column.maxZ);
      } else {
         return column;
      }
   }

   public AABB collisionBounds() {
      if (this.kind() == MoverKind.ELEVATOR) {
         // Elevators use a fixed block-aligned region; height / 100 is integer division, so height
         // 850 adds 8 blocks and the box ends at offset (5, 13, 5).
         return new AABB(this.worldPosition).minmax(new AABB(this.worldPosition.offset(5, 5 + this.height / 100, 5)));
      }

      // Union of this tick's and last tick's poses, covering the space swept during the step.
      AABB body = this.pose().bounds().minmax(this.before().bounds());
      AABB column = this.shaft();
      return column == null ? body : body.minmax(column);
   }

   public AABB indexBounds() {
      // One block of padding for moving kinds, likely margin for entities on or beside the panel;
      // elevator bounds already enclose the shaft.
      return this.kind() == MoverKind.ELEVATOR ? this.collisionBounds() : this.collisionBounds().inflate(1.0);
   }

   private void invalidate() {
      this.current = null;
      this.cached = Double.NaN;
      this.structureCache = null;
   }

   public void setting(int index, int value) {
      // 16 is an action rather than a stored value: it tries to attach a lift to the nearest rail
      // track.
      if (index == 16) {
         this.connectRail();
         return;
      }
      if (index == 13) {
         if (this.kind() == MoverKind.ARM) {
            this.surface = Mth.clamp(value, 0, 2);
            this.sync();
         }
         return;
      }

      // Any index other than 1 to 9, 13 and 16 throws.
      if (index < 1 || index > 9) {
         throw new IllegalArgumentException("Unknown mover setting");
      } else if (index == 3 && this.kind() == MoverKind.LIFT) {
         return;
      } else {
         double previous = this.progress(0.0F);
         // geometry changes are deferred until the mover is back at rest
         if ((index == 3 || index == 6 || index == 7) && previous > 1.0E-6) {
            this.requested(index, value);
            return;
         }

         this.apply(index, value);
         // A speed change while moving restarts from the current progress toward the same end, so
         // the remaining distance uses the new speed.
         if (index == 4 && this.duration > 0) {
            this.begin(this.high ? 1.0 : 0.0, previous);
         } else {
            this.sync();
         }
      }
   }

   private void requested(int index, int value) {
      boolean first = this.pending.isEmpty();
      // Requests are clamped here, but an elevator height is raised to its 600 minimum only when
      // apply runs.
      this.pending.put(index, Mth.clamp(value, 0, index == 3 ? this.kind().maxTravel * 100 : 90));
      // Only the first queued request starts the descent. Later ones just overwrite their value. An
      // elevator leaves that to tick, which waits for its doors to close.
      if (this.kind() != MoverKind.ELEVATOR) {
         // Setting high false makes tick aim for 0 as well, so the mover does not turn back up
         // before the change lands.
         this.high = false;
         if (first) {
            this.begin(0.0, this.progress(0.0F));
         }
      }

      this.sync();
   }

   private void apply(int index, int value) {
      switch (index) {
         case 1 -> this.enabled = value != 0;
         case 2 -> {
            this.control = Mth.clamp(value, 0, 4);
            // Resetting arrived restarts the cycling pause from scratch.
            this.arrived = -1L;
         }
         // Elevators keep at least 6 blocks of travel; all kinds are capped at their kind's
         // maxTravel blocks.
         case 3 -> this.height = Mth.clamp(value, this.kind() == MoverKind.ELEVATOR ? 600 : 0, this.kind().maxTravel * 100);
         case 4 -> this.speed = Mth.clamp(value, 10, 800);
         case 5 -> this.pause = Mth.clamp(value, 0, 1200);
         case 6 -> this.lowAngle = this.kind() == MoverKind.ARM ? Mth.clamp(value, 0, 90) : 0;
         case 7 -> this.highAngle = this.kind() == MoverKind.ARM ? Mth.clamp(value, 0, 90) : 0;
         case 8 -> this.sounds = value != 0;
         case 9 -> this.dual = value != 0;
         default -> throw new IllegalArgumentException();
      }

      // Only height and angles change geometry, so only they drop the cached pose and structure.
      if (index == 3 || index == 6 || index == 7) {
         this.invalidate();
      }
   }

   /**
    * Starts a motion from progress at toward target at the current game tick. The path length is
    * the larger of the linear travel and the arm's sweep as an arc of radius 1: an arm sweeping 0
    * to 90 degrees with height 100 uses 1.5708, and at speed 150 a full trip takes ceil(1.5708 *
    * 1.5 * 20 / 1.5) = 32 ticks.
    */
   private void begin(double target, double at) {
      this.from = at;
      this.to = target;
      this.start = this.level == null ? 0L : this.level.getGameTime();
      double length = Math.max(this.pathLength(), Math.abs(this.highAngle - this.lowAngle) * Math.PI / 180.0);
      double distance = length * Math.abs(target - at);
      // A zero distance gives duration 0 (at rest); any real motion lasts at least 4 ticks.
      this.duration = distance < 1.0E-7 ? 0 : Math.max(4, (int)Math.ceil(distance * 1.5 * 20.0 / (this.speed * 0.01)));
      this.arrived = -1L;
      this.sync();
   }

   /**
    * Restarts a motion interrupted by unloading from the saved progress, with a fresh start tick
    * and duration, instead of resuming the stored schedule.
    */
   public void wake() {
      if (this.level != null && !this.level.isClientSide() && !this.loaded) {
         this.loaded = true;
         if (this.duration > 0) {
            this.current = this.poseAt(this.saved);
            this.cached = this.saved;
            this.begin(this.to, this.saved);
         }
      }
   }

   public float door(float delta) {
      if (this.level == null) {
         return this.doorClosed ? 1.0F : 0.0F;
      }

      // Closing takes 38 ticks and opening 33; a door reversed halfway starts from doorFrom, so
      // the animation has no jump.
      float t = Mth.clamp((this.level.getGameTime() - this.doorAt + delta) / (this.doorClosed ? 38.0F : 33.0F), 0.0F, 1.0F);
      return Mth.lerp(t, this.doorFrom, this.doorClosed ? 1.0F : 0.0F);
   }

   /**
    * Moves elevator doors toward the requested state and reports whether the car may proceed: true
    * when opening was requested or the doors are fully closed. Other kinds are always ready.
    */
   private boolean prepareDoors(boolean close) {
      if (this.kind() != MoverKind.ELEVATOR) {
         return true;
      }

      // A door still closing reopens if a living, non-spectator entity stands in the doorway; once
      // fully closed it stays closed.
      if (close && this.door(0.0F) < 0.999 && !this.level.getEntities((Entity)null, this.doorway(), e -> e.isAlive() && !e.isSpectator()).isEmpty()) {
         close = false;
      }

      if (close != this.doorClosed) {
         this.doorFrom = this.door(0.0F);
         this.doorAt = this.level.getGameTime();
         this.doorClosed = close;
         this.sync();
         // Index 1 is the closing sound and index 0 the opening sound; either may be null.
         SoundEvent sound = ModPortals.ELEVATOR_SOUNDS[close ? 1 : 0];
         if (sound != null && this.sounds) {
            this.level.playSound(null, this.center().x, this.center().y, this.center().z, sound, SoundSource.BLOCKS, 0.7F, 1.0F);
         }
      }

      return !close || this.door(0.0F) > 0.999;
   }

   private AABB elevatorBox(PanelPose pose, double x0, double y0, double z0, double x1, double y1, double z1) {
      // Shifting y by half the thickness minus restHeight turns heights measured in the block's
      // own frame into offsets from the pose centre, so boxes are placed relative to the car and
      // follow it as it moves.
      Vec3 first = pose.point(new Vec3(x0, y0 - this.kind().restHeight + this.kind().thickness * 0.5, z0));
      Vec3 second = pose.point(new Vec3(x1, y1 - this.kind().restHeight + this.kind().thickness * 0.5, z1));
      return new AABB(first, second);
   }

   public AABB doorway() {
      // The strip just outside the car's open side, checked by prepareDoors for entities before
      // closing.
      return this.elevatorBox(this.pose(), -0.92, 0.65, 0.91, 0.92, 3.55, 1.24);
   }

   /**
    * Car walls for a given pose: two sides, the back and the roof, plus two door leaves. gap is
    * how far each leaf's inner edge is from the middle: door 0 gives 0.99 and both leaves are left
    * out, door 1 gives 0 and they meet, door 0.5 gives 0.495.
    */
   public List<AABB> enclosure(PanelPose pose) {
      if (this.kind() != MoverKind.ELEVATOR) {
         return List.of();
      } else {
         ArrayList<AABB> boxes = new ArrayList<>();
         boxes.add(this.elevatorBox(pose, -1.1, 0.64, -1.1, -0.98, 3.64, 1.1));
         boxes.add(this.elevatorBox(pose, 0.98, 0.64, -1.1, 1.1, 3.64, 1.1));
         boxes.add(this.elevatorBox(pose, -0.98, 0.64, -1.1, 0.98, 3.64, -0.98));
         boxes.add(this.elevatorBox(pose, -1.1, 3.64, -1.1, 1.1, 3.81, 1.1));
         double gap = 0.99 * (1.0F - this.door(0.0F));
         if (gap < 0.98) {
            boxes.add(this.elevatorBox(pose, -0.99, 0.65, 1.01, -gap, 3.64, 1.11));
            boxes.add(this.elevatorBox(pose, gap, 0.65, 1.01, 0.99, 3.64, 1.11));
         }

         return boxes;
      }
   }

   /**
    * Builds, once per height, the fixed shaft around the elevator from the progress-0 pose: 16
    * wall boxes on a circle of radius 1.94, each padded by 0.07, plus a landing step at the bottom
    * and at full rise.
    */
   public List<AABB> structure() {
      if (this.kind() != MoverKind.ELEVATOR) {
         return List.of();
      } else if (this.structureCache != null) {
         return this.structureCache;
      } else {
         ArrayList<AABB> boxes = new ArrayList<>();
         double rise = this.height * 0.01;

         for (int i = 0; i < 16; i++) {
            double a0 = i * Math.PI / 8.0;
            double a1 = (i + 1) * Math.PI / 8.0;
            double x0 = 1.94 * Math.cos(a0);
            double z0 = 1.94 * Math.sin(a0);
            double x1 = 1.94 * Math.cos(a1);
            double z1 = 1.94 * Math.sin(a1);
            double minX = Math.min(x0, x1) - 0.07;
            double maxX = Math.max(x0, x1) + 0.07;
            double minZ = Math.min(z0, z1) - 0.07;
            double maxZ = Math.max(z0, z1) + 0.07;
            // Segments whose mid-angle falls in this window are left open between 0.38 and 3.9 at
            // the bottom and between rise + 0.38 and rise + 3.9 at the top; with mid-angles (i +
            // 0.5) * pi / 8 that is segments 2 to 5.
            boolean entry = (a0 + a1) * 0.5 > 0.9738937226128359 && (a0 + a1) * 0.5 < 2.167698930976957;
            if (entry) {
               boxes.add(this.elevatorBox(this.poseAt(0.0), minX, 0.0, minZ, maxX, 0.38, maxZ));
               boxes.add(this.elevatorBox(this.poseAt(0.0), minX, 3.9, minZ, maxX, rise + 0.38, maxZ));
               boxes.add(this.elevatorBox(this.poseAt(0.0), minX, rise + 3.9, minZ, maxX, rise + 4.92, maxZ));
            } else {
               boxes.add(this.elevatorBox(this.poseAt(0.0), minX, 0.0, minZ, maxX, rise + 4.92, maxZ));
            }
         }

         for (double landing : new double[]{0.0, rise}) {
            boxes.add(this.elevatorBox(this.poseAt(0.0), -1.12, landing, 1.5, 1.12, landing + 0.298, 2.39));
            boxes.add(this.elevatorBox(this.poseAt(0.0), -1.12, landing, 0.99, 1.12, landing + 0.446, 1.78));
         }

         // An unmodifiable copy is cached so callers cannot alter the stored list.
         this.structureCache = List.copyOf(boxes);
         return this.structureCache;
      }
   }

   private void rememberContact() {
      long now = this.level.getGameTime();
      // At most one sample per game tick; the entry is trimmed to 8 samples and to those no older
      // than 6 ticks.
      if (this.contactHistory.isEmpty() || this.contactHistory.peekLast().tick != now) {
         this.contactHistory.addLast(new MoverBlockEntity.ContactPose(now, this.pose()));
      }

      while (!this.contactHistory.isEmpty() && (this.contactHistory.size() > 8 || now - this.contactHistory.peekFirst().tick > 6L)) {
         this.contactHistory.removeFirst();
      }
   }

   public boolean recentSupport(AABB box) {
      long now = this.level == null ? 0L : this.level.getGameTime();

      for (MoverBlockEntity.ContactPose sample : this.contactHistory) {
         // 0.24 is the tolerance passed to PanelPose.supports for every pose checked here.
         if (now - sample.tick <= 6L && sample.pose.supports(box, 0.24)) {
            return true;
         }
      }

      return this.pose().supports(box, 0.24) || this.before().supports(box, 0.24);
   }

   /**
    * Called every tick on both sides; wake, registration with MovingPlatforms and the contact
    * sample run first so later steps see an up-to-date pose.
    */
   public static void tick(Level level, BlockPos pos, BlockState state, MoverBlockEntity entity) {
      entity.wake();
      MovingPlatforms.track(entity);
      entity.rememberContact();
      if (level.isClientSide()) {
         // The client derives motion from the synced fields alone: it advances the pose to the
         // current progress and carries entities along, reusing current when progress has not
         // changed.
         entity.before = entity.pose();
         if (Double.isFinite(entity.cached)) {
            entity.previousProgress = entity.cached;
         }

         double next = entity.progress(0.0F);
         PanelPose candidate = entity.cached == next ? entity.current : entity.poseAt(next);
         MovingPlatforms.carry(entity, entity.before, candidate);
         entity.current = candidate;
         entity.cached = next;
         clientTicker.accept(entity);
      } else {
         if (entity.kind() == MoverKind.LIFT) {
            // Called with null each tick, presumably keeping this lift's rail registration alive;
            // a disconnected lift tries to reconnect every 10 ticks.
            RailNetwork.keep(entity, null);
            if (entity.railA == null && level.getGameTime() % 10L == 0L) {
               entity.connectRail();
            }
            // A lift on a missing or invalid rail freezes where it is and is marked blocked until
            // the rail is valid again.
            if (entity.railStatus() != 1) {
               if (entity.duration > 0) {
                  entity.from = entity.to = Double.isFinite(entity.cached) ? entity.cached : entity.progress(0.0F);
                  entity.duration = 0;
                  entity.start = level.getGameTime();
                  entity.blocked = true;
                  entity.sync();
               }
               return;
            }
         }

         PanelPose old = entity.pose();
         // previousProgress must be taken before this tick's step so render interpolation spans
         // exactly one tick.
         entity.previousProgress = entity.cached;
         double progress = entity.progress(0.0F);
         RedstoneSides power = RedstoneSides.sample(level, entity.controlCells());
         // Rising edge of the enable signal flips the latch used by toggle mode.
         if (power.enable() && !entity.lastPower) {
            entity.latched = !entity.latched;
         }

         entity.lastPower = power.enable();
         // control modes: 0 powered, 1 unpowered, 2 toggled, 3 cycling, otherwise always raised
         boolean target = entity.enabled
            && switch (entity.control) {
               case 0 -> power.enable();
               case 1 -> !power.enable();
               case 2 -> entity.latched;
               case 3 -> entity.high;
               default -> true;
            };
         // With dual enabled, the mode signal reverses the result of the non-cycling modes.
         if (entity.enabled && entity.dual && entity.control != 3 && power.mode()) {
            target = !target;
         }

         // Queued geometry changes force a return to 0, where they can be applied.
         if (!entity.pending.isEmpty()) {
            target = false;
         }

         if (entity.control == 3 && entity.enabled && entity.pending.isEmpty()) {
            // Cycling: after arrival and the pause (elevators wait at least 40 ticks) the target
            // flips; a mover at rest that has not arrived yet heads up first.
            if (entity.arrived >= 0L && level.getGameTime() - entity.arrived >= Math.max(entity.kind() == MoverKind.ELEVATOR ? 40 : 0, entity.pause)) {
               target = !entity.high;
            } else if (entity.duration == 0 && entity.arrived < 0L) {
               target = true;
            }

            if (entity.dual && power.mode() && !entity.lastMode) {
               target = !entity.high;
               entity.arrived = -1L;
            }

            // With no travel and no sweep there is nothing to cycle, so the mover stays low
            // instead of toggling every pause.
            if (entity.pathLength() == 0.0 && entity.highAngle == entity.lowAngle) {
               target = false;
            }
         }

         entity.lastMode = power.mode();
         if (entity.kind() == MoverKind.ELEVATOR) {
            // departing is true when the chosen end differs from the current progress; then the
            // car waits until prepareDoors reports fully closed doors, while staying put opens
            // them.
            boolean departing = Math.abs((target ? 1 : 0) - progress) > 1.0E-5;
            boolean ready = entity.prepareDoors(departing);
            if (departing && (!entity.doorClosed || !ready)) {
               return;
            }
         }

         // A new target restarts motion from the current progress, but a blocked mover only
         // records it; the release check below starts it.
         if (target != entity.high) {
            entity.high = target;
            entity.arrived = -1L;
            if (!entity.blocked) {
               entity.begin(target ? 1.0 : 0.0, progress);
            }
         }

         if (entity.blocked) {
            double here = entity.progress(0.0F);
            double targetProgress = entity.high ? 1.0 : 0.0;
            // Before unblocking, a short step of 0.08 blocks is tested, converted to progress by
            // dividing by the path length (at least 0.1): a 4 block path gives 0.02, capped by the
            // distance left to the target.
            double clearance = 0.08 / Math.max(0.1, Math.max(entity.pathLength(), Math.abs(entity.highAngle - entity.lowAngle) * Math.PI / 180.0));
            double release = here + Math.copySign(Math.min(Math.abs(targetProgress - here), clearance), targetProgress - here);
            entity.before = entity.pose();
            if (!MovingPlatforms.clear(entity, entity.pose(), entity.poseAt(release))) {
               return;
            }

            entity.blocked = false;
            entity.begin(targetProgress, here);
            old = entity.pose();
         }

         // old is this tick's starting pose, taken after any release so the collision check covers
         // only this tick's step.
         entity.before = old;
         progress = entity.progress(0.0F);
         PanelPose candidate = entity.cached == progress ? entity.current : entity.poseAt(progress);
         // If the step would collide, motion stops at the last committed progress and is flagged
         // blocked; entities are not carried.
         if (!MovingPlatforms.clear(entity, old, candidate)) {
            double at = entity.cached;
            entity.from = at;
            entity.to = at;
            entity.duration = 0;
            entity.start = level.getGameTime();
            entity.blocked = true;
            entity.sync();
            entity.before = old;
         } else {
            MovingPlatforms.carry(entity, old, candidate);
            entity.current = candidate;
            entity.cached = progress;
            MovingPlatforms.track(entity);
            // At the end of a motion, a lift that reached its target may continue onto the next
            // rail segment before arrival is recorded.
            if (level.getGameTime() >= entity.start + entity.duration) {
               if (entity.enabled && Math.abs(progress - (entity.high ? 1 : 0)) < 1.0E-6 && entity.advanceRail()) {
                  return;
               }
               // Arrival is recorded once; setting from equal to to with zero duration pins
               // progress at the end.
               if (entity.arrived < 0L) {
                  entity.arrived = level.getGameTime();
                  entity.duration = 0;
                  entity.from = entity.to;
                  entity.sync();
               }

               // Queued settings are applied only when resting at 0, where changing geometry
               // cannot move the platform.
               if (!entity.pending.isEmpty() && entity.progress(0.0F) < 1.0E-6) {
                  entity.pending.forEach(entity::apply);
                  entity.pending.clear();
                  entity.sync();
               }
            }

            // While moving, the entity is marked dirty once every 20 ticks so the saved progress
            // stays current.
            if (entity.moving() && level.getGameTime() % 20L == 0L) {
               entity.setChanged();
            }
         }
      }
   }

   private void sync() {
      this.setChanged();
      if (this.level != null) {
         // Flag 2 sends the block update to clients, which delivers this entity's data packet.
         this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
      }
   }

   @Override
   protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
      tag.putBoolean("DoorClosed", this.doorClosed);
      tag.putLong("DoorAt", this.doorAt);
      tag.putFloat("DoorFrom", this.doorFrom);
      tag.putInt("Surface", this.surface);
      // Rail fields are written only while connected; their absence on load means no rail.
      if (this.railA != null) {
         tag.putLong("RailA", this.railA.asLong());
         tag.putLong("RailB", this.railB.asLong());
         tag.putDouble("RailSX", this.railStart.x);
         tag.putDouble("RailSY", this.railStart.y);
         tag.putDouble("RailSZ", this.railStart.z);
         tag.putDouble("RailEX", this.railEnd.x);
         tag.putDouble("RailEY", this.railEnd.y);
         tag.putDouble("RailEZ", this.railEnd.z);
      }

      tag.putBoolean("Enabled", this.enabled);
      tag.putBoolean("Sounds", this.sounds);
      tag.putBoolean("Dual", this.dual);
      tag.putBoolean("Power", this.lastPower);
      tag.putBoolean("ModePower", this.lastMode);
      tag.putBoolean("Latched", this.latched);
      tag.putBoolean("High", this.high);
      tag.putBoolean("Blocked", this.blocked);
      tag.putInt("Control", this.control);
      tag.putInt("Height", this.height);
      tag.putInt("Speed", this.speed);
      tag.putInt("Pause", this.pause);
      tag.putInt("LowAngle", this.lowAngle);
      tag.putInt("HighAngle", this.highAngle);
      tag.putLong("Start", this.start);
      tag.putLong("Arrived", this.arrived);
      tag.putInt("Duration", this.duration);
      tag.putDouble("From", this.from);
      tag.putDouble("To", this.to);
      tag.putDouble("Saved", this.progress(0.0F));
      CompoundTag requests = new CompoundTag();
      this.pending.forEach((setting, v) -> requests.putInt(Integer.toString(setting), v));
      tag.put("Pending", requests);
   }

   private static double finite(double value) {
      // Non-finite values read from NBT become 0 and others are clamped to the 0..1 progress
      // range.
      return Double.isFinite(value) ? Mth.clamp(value, 0.0, 1.0) : 0.0;
   }

   @Override
   protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
      if (tag.isEmpty()) return;
      this.structureCache = null;
      this.doorClosed = tag.getBooleanOr("DoorClosed", false);
      this.doorAt = tag.getLongOr("DoorAt", 0L);
      this.doorFrom = (float)finite(tag.getFloatOr("DoorFrom", 0.0F));
      // Only the client keeps its existing pose; the server always rebuilds from saved.
      PanelPose previous = this.level != null && this.level.isClientSide() ? this.current : null;
      double previousP = Double.isFinite(this.cached) ? this.cached : this.previousProgress;
      this.enabled = tag.getBooleanOr("Enabled", false);
      this.sounds = tag.getBooleanOr("Sounds", false);
      this.dual = tag.getBooleanOr("Dual", false);
      this.lastPower = tag.getBooleanOr("Power", false);
      this.lastMode = tag.getBooleanOr("ModePower", false);
      this.latched = tag.getBooleanOr("Latched", false);
      this.high = tag.getBooleanOr("High", false);
      this.blocked = tag.getBooleanOr("Blocked", false);
      this.control = Mth.clamp(tag.getIntOr("Control", 0), 0, 4);
      this.height = Mth.clamp(tag.getIntOr("Height", 0), this.kind() == MoverKind.ELEVATOR ? 600 : 0, this.kind().maxTravel * 100);
      this.speed = Mth.clamp(tag.getIntOr("Speed", 0), 10, 800);
      this.pause = Mth.clamp(tag.getIntOr("Pause", 0), 0, 1200);
      this.lowAngle = Mth.clamp(tag.getIntOr("LowAngle", 0), 0, 90);
      this.highAngle = Mth.clamp(tag.getIntOr("HighAngle", 0), 0, 90);
      this.start = tag.getLongOr("Start", 0L);
      this.arrived = tag.getLongOr("Arrived", 0L);
      this.duration = Mth.clamp(tag.getIntOr("Duration", 0), 0, 40000);
      this.from = finite(tag.getDoubleOr("From", 0.0));
      this.to = finite(tag.getDoubleOr("To", 0.0));
      this.saved = finite(tag.getDoubleOr("Saved", 0.0));
      this.pending.clear();
      CompoundTag requests = tag.getCompoundOrEmpty("Pending");
      // Only the three deferrable settings are restored from the pending tag, each clamped like
      // requested.
      for (int setting : new int[]{3, 6, 7}) {
         if (requests.contains(Integer.toString(setting))) this.pending.put(setting, Mth.clamp(requests.getIntOr(Integer.toString(setting), 0), 0, setting == 3 ? this.kind().maxTravel * 100 : 90));
      }
      this.surface = Mth.clamp(tag.getIntOr("Surface", 0), 0, 2);
      BlockPos oldA = this.railA;
      BlockPos oldB = this.railB;
      this.railA = tag.contains("RailA") ? BlockPos.of(tag.getLongOr("RailA", 0L)) : null;
      this.railB = tag.contains("RailB") ? BlockPos.of(tag.getLongOr("RailB", 0L)) : null;
      this.railStart = new Vec3(tag.getDoubleOr("RailSX", 0.0), tag.getDoubleOr("RailSY", 0.0), tag.getDoubleOr("RailSZ", 0.0));
      this.railEnd = new Vec3(tag.getDoubleOr("RailEX", 0.0), tag.getDoubleOr("RailEY", 0.0), tag.getDoubleOr("RailEZ", 0.0));
      // Rail data is discarded when railB is missing, any coordinate is non-finite or huge, or the
      // segment is longer than 130 blocks.
      if (this.railB == null || !Double.isFinite(this.railStart.lengthSqr() + this.railEnd.lengthSqr())
         || this.railStart.lengthSqr() > 4.0E15 || this.railEnd.lengthSqr() > 4.0E15
         || this.railStart.distanceTo(this.railEnd) > 130.0) {
         this.railA = this.railB = null;
         this.railStart = this.railEnd = Vec3.ZERO;
      }
      // A lift without a valid rail is reset to rest at progress 0.
      if (this.kind() == MoverKind.LIFT && this.railA == null) {
         this.saved = this.to = this.from = 0.0;
         this.duration = 0;
         this.blocked = this.high = false;
         previous = null;
      }
      if (!Objects.equals(oldA, this.railA) || !Objects.equals(oldB, this.railB)) {
         // After a rail change the old pose is kept only if rails exist on both sides and it lies
         // within 8 blocks of the new one; otherwise the pose snaps to the saved progress.
         if (oldA == null || this.railA == null || previous == null || previous.center().distanceToSqr(this.poseAt(this.saved).center()) > 64.0) previous = null;
         previousP = this.saved;
      }
      this.current = previous == null ? this.poseAt(this.saved) : previous;
      // When the old pose is kept, cached becomes NaN so the next client tick rebuilds the pose
      // from the new progress.
      this.cached = previous == null ? this.saved : Double.NaN;
      this.previousProgress = previous == null ? this.saved : previousP;
      this.before = this.current;
   }

   @Override
   public void setRemoved() {
      // Unregisters from MovingPlatforms before removal so no moving-platform lookup reaches this
      // entity afterwards.
      MovingPlatforms.remove(this);
      super.setRemoved();
   }

   public AABB getRenderBoundingBox() {
      // Lifts can be anywhere along their rail, so their render box follows the live bounds
      // instead of a fixed box.
      if (this.kind() == MoverKind.LIFT) return this.indexBounds();
      // Fixed box covering the device's full travel: width + 1 across, 6 or 3 blocks plus whole
      // blocks of height up, transformed by the mount and padded by 1.1.
      return DeviceMount.box(this.worldPosition, new AABB(0.0, 0.0, 0.0, this.kind().width + 1, (this.kind() == MoverKind.ELEVATOR ? 6 : 3) + this.height / 100, this.kind().width + 1), this.mount()).inflate(1.1);
   }

   @Override
   public ClientboundBlockEntityDataPacket getUpdatePacket() {
      return ClientboundBlockEntityDataPacket.create(this);
   }

   @Override
   public BlockPos screenPosition() {
      // Not a world position: the kind's ordinal travels in x so the screen can tell which kind it
      // is showing.
      return new BlockPos(this.kind().ordinal(), 0, 0);
   }

   @Override
   public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buffer) {
      buffer.writeBlockPos(this.screenPosition());
   }

   @Override
   public Component getDisplayName() {
      return Component.translatable("block.justify_portal_gun." + this.kind().id);
   }

   @Override
   public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
      // Players not permitted by PortalAuthoringScreenHandler get no menu.
      return !PortalAuthoringScreenHandler.permitted(player) ? null : new MoverScreenHandler(id, inventory, this);
   }

   /**
    * One contact-history sample: the game tick and the pose the platform had then.
    */
   private record ContactPose(long tick, PanelPose pose) {
   }
}
