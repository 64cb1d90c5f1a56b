/*
 * Poses a jointed arm whose end follows a panel matrix: apply solves joint positions between a
 * fixed anchor and the panel-transformed end pivot, then writes one matrix per named bone into
 * out. Link bones get rigid maps from rest to solved segments, base bones share one translation,
 * and panel bones get copies of panel.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Position-only FABRIK solve, then exact local-frame bone transforms from the export's rest-pose pivots. */
final class ArmKinematics {
    private static final String PREFIX="arm64x64_export";
    private static final Vector3f[] REST={pt(12.286315,-45.695671),pt(-3.220155,-60.159527),pt(-14.812862,-48.938296),pt(1.838844,-34.457253),pt(23.751107,-18.210461)};
    /**
     * Export units are 64 per block; the export's z becomes height, and depth is fixed at .5.
     */
    private static Vector3f pt(double x,double z){return new Vector3f((float)(x/64+.5),(float)(z/64+1.033161086),.5f);}
    /**
     * Uses a shortest-arc rotation, so roll about the segment is left uncontrolled.
     */
    private static Matrix4f rigid(Vector3f a,Vector3f aEnd,Vector3f b,Vector3f bEnd){Vector3f d=new Vector3f(aEnd).sub(a).normalize(),e=new Vector3f(bEnd).sub(b).normalize();return new Matrix4f().translation(b).rotate(new Quaternionf().rotationTo(d,e)).translate(-a.x,-a.y,-a.z);}
    private static void constrain(Vector3f p){ p.x=Math.max(.14f,Math.min(.88f,p.x));p.y=Math.max(.14f,p.y);p.z=Math.max(.14f,Math.min(.86f,p.z));}
    /**
     * An out-of-reach target stretches the first segment by the gap plus .16 (a reach of 1.2
     * against a chain of 1.0 adds .36). Inner joints start on the anchor-target line with x set to
     * .20 or .65 to bias the bend.
     */
    static void apply(Map<String,Matrix4f> out,Matrix4f panel){Vector3f anchor=new Vector3f(.30f,.27f,.5f),target=panel.transformPosition(new Vector3f(REST[4]));float[] len=new float[4];float total=0;for(int i=0;i<4;i++){len[i]=REST[i].distance(REST[i+1]);total+=len[i];}len[0]+=Math.max(0,anchor.distance(target)-total+.16f);Vector3f[] j=new Vector3f[5];j[0]=new Vector3f(anchor);j[4]=new Vector3f(target);for(int i=1;i<4;i++){j[i]=new Vector3f(anchor).lerp(target,i/4f);j[i].x=i==2?.20f:.65f;constrain(j[i]);}
        // Each of the 48 backward-forward passes clamps only the inner joints; coincident joints
        // get a fixed direction so normalize never gets a near-zero vector.
        Vector3f d=new Vector3f();for(int iter=0;iter<48;iter++){j[4].set(target);for(int i=3;i>=0;i--){d.set(j[i]).sub(j[i+1]);if(d.lengthSquared()<1e-10)d.set(-1,0,0);j[i].set(j[i+1]).add(d.normalize(len[i]));if(i>0)constrain(j[i]);}j[0].set(anchor);for(int i=1;i<5;i++){d.set(j[i]).sub(j[i-1]);if(d.lengthSquared()<1e-10)d.set(0,1,0);j[i].set(j[i-1]).add(d.normalize(len[i-1]));if(i<4)constrain(j[i]);}}
        j[4].set(target);Matrix4f root=new Matrix4f().translation(new Vector3f(anchor).sub(REST[0]));for(String b:new String[]{"_root","_01","_02","2a","_03Z","_03Y"})out.put(PREFIX+b,root);out.put(PREFIX+"_03X",rigid(REST[0],REST[1],j[0],j[1]));out.put(PREFIX+"_04_telescope",rigid(REST[1],REST[0],j[1],j[0]));out.put(PREFIX+"_05",rigid(REST[1],REST[2],j[1],j[2]));out.put(PREFIX+"_06",rigid(REST[2],REST[3],j[2],j[3]));out.put(PREFIX+"_08",rigid(REST[3],REST[4],j[3],j[4]));out.put(PREFIX+"_09",rigid(REST[4],REST[3],j[4],j[3]));for(String b:new String[]{"_010","_011","_012","_013"})out.put(PREFIX+b,new Matrix4f(panel));
        Vector3f axis=new Vector3f(j[1]).sub(j[0]).normalize();Quaternionf q=new Quaternionf().rotationTo(new Vector3f(0,1,0),axis);out.put("actuator_start",new Matrix4f().translation(j[0]).rotate(q).translate(-.692f,-.284f,-.5f));out.put("actuator_end",new Matrix4f().translation(j[1]).rotate(q).translate(-.692f,-.354f,-.5f));}
    private ArmKinematics(){}
}
