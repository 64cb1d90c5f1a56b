/*
 * Copies a draft test chamber's room to free ground further along the X axis, making a "future"
 * copy, and lets creative players move between the original and the copy. start checks the draft
 * and stores one Job in the shared ChamberRuntime state. tick is called repeatedly and advances
 * that job in small, time-boxed slices: it checks the target, copies blocks, copies block-entity
 * data, runs neighbour updates and copies cubes, then saves the timeline into the manifest.
 * relocate rewrites copied NBT so stored positions and links point into the copy, and visit
 * teleports players between the two rooms once the timeline exists.
 */
package net.draviria.justifylasers.loader.neoforge.chambers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.neoforge.platform.EntityData;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
import net.draviria.justifylasers.loader.neoforge.portal.TemporalCubes;
import net.draviria.justifylasers.loader.neoforge.portal.TemporalPortals;
import net.draviria.justifylasers.loader.neoforge.world.ChamberGenerator;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ChamberTimelineBuilder {
   /**
    * Progress of one copy. Callers poll the public volatile fields, while tick alone advances
    * cursor, stage and devices.
    */
   public static final class Job {
      public volatile ChamberTimeline timeline;
      public volatile int progress;
      public volatile boolean done;
      public volatile String error;
      /**
       * Position within the current stage. In stages 0, 1 and 3 it is a cell index into the room
       * volume; in stage 2 it is an index into devices.
       */
      private long cursor;
      private int stage;
      /**
       * Source positions whose copied block has a block entity. Stage 1 fills this list and stage
       * 2 consumes it.
       */
      private final List<BlockPos> devices = new ArrayList<>();

      private Job(ChamberTimeline timeline) {
         this.timeline = timeline;
      }
   }

   public static Job start(ServerPlayer creator) {
      ServerLevel overworld = creator.level();
      ChamberRuntime.State state = ChamberRuntime.state(overworld.getServer());
      // A copy may start only for a creative player in the overworld, on a ChamberGenerator world,
      // when the draft has a manifest, is not running and has no timeline yet. Every failed check
      // reports the same draft_only key.
      if (!creator.isCreative()
         || overworld.dimension() != Level.OVERWORLD
         || state == null
         || state.manifest == null
         || state.run
         || state.manifest.settings().timeline() != null
         || !(overworld.getChunkSource().getGenerator() instanceof ChamberGenerator generator)) {
         throw new IllegalStateException("jtc.time.draft_only");
      }
      // A job still in progress is returned rather than replaced, so repeated requests share one
      // copy. A finished or failed job is replaced by a fresh one.
      if (state.timelineJob != null && !state.timelineJob.done) {
         return state.timelineJob;
      }
      ChamberTimeline timeline = ChamberTimeline.room(generator.layout());
      Job job = new Job(timeline);
      state.timelineJob = job;
      return job;
   }

   // Stages: 0 checks the target area, 1 copies blocks, 2 copies block entity data,
   // 3 updates neighbours, then cubes are copied and the manifest is saved.
   public static void tick(ServerLevel overworld) {
      ChamberRuntime.State state = ChamberRuntime.state(overworld.getServer());
      Job job = state == null ? null : state.timelineJob;
      if (job == null || job.done) return;
      try {
         ChamberTimeline timeline = job.timeline;
         long total = timeline.volume();
         // Each call stops after 4096 steps or about 6 ms, whichever comes first, so a large room
         // is spread over many ticks.
         long deadline = System.nanoTime() + 6_000_000L;
         for (int work = 0; work++ < 4096 && System.nanoTime() < deadline; ) {
            if (job.stage < 2) {
               // Reaching the end of the volume in stage 0 or 1 moves on to the next stage.
               // Leaving stage 0 also requires that no entity stands in the target bounds, and
               // this is checked before any block is written.
               if (job.cursor >= total) {
                  if (job.stage == 0 && !overworld.getEntities((Entity)null, timeline.bounds(true)).isEmpty()) {
                     throw new IllegalStateException("jtc.time.occupied");
                  }
                  job.stage++;
                  job.cursor = 0L;
                  continue;
               }
               BlockPos source = timeline.at(job.cursor++);
               // Copies are shifted only along X; Y and Z stay the same.
               BlockPos target = source.offset(timeline.offsetX(), 0, 0);
               if (!overworld.getWorldBorder().isWithinBounds(target)) {
                  throw new IllegalStateException("jtc.time.occupied");
               }
               if (job.stage == 0) {
                  ChamberGenerator templates = (ChamberGenerator)overworld.getChunkSource().getGenerator();
                  // Stage 0 accepts a target cell only if it still holds exactly the generator's
                  // template state and has no block entity.
                  if (!overworld.getBlockState(target).equals(templates.state(target.getX(), target.getY(), target.getZ())) || overworld.getBlockEntity(target) != null) {
                     // On a conflict the whole room is retried 2048 blocks further along X and the
                     // scan restarts at cell 0. Once the offset has reached 8192 the search gives
                     // up. For example, a room starting at offset 2048 tries 2048, 4096, 6144 and
                     // 8192, then throws jtc.time.occupied.
                     if (timeline.offsetX() >= 8192) {
                        throw new IllegalStateException("jtc.time.occupied");
                     }
                     job.timeline = new ChamberTimeline(
                        timeline.minX(),
                        timeline.minY(),
                        timeline.minZ(),
                        timeline.maxX(),
                        timeline.maxY(),
                        timeline.maxZ(),
                        timeline.offsetX() + 2048
                     );
                     job.cursor = 0L;
                     // The tick ends here because the local timeline still holds the old offset.
                     // The next tick reads the new job.timeline.
                     return;
                  }
               } else {
                  BlockState block = overworld.getBlockState(source);
                  // Stage 3 later runs neighbour updates over the finished copy, once every block
                  // is in place.
                  overworld.setBlock(target, block, 50);
                  if (block.hasBlockEntity()) {
                     // The source position is kept because its data is copied onto the target's
                     // block entity in stage 2.
                     job.devices.add(source);
                  }
               }

               // Stages 0 and 1 each cover 35 percent. Halfway through stage 1 gives 1*35 + 35/2 =
               // 35 + 17 = 52.
               job.progress = (int)(job.stage * 35 + job.cursor * 35L / total);
            } else if (job.stage == 2) {
               if (job.cursor >= job.devices.size()) {
                  job.stage++;
                  job.cursor = 0L;
               } else {
                  BlockPos source = job.devices.get((int)job.cursor++);
                  BlockPos target = source.offset(timeline.offsetX(), 0, 0);
                  BlockEntity from = overworld.getBlockEntity(source);
                  BlockEntity to = overworld.getBlockEntity(target);
                  // Pairs where either side has no block entity are skipped.
                  if (from != null && to != null) {
                     CompoundTag data = GameVersion.saveBlockData(from);
                     relocate(data, timeline);
                     GameVersion.restoreBlockData(to, data);
                     to.setChanged();
                  }

                  // Stage 2 covers 70 to 80 percent. Math.max keeps a room with no block entities
                  // from dividing by zero.
                  job.progress = 70 + (int)(job.cursor * 10L / Math.max(1, job.devices.size()));
               }
            } else if (job.stage == 3) {
               if (job.cursor >= total) {
                  job.stage++;
               } else {
                  BlockPos target = timeline.at(job.cursor++).offset(timeline.offsetX(), 0, 0);
                  BlockState block = overworld.getBlockState(target);
                  if (!block.isAir()) {
                     overworld.updateNeighborsAt(target, block.getBlock());
                  }

                  // Stage 3 covers 80 to 98 percent; progress reaches 100 only after the manifest
                  // is written.
                  job.progress = 80 + (int)(job.cursor * 18L / total);
               }
            } else {
               // Only physical cubes that TemporalCubes.eligible rejects are duplicated; other
               // entities in the room stay behind.
               for (Entity entity : overworld.getEntities(
                     (Entity)null, timeline.bounds(false), cube -> cube instanceof PhysicalCubeEntity && !TemporalCubes.eligible(cube)
                  )) {
                  Entity copy = entity.getType().create(overworld, EntitySpawnReason.LOAD);
                  if (copy != null) {
                     CompoundTag data = EntityData.saveWithoutId(entity, new CompoundTag());
                     // The copy is loaded without the original's UUID and then given a random one,
                     // so the two cubes never share an identity.
                     data.remove("UUID");
                     data.remove("Passengers");
                     data.remove("JustifyDropper");
                     EntityData.load(copy, data);
                     copy.setUUID(UUID.randomUUID());
                     copy.setPos(entity.position().add(timeline.offset()));
                     overworld.addFreshEntity(copy);
                  }
               }

               // Storing the timeline in the manifest settings makes start refuse any later copy,
               // because start checks settings().timeline().
               ChamberManifest manifest = state.manifest
                  .settings(state.manifest.settings().withTimeline(timeline))
                  .publication(ChamberLibrary.version());
               manifest.write(ChamberRuntime.world(overworld.getServer()).resolve("justify-chamber.json"));
               state.manifest = manifest;
               job.progress = 100;
               job.done = true;
               return;
            }
         }
      } catch (Exception e) {
         // Errors that carry a jtc. key reach the job unchanged; any other error becomes
         // jtc.time.failed.
         job.error = e.getMessage() != null && e.getMessage().startsWith("jtc.") ? e.getMessage() : "jtc.time.failed";
         job.done = true;
         JustifyLasers.LOGGER.error("Could not create future room; original room was not changed", e);
      }
   }

   /**
    * Keys whose LongTag values are packed BlockPos values that relocate moves into the copy.
    */
   private static final Set<String> POSITIONS = Set.of(
      "Partner", "Previous", "Next", "P", "RailA", "RailB", "LinkedMirror", "SolarOrigin", "SolarController", "ChamberOrigin"
   );

   /**
    * Walks the tag tree depth-first and rewrites it in place, recursing into child compounds and
    * into compounds inside lists. Looping over a copy of the key set lets entries be removed
    * during the loop.
    */
   public static void relocate(CompoundTag data, ChamberTimeline timeline) {
      for (String key : List.copyOf(data.keySet())) {
         Tag value = data.get(key);
         if (value instanceof CompoundTag child) {
            relocate(child, timeline);
         } else if (value instanceof ListTag list) {
            for (Tag entry : list) {
               if (entry instanceof CompoundTag nested) {
                  relocate(nested, timeline);
               }
            }
         }

         if (POSITIONS.contains(key) && value instanceof LongTag) {
            BlockPos source = BlockPos.of(data.getLongOr(key, 0L));
            // A position inside the original room is shifted by the X offset. A position outside
            // it is removed, so the copy never points into the original room.
            if (timeline.contains(Vec3.atCenterOf(source), false)) {
               data.putLong(key, source.offset(timeline.offsetX(), 0, 0).asLong());
            } else {
               data.remove(key);
            }
         }

         // A stored Link UUID is replaced by one derived from the old id and the text
         // room:<offsetX>.
         if (key.equals("Link") && data.read(key, UUIDUtil.CODEC).isPresent()) {
            data.store(key, UUIDUtil.CODEC, TemporalPortals.derived(data.read(key, UUIDUtil.CODEC).orElseThrow(), "room:" + timeline.offsetX()));
         }
      }

      // RailEX is written whenever RailSX exists: it counts as 0.0 if absent, and both values are
      // shifted by the X offset.
      if (data.contains("RailSX")) {
         data.putDouble("RailSX", data.getDoubleOr("RailSX", 0.0) + timeline.offsetX());
         data.putDouble("RailEX", data.getDoubleOr("RailEX", 0.0) + timeline.offsetX());
      }

      // Controller, Delivered and the real ControllerPosition are dropped from the copy;
      // ControllerPosition is set to Long.MIN_VALUE.
      if (data.contains("ControllerPosition")) {
         data.remove("Controller");
         data.remove("Delivered");
         data.putLong("ControllerPosition", -9223372036854775808L);
      }
   }

   /**
    * Moves a creative player between the original room (era 0) and the copy (era 1). A player
    * outside both rooms is sent to the manifest spawn, shifted by offsetX for the copy. A player
    * inside one room is mirrored to the same spot in the other; with an offset of 2048, x = 10
    * becomes 2058.
    */
   public static void visit(ServerPlayer player, boolean futureRoom) {
      ServerLevel overworld = player.level();
      ChamberRuntime.State state = ChamberRuntime.state(overworld.getServer());
      ChamberTimeline timeline = TemporalPortals.timeline(overworld);
      // Nothing happens without a timeline, during a run, for a non-creative player, or while
      // PortalCarry reports the player holding something.
      if (timeline == null || state.run || !player.isCreative() || PortalCarry.holding(player) != null) return;
      int current = timeline.era(player.position());
      if (current == (futureRoom ? 1 : 0)) return;
      Vec3 origin = current < 0
         ? new Vec3((double)(state.manifest.spawn().x() + (futureRoom ? timeline.offsetX() : 0)), state.manifest.spawn().y(), state.manifest.spawn().z())
         : player.position().add(timeline.offset().scale(futureRoom ? 1.0 : -1.0));

      // Searches growing cubes of radius 0 to 8 around the origin, never below it, for the first
      // spot inside the target room where the player's box hits nothing. Inner spots are checked
      // again at every larger radius.
      for (int radius = 0; radius <= 8; radius++) {
         for (int y = 0; y <= radius; y++) {
            for (int x = -radius; x <= radius; x++) {
               for (int z = -radius; z <= radius; z++) {
                  Vec3 destination = origin.add((double)x, (double)y, (double)z);
                  if (timeline.contains(destination, futureRoom)) {
                     // The chunk is loaded first so the collision test sees the real blocks.
                     overworld.getChunk(BlockPos.containing(destination));
                     if (overworld.noCollision(player, player.getBoundingBox().move(destination.subtract(player.position())))) {
                        // The empty relative set makes the coordinates absolute, and the player's
                        // current yaw and pitch are kept.
                        player.teleportTo(overworld, destination.x, destination.y, destination.z, Set.of(), player.getYRot(), player.getXRot(), false);
                        return;
                     }
                  }
               }
            }
         }
      }

      player.sendOverlayMessage(Component.translatable("jtc.time.no_space"));
   }

   private ChamberTimelineBuilder() {
   }
}
