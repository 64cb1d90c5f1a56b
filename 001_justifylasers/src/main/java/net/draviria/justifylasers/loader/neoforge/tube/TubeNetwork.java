/*
 * Keeps a per-level spatial index of vacuum tubes by 16-block section, so that entities can find
 * the tube carrying them. track lists a tube in every section its bounds, grown by 3 blocks,
 * overlap; remove takes it out, and near returns the live tubes listed for one section. flow finds
 * the tube and path that best fit an entity's centre and caches that choice in the entity's State.
 * The entity then stays with that tube until it leaves the path, and Flow turns the choice into a
 * velocity for each tick.
 */
package net.draviria.justifylasers.loader.neoforge.tube;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelMotion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TubeNetwork {
  /**
   * Weak keys let unloaded levels drop out of the map; the synchronized wrapper covers only this
   * outer map, not each Index.
   */
  private static final Map<Level, Index> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());
  private static final class Index { final Map<Long,Map<BlockPos,WeakReference<VacuumTubeBlockEntity>>> cells=new HashMap<>(); final Map<BlockPos,List<Long>> roots=new HashMap<>(); }
  /**
   * A tube already listed at its position as the same object is left alone, while a different
   * object at that position first has its stale entry removed. For example, an inflated box
   * running from x 5 to 40 covers sections 0, 1 and 2 on that axis.
   */
  public static void track(VacuumTubeBlockEntity tube){ if (tube.getLevel()==null||tube.isRemoved()) return; Index index=WORLDS.computeIfAbsent(tube.getLevel(),w->new Index()); if(index.roots.containsKey(tube.getBlockPos())){List<Long> keys=index.roots.get(tube.getBlockPos());WeakReference<VacuumTubeBlockEntity> ref=index.cells.get(keys.get(0)).get(tube.getBlockPos());if(ref!=null&&ref.get()==tube)return;remove(tube);}AABB box=tube.bounds().inflate(3);ArrayList<Long> keys=new ArrayList<>();WeakReference<VacuumTubeBlockEntity>ref=new WeakReference<>(tube);for(int x=(int)Math.floor(box.minX/16);x<=Math.floor(box.maxX/16);x++)for(int y=(int)Math.floor(box.minY/16);y<=Math.floor(box.maxY/16);y++)for(int z=(int)Math.floor(box.minZ/16);z<=Math.floor(box.maxZ/16);z++){long k=SectionPos.asLong(x,y,z);keys.add(k);index.cells.computeIfAbsent(k,kk->new HashMap<>()).put(tube.getBlockPos(),ref);}index.roots.put(tube.getBlockPos(),List.copyOf(keys)); }
  public static void remove(VacuumTubeBlockEntity tube){Index index=WORLDS.get(tube.getLevel());if(index==null)return;List<Long> keys=index.roots.remove(tube.getBlockPos());if(keys==null)return;for(long k:keys){Map<BlockPos,WeakReference<VacuumTubeBlockEntity>> cell=index.cells.get(k);if(cell!=null){cell.remove(tube.getBlockPos());if(cell.isEmpty())index.cells.remove(k);}}}
  /**
   * Only the one section containing the point is looked up, which the 3-block growth in track
   * makes up for. Entries are skipped if collected, removed, in an unloaded chunk, or no longer
   * the block entity at their position.
   */
  public static List<VacuumTubeBlockEntity> near(Level world, Vec3 at){ Index index=WORLDS.get(world);if(index==null)return List.of();Map<BlockPos,WeakReference<VacuumTubeBlockEntity>> cell=index.cells.get(SectionPos.asLong((int)Math.floor(at.x/16),(int)Math.floor(at.y/16),(int)Math.floor(at.z/16)));if(cell==null)return List.of();ArrayList<VacuumTubeBlockEntity>result=new ArrayList<>();for(WeakReference<VacuumTubeBlockEntity>ref:cell.values()){VacuumTubeBlockEntity tube=ref.get();if(tube!=null&&!tube.isRemoved()&&world.hasChunkAt(tube.getBlockPos())&&world.getBlockEntity(tube.getBlockPos())==tube)result.add(tube);}return result; }
  /**
   * A port counts as connected when another nearby tube has a port within 0.01 blocks of it facing
   * the opposite way.
   */
  public static boolean connected(VacuumTubeBlockEntity tube,int port){Vec3 at=tube.port(port);Direction normal=tube.portNormal(port);for(VacuumTubeBlockEntity other:near(tube.getLevel(),at)){if(other==tube)continue;for(int i=0;i<other.kind().ports().size();i++)if(other.portNormal(i)==normal.getOpposite()&&other.port(i).distanceToSqr(at)<1.0E-4)return true;}return false;}

  /**
   * Per-entity cache of the chosen tube and path; age starts at Integer.MIN_VALUE so the first
   * call never matches a tick count.
   */
  public static final class State { WeakReference<VacuumTubeBlockEntity> owner; TubePath path; int age=Integer.MIN_VALUE; Vec3 position; Flow cached; }
  /**
   * speed() is divided by 20 to give a step per tick. If the chunk 1.5 blocks past the exit is
   * unloaded, the target is held back so the entity stops half its larger size plus 0.15 before
   * the end. The limit passed to approach is the step plus up to 0.3 and never below 0.12; for
   * example, speed 4 and 1 block from target give 0.2 + 0.15 = 0.35.
   */
  public record Flow(VacuumTubeBlockEntity tube,TubePath path,double along,Vec3 center){public Vec3 velocity(Entity entity){double speed=tube.speed()/20.0;double next=along+speed;Vec3 end=tube.port(path.exit);BlockPos endBlock=BlockPos.containing(end.add(Vec3.atLowerCornerOf(tube.portNormal(path.exit).getUnitVec3i()).scale(1.5)));if(!entity.level().hasChunkAt(endBlock))next=Math.min(next,path.length()-Math.max(entity.getBbWidth(),entity.getBbHeight())*.5-.15);Vec3 target=tube.toWorld(path.point(next));Vec3 offset=target.subtract(center);return FunnelMotion.approach(Vec3.ZERO,offset,Math.max(.12,speed+Math.min(.3,offset.length()*.15)));}}
  /**
   * Returns null early when the entity's block section holds no tubes. Otherwise the entity must
   * be a FunnelMotion.Carrier, whose funnel state holds the State used here.
   */
  public static Flow flow(Entity entity){Index index=WORLDS.get(entity.level());BlockPos pos=entity.blockPosition();return index!=null&&index.cells.containsKey(SectionPos.asLong(pos.getX()>>4,pos.getY()>>4,pos.getZ()>>4))?flow(entity,((FunnelMotion.Carrier)entity).justifylasers$funnelState().tube):null;}
  /**
   * Entities wider than 2.2 or taller than 2.8 are never carried, and repeat calls in the same
   * tick at the same centre reuse the cached Flow. The current tube is kept under looser limits
   * (-2.1 to length + 0.55 along it, 1.4 radial) than a new tube must meet (-2 to length + 0.1,
   * 1.3 radial). In the search, every entry except the output is tried, and points behind a
   * connected entrance are skipped. The score adds 0.1 per block behind the entrance, so radial
   * 0.5 at along -1 scores 0.6.
   */
  public static Flow flow(Entity entity,State state){ if (entity.getBbWidth()>2.2||entity.getBbHeight()>2.8) return null; Vec3 center=entity.getBoundingBox().getCenter(); if(state.age==entity.tickCount&&state.position!=null&&state.position.distanceToSqr(center)<1.0E-4)return state.cached; state.age=entity.tickCount;state.position=center;state.cached=null; VacuumTubeBlockEntity old=state.owner==null?null:state.owner.get(); if(old!=null&&!old.isRemoved()&&old.getLevel()==entity.level()&&old.active()&&old.output()==state.path.exit){ Vec3 local=old.toLocal(center);double along=state.path.nearest(local); if(along>=-2.1&&along<=state.path.length()+.55&&local.distanceTo(state.path.point(along))<1.4) return state.cached=new Flow(old,state.path,along,center); } state.owner=null;state.path=null; double best=Double.POSITIVE_INFINITY; for(VacuumTubeBlockEntity tube:near(entity.level(),center))for(;true;){ if(!tube.active())break; Vec3 local=tube.toLocal(center);int exit=tube.output(); for(int entry=0;entry<tube.kind().ports().size();entry++){ if(entry==exit)continue; TubePath path=tube.path(entry,exit);double along=path.nearest(local);double radial=local.distanceTo(path.point(along)); if(along<-2||along>path.length()+.1||radial>1.3||(along<-.05&&connected(tube,entry)))continue; double score=radial+Math.max(0,-along)*.1; if(score<best){best=score;state.owner=new WeakReference<>(tube);state.path=path;state.cached=new Flow(tube,path,along,center);} } break; } return state.cached;}
  private TubeNetwork(){}
}
