/*
 * Lists the tube shapes in local coordinates, each with port 0 at the origin facing NORTH and the
 * tube running toward +z. Quarter bends of radius 2 to 12 end at (r,0,r) facing EAST; the straight
 * pieces end on the z axis, and TEE and CROSS add branches at z = 2. Each kind supplies its ports,
 * a bounding box and the distance from a point to its centreline, and builds TubePath objects
 * between two ports.
 */
package net.draviria.justifylasers.loader.neoforge.tube;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public enum TubeKind {
  STRAIGHT("vactube_128_straight",0.0), BEND_1("vactube_90deg_01",2.0), BEND_2("vactube_90deg_02",4.0), BEND_3("vactube_90deg_03",6.0),
  BEND_4("vactube_90deg_04",8.0), BEND_5("vactube_90deg_05",10.0), BEND_6("vactube_90deg_06",12.0), TEE("vactube_tjunction",0.0), CROSS("vactube_crossroads",0.0), CONNECTOR("vactube_connector",0.0);

  public record Port(Vec3 center, Direction outward) {}
  /**
   * A non-zero radius marks a quarter bend, and the methods below test radius > 0 to pick bend
   * geometry.
   */
  public final String id; public final double radius; private volatile List<Port> ports; TubeKind(String id,double r){this.id=id;radius=r;}
  /**
   * Built on the first call and reused after that; two threads racing on the first call may each
   * build an equal list.
   */
  public List<Port> ports(){List<Port> cached=ports;if(cached!=null)return cached;return ports=createPorts();}
  private List<Port> createPorts(){Port first=new Port(Vec3.ZERO,Direction.NORTH);if(radius>0)return List.of(first,new Port(new Vec3(radius,0,radius),Direction.EAST));Port last=new Port(new Vec3(0,0,this==CONNECTOR?.5:4),Direction.SOUTH); if(this==TEE)return List.of(first,last,new Port(new Vec3(6,0,2),Direction.EAST)); if(this==CROSS)return List.of(first,last,new Port(new Vec3(6,0,2),Direction.EAST),new Port(new Vec3(-6,0,2),Direction.WEST)); return List.of(first,last);}
  public AABB bounds(){ if(radius>0)return new AABB(-1.7,-1.7,0,radius,1.7,radius+1.7); return new AABB(this==CROSS?-6:-1.72,-1.72,0,this==TEE||this==CROSS?6:1.72,1.72,this==CONNECTOR?.5:4);}
  /**
   * For a bend, the centreline is a quarter circle about (r,0,0). For example, radius 2 and point
   * (2,0,2) give angle π/2, nearest centre (2,0,2) and distance 0. Other kinds use the distance to
   * the main segment, and to the crossbar as well for TEE and CROSS.
   */
  public double axisDistance(Vec3 point){ if(radius>0){double angle=Mth.clamp(Math.atan2(point.z,radius-point.x),0,Math.PI/2);return point.distanceTo(new Vec3(radius*(1-Math.cos(angle)),0,radius*Math.sin(angle)));} double d=segmentDistance(point,Vec3.ZERO,new Vec3(0,0,this==CONNECTOR?.5:4)); if(this==TEE||this==CROSS)d=Math.min(d,segmentDistance(point,new Vec3(this==CROSS?-6:0,0,2),new Vec3(6,0,2))); return d; }
  private static double segmentDistance(Vec3 point, Vec3 start, Vec3 end) { Vec3 direction=end.subtract(start); return point.distanceTo(start.add(direction.scale(Mth.clamp(point.subtract(start).dot(direction)/direction.lengthSqr(),0,1)))); }
  public TubePath path(int entrance, int exit){return new TubePath(this,entrance,exit);}
}
