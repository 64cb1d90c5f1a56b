/*
 * Copies a draft chamber's room to a second spot further along X, so the copy can act as the
 * room's future era, and moves creative players between the two eras. start checks the server
 * state and stores a Job on ChamberRuntime's state. tick is called again and again with the same
 * world and moves that job forward in small slices. It checks the target area, copies blocks,
 * copies block entity data (rewritten by relocate), updates neighbours, copies cubes and then
 * saves the manifest with the new timeline. Callers read the volatile progress, done and error
 * fields, while cursor, stage and devices record where the job will resume.
 */
package net.draviria.justifylasers.chambers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.platform.EntityData;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.portal.PortalCarry;
import net.draviria.justifylasers.portal.TemporalCubes;
import net.draviria.justifylasers.portal.TemporalPortals;
import net.draviria.justifylasers.world.ChamberGenerator;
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
     * progress runs from 0 to 100, and error holds a jtc translation key that is always set
     * together with done. cursor indexes either the room volume or the devices list, depending on
     * stage. devices collects the source positions whose blocks carry block entities.
     */
    public static final class Job { public volatile ChamberTimeline timeline; public volatile int progress; public volatile boolean done; public volatile String error; private long cursor; private int stage; private final List<BlockPos> devices = new ArrayList<>(); private Job(ChamberTimeline timeline){this.timeline=timeline;} }
    public static Job start(ServerPlayer player) {
        ServerLevel world=player.level(); ChamberRuntime.State state=ChamberRuntime.state(world.getServer());
        // Only a creative player in the overworld of a draft chamber can start: no run may be
        // active, no timeline may exist yet, and the generator must be a ChamberGenerator. Every
        // failed check throws the same jtc.time.draft_only key.
        if(!player.isCreative()||world.dimension()!=Level.OVERWORLD||state==null||state.manifest==null||state.run||state.manifest.settings().timeline()!=null||!(world.getChunkSource().getGenerator() instanceof ChamberGenerator generator)) throw new IllegalStateException("jtc.time.draft_only");
        // A job that is still running is returned as it is, so a repeated request does not start a
        // second copy; a finished job gets replaced.
        if(state.timelineJob!=null&&!state.timelineJob.done) return state.timelineJob;
        ChamberTimeline timeline=ChamberTimeline.room(generator.layout()); Job job=new Job(timeline); state.timelineJob=job; return job;
    }
    // Stages: 0 checks the target area, 1 copies blocks, 2 copies block entity data, 3 updates neighbours; then cubes are copied and the manifest is saved.
    public static void tick(ServerLevel world) {
        ChamberRuntime.State state=ChamberRuntime.state(world.getServer()); Job job=state==null?null:state.timelineJob; if(job==null||job.done) return;
        // Each call does at most 4,096 steps and stops after about 6 ms, so a large room is spread
        // over many ticks. A step that only moves to the next stage also counts toward the 4,096.
        try { ChamberTimeline t=job.timeline; long total=t.volume(),deadline=System.nanoTime()+6_000_000L; for(int work=0;work++<4096&&System.nanoTime()<deadline;){
            // Stages 0 and 1 walk the source volume by cursor. In stage 0, a target block that
            // differs from what the generator would place, or that holds a block entity, moves the
            // whole copy 2,048 blocks further along X. The scan then restarts at cursor 0 on the
            // next tick. For example, a clash at offset 2,048 retries at 4,096, and a clash found
            // at 8,192 or more fails. Entities in the target area are checked only after a clean
            // scan. Stage 1 at cursor total/2 gives progress 35+17=52.
            if(job.stage<2) { if(job.cursor>=total){ if(job.stage==0&&!world.getEntities((Entity)null,t.bounds(true)).isEmpty()) throw new IllegalStateException("jtc.time.occupied"); job.stage++; job.cursor=0; continue; } BlockPos from=t.at(job.cursor++),to=from.offset(t.offsetX(),0,0); if(!world.getWorldBorder().isWithinBounds(to)) throw new IllegalStateException("jtc.time.occupied"); if(job.stage==0) { ChamberGenerator generator=(ChamberGenerator)world.getChunkSource().getGenerator(); if(!world.getBlockState(to).equals(generator.state(to.getX(),to.getY(),to.getZ()))||world.getBlockEntity(to)!=null) { if(t.offsetX()>=8_192) throw new IllegalStateException("jtc.time.occupied"); job.timeline=new ChamberTimeline(t.minX(),t.minY(),t.minZ(),t.maxX(),t.maxY(),t.maxZ(),t.offsetX()+2_048); job.cursor=0; return; } } else { BlockState block=world.getBlockState(from); world.setBlock(to,block,50); if(block.hasBlockEntity()) job.devices.add(from); } job.progress=(int)(job.stage*35+job.cursor*35/total); continue; }
            // Stage 2 copies data only for the collected positions, into the block entity that
            // setBlock created at the target, after relocate has rewritten it. A pair is skipped
            // when either side is missing. Math.max keeps an empty devices list from dividing by
            // zero.
            if(job.stage==2) { if(job.cursor>=job.devices.size()){ job.stage++; job.cursor=0; continue; } BlockPos from=job.devices.get((int)job.cursor++),to=from.offset(t.offsetX(),0,0); BlockEntity source=world.getBlockEntity(from),target=world.getBlockEntity(to); if(source!=null&&target!=null){ CompoundTag tag=GameVersion.saveBlockData(source); relocate(tag,t); GameVersion.restoreBlockData(target,tag); target.setChanged(); } job.progress=70+(int)(job.cursor*10/Math.max(1,job.devices.size())); continue; }
            // Neighbour updates run as their own pass after every block is placed, so each non-air
            // block sees finished surroundings; progress moves from 80 to 98.
            if(job.stage==3) { if(job.cursor>=total){ job.stage++; continue; } BlockPos to=t.at(job.cursor++).offset(t.offsetX(),0,0); BlockState block=world.getBlockState(to); if(!block.isAir()) world.updateNeighborsAt(to,block.getBlock()); job.progress=80+(int)(job.cursor*18/total); continue; }
            // Once the stages finish, each cube in the source area that TemporalCubes does not
            // mark eligible gets a duplicate. The duplicate loads the saved data without UUID,
            // Passengers and JustifyDropper, takes a random UUID and is placed at the original
            // position plus the offset.
            for(Entity entity:world.getEntities((Entity)null,t.bounds(false),e->e instanceof PhysicalCubeEntity&&!TemporalCubes.eligible(e))) { Entity copy=entity.getType().create(world,EntitySpawnReason.LOAD); if(copy==null) continue; CompoundTag tag=EntityData.saveWithoutId(entity,new CompoundTag()); tag.remove("UUID"); tag.remove("Passengers"); tag.remove("JustifyDropper"); EntityData.load(copy,tag); copy.setUUID(UUID.randomUUID()); copy.setPos(entity.position().add(t.offset())); world.addFreshEntity(copy); }
            // The manifest gains the timeline and the library version and is written to
            // justify-chamber.json before it replaces state.manifest. Setting done ends all later
            // ticks.
            ChamberManifest next=state.manifest.settings(state.manifest.settings().withTimeline(t)).publication(ChamberLibrary.version()); next.write(ChamberRuntime.world(world.getServer()).resolve("justify-chamber.json")); state.manifest=next; job.progress=100; job.done=true; return;
        } } catch(Exception e){ job.error=e.getMessage()!=null&&e.getMessage().startsWith("jtc.")?e.getMessage():"jtc.time.failed"; job.done=true; JustifyLasers.LOGGER.error("Could not create future room; original room was not changed",e); }
    }
    private static final Set<String> POSITIONS=Set.of("Partner","Previous","Next","P","RailA","RailB","LinkedMirror","SolarOrigin","SolarController","ChamberOrigin");
    /**
     * Recurses into nested compounds and into compounds inside lists, and iterates a copy of the
     * key set because keys can be removed. A position key stored as a long is shifted when it lies
     * inside the source room and dropped otherwise; for example, (10,64,5) at offset 2,048 becomes
     * (2058,64,5). A Link UUID is replaced by the one TemporalPortals.derived gives for it and
     * "room:" plus the offset. RailSX and RailEX shift by the offset. A tag that has
     * ControllerPosition loses Controller and Delivered and gets Long.MIN_VALUE.
     */
    public static void relocate(CompoundTag tag,ChamberTimeline t) { for(String key:List.copyOf(tag.keySet())){ Tag value=tag.get(key); if(value instanceof CompoundTag compound) relocate(compound,t); else if(value instanceof ListTag list) for(Tag item:list) if(item instanceof CompoundTag listCompound) relocate(listCompound,t); if(POSITIONS.contains(key)&&value instanceof LongTag){ BlockPos p=BlockPos.of(tag.getLongOr(key,0)); if(t.contains(Vec3.atCenterOf(p),false)) tag.putLong(key,p.offset(t.offsetX(),0,0).asLong()); else tag.remove(key); } if(key.equals("Link")&&tag.read(key,UUIDUtil.CODEC).isPresent()) tag.store(key,UUIDUtil.CODEC,TemporalPortals.derived(tag.read(key,UUIDUtil.CODEC).orElseThrow(),"room:"+t.offsetX())); } if(tag.contains("RailSX")){ tag.putDouble("RailSX",tag.getDoubleOr("RailSX",0)+t.offsetX()); tag.putDouble("RailEX",tag.getDoubleOr("RailEX",0)+t.offsetX()); } if(tag.contains("ControllerPosition")){ tag.remove("Controller"); tag.remove("Delivered"); tag.putLong("ControllerPosition",Long.MIN_VALUE); } }
    public static void visit(ServerPlayer player,boolean future) {
        // Returns without acting if there is no timeline, a run is active, the player is not in
        // creative or is carrying something, or the player is already in the requested era (1 for
        // future, 0 for past). From outside both eras the aim is the manifest spawn, shifted for
        // the future. Otherwise the aim is the player's position moved forward or back by the
        // offset.
        ServerLevel world=player.level(); ChamberRuntime.State state=ChamberRuntime.state(world.getServer()); ChamberTimeline t=TemporalPortals.timeline(world); if(t==null||state.run||!player.isCreative()||PortalCarry.holding(player)!=null||t.era(player.position())==(future?1:0)) return; int era=t.era(player.position()); Vec3 pos=era<0?new Vec3(state.manifest.spawn().x()+(future?t.offsetX():0),state.manifest.spawn().y(),state.manifest.spawn().z()):player.position().add(t.offset().scale(future?1:-1));
        // Searches cubes of growing radius up to 8 around the aim, only at or above its height. A
        // candidate must lie in the target era and fit the player's box, and its chunk is loaded
        // before the collision test. Radius 0 tests the aim itself, and the teleport keeps the
        // player's rotation.
        for(int radius=0;radius<=8;radius++) for(int y=0;y<=radius;y++) for(int x=-radius;x<=radius;x++) for(int z=-radius;z<=radius;z++) { Vec3 candidate=pos.add(x,y,z); if(t.contains(candidate,future)){ world.getChunk(BlockPos.containing(candidate)); if(world.noCollision(player,player.getBoundingBox().move(candidate.subtract(player.position())))){ player.teleportTo(world,candidate.x,candidate.y,candidate.z,Set.of(),player.getYRot(),player.getXRot(),false); return; } } }
        player.sendOverlayMessage(Component.translatable("jtc.time.no_space"));
    }
    private ChamberTimelineBuilder(){}
}
