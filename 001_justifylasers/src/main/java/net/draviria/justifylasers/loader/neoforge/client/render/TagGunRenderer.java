/*
 * Drives the client-side animation of the tag gun from per-player, per-hand state that holds an
 * eased grab amount and a locally predicted shot time. tick() updates that state each client tick,
 * and predictShot() updates it when the local player fires. frame() merges the state with the shot
 * stored in the stack's data into grab, pump, recoil and color, which renderFirstPerson() and
 * renderItem() pass to draw(). withItemVisual() and withEntity() set static context only while a
 * nested draw runs and restore the previous value afterward, so calls can nest. All state is
 * cleared when the client level changes and trimmed to the level's players each tick.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.item.TagGunItem;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class TagGunRenderer {

    /**
     * Keyed by entity UUID; each array holds one State per InteractionHand, indexed by the hand's
     * ordinal.
     */
    private static final Map<UUID, State[]> STATES = new HashMap<>();
    /**
     * Level seen on the last tick, compared by reference so any change, including to or from null,
     * clears STATES.
     */
    private static Object world;

    /**
     * previousGrab and grab are the grab amounts at the last two ticks, which frame()
     * interpolates; predictedShot is the game time of a local prediction, Long.MIN_VALUE when
     * there is none; right is that shot's channel; identity is the stack identity the state
     * belongs to.
     */
    private static final class State{
        float previousGrab;
        float grab;
        long predictedShot=Long.MIN_VALUE;
        boolean right;
        UUID identity;
    }

    /**
     * grab runs from 0 to 1, pump and recoil come from pump() and recoil(), and color is the RGB
     * of the gun kind.
     */
    public record Frame(float grab, float pump, float recoil, int color){}

    public record ItemVisual(Frame frame, float time, boolean held, boolean carrying){}

    /**
     * While non-null, renderItem() and draw() read frame, time and carrying from here instead of
     * computing them.
     */
    private static ItemVisual itemVisual;

    /**
     * A null owner gives a frame with no motion, time 0, and held and carrying false.
     */
    public static ItemVisual extractItem(LivingEntity owner, InteractionHand hand, ItemStack stack, float delta){
        return new ItemVisual(frame(owner, hand, stack, delta), owner == null ? 0 : owner.tickCount + delta,
                owner != null, owner != null && PortalNetwork.held(owner.level()).containsKey(owner.getUUID()));
    }

    /**
     * The finally block restores the outer visual even if draw throws.
     */
    public static void withItemVisual(ItemVisual visual, Runnable draw){
        ItemVisual previous = itemVisual;
        itemVisual = visual;
        try{
            draw.run();
        }finally{
            itemVisual = previous;
        }
    }

    public static void register(){
        // The model is chosen per stack from the current setting; channel "right" colors with the
        // right kind, and every other channel with the left.
        ResourceItemMeshes.registerMaterials(ModPortals.TAG_GUN, stack -> net.draviria.justifylasers.loader.neoforge.platform.GameVersion.id("justify_portal_gun",
                "models/item/" + (ClientSettings.get().tagGunModel==ClientSettings.PortalGunModel.REALISTIC?"tag_gun_realistic":"tag_gun") + ".json"),
                (stack,channel)->TagGunItem.kind(stack,channel.equals("right")).rgb);
    }

    private static State[] states(LivingEntity entity){
        // Also reached from frame() for non-player entities, whose entries tick() drops because it
        // keeps only players.
        return STATES.computeIfAbsent(entity.getUUID(), id->new State[]{new State(),new State()});
    }

    private static boolean weapon(ItemStack stack){
        return stack.getItem() instanceof PortalGunItem || stack.getItem() instanceof TagGunItem;
    }

    // Resets the animation state whenever the held gun changes.
    private static void identity(State state, ItemStack stack){
        // A stack that is not a TagGunItem resets the state on every call, so that hand stays at
        // zero; the identity is still recorded.
        UUID id = TagGunItem.identity(stack);
        if(!Objects.equals(state.identity, id) || !(stack.getItem() instanceof TagGunItem)){
            state.predictedShot = Long.MIN_VALUE;
            state.grab = 0;
            state.previousGrab = 0;
        }
        state.identity = id;
    }

    public static void tick(Minecraft client){
        if(world!=client.level){
            STATES.clear();
            world=client.level;
        }
        // STATES is cleared before this return, so leaving a level frees state. While paused,
        // nothing eases and nothing is pruned.
        if(client.level==null || client.isPaused()) return;
        HashSet<UUID> live=new HashSet<>();
        for(AbstractClientPlayer player : client.level.players()){
            live.add(player.getUUID());
            State[] states=states(player);
            boolean carrying=PortalNetwork.held(client.level).containsKey(player.getUUID());
            // The main hand wins when both hands hold a gun; the off hand is the default, but the
            // target below still needs a TagGunItem.
            InteractionHand carryHand=weapon(player.getMainHandItem()) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            for(InteractionHand hand : InteractionHand.values()){
                State state=states[hand.ordinal()];
                ItemStack stack=player.getItemInHand(hand);
                // Runs before grab is copied, so a reset zeroes both values and the new gun does
                // not interpolate from the old one.
                identity(state,stack);
                state.previousGrab=state.grab;
                // Ease the grab amount toward its target and snap once close enough.
                float target=(stack.getItem() instanceof TagGunItem) && carrying && hand==carryHand ? 1 : 0;
                // From 0 toward 1 this gives 0.28, 0.4816, 0.6268; the gap shrinks by 0.72 per
                // tick and falls under 0.002 after 19 ticks.
                state.grab=Mth.lerp(0.28F,state.grab,target);
                if(Math.abs(state.grab-target)<0.002F) state.grab=target;
            }
        }
        // Removes players that left the level, along with entries frame() made for other entities.
        STATES.keySet().retainAll(live);
    }

    public static void predictShot(Minecraft client, InteractionHand hand, boolean right){
        // No prediction for spectators, players who cannot build, or a player who is already
        // carrying something.
        if(client.player==null || client.level==null || client.player.isSpectator() || !client.player.mayBuild() || PortalNetwork.held(client.level).containsKey(client.player.getUUID())) return;
        ItemStack stack=client.player.getItemInHand(hand);
        if(!(stack.getItem() instanceof TagGunItem)) return;
        State state=states(client.player)[hand.ordinal()];
        identity(state,stack);
        long now=client.level.getGameTime();
        // Ignore the shot if either hand already predicted one within the last two ticks.
        for(State other:states(client.player)) if(other.predictedShot!=Long.MIN_VALUE && now-other.predictedShot>=0 && now-other.predictedShot<2) return;
        // frame() prefers this over the stack's stored shot time as long as it is not older.
        state.predictedShot=now;
        state.right=right;
    }

    public static float pump(double age){
        // Zero outside the open range (0,2), and for NaN or infinite ages. Inside, sin² peaks at 1
        // at age 1; age 0.5 gives 0.5.
        if(!Double.isFinite(age) || age<=0 || age>=2) return 0;
        double wave=Math.sin(Math.PI*age/2);
        return (float)(wave*wave);
    }

    public static float recoil(double age){
        if(!Double.isFinite(age) || age<=0 || age>=2) return 0;
        // Rises fast, then decays to 0 at age 2; age 0.5 gives phase 0.25, and sin(π/4)·e^-0.65 ≈
        // 0.707·0.522 ≈ 0.369.
        double phase=age/2;
        return (float)(Math.sin(Math.PI*phase)*Math.exp(-phase*2.6));
    }

    public static Frame frame(LivingEntity entity, InteractionHand hand, ItemStack stack, float delta){
        CompoundTag data=GameVersion.itemData(stack);
        boolean right=data.getBooleanOr("TagRight",false);
        // Without an entity there is no state, so only the stored channel's color is used.
        if(entity==null) return new Frame(0,0,0,TagGunItem.kind(stack,right).rgb);
        State state=states(entity)[hand.ordinal()];
        identity(state,stack);
        // The stored time counts only when TagHasFired is set.
        long fired=data.getBooleanOr("TagHasFired",false)?data.getLongOr("TagFiredAt",0):Long.MIN_VALUE;
        // A prediction wins ties with the stored time, which covers the gap before the server's
        // shot reaches the stack.
        if(state.predictedShot!=Long.MIN_VALUE && state.predictedShot>=fired){
            fired=state.predictedShot;
            right=state.right;
        }
        // With no shot, age 100 lies outside (0,2), so pump and recoil are 0. A shot fired at 500,
        // seen at game time 501 with delta 0.25, gives age 1.25.
        double age=fired==Long.MIN_VALUE?100:entity.level().getGameTime()-fired+(double)delta;
        // Grab is interpolated between the last two ticks by the partial tick.
        return new Frame(Mth.lerp(delta,state.previousGrab,state.grab),pump(age),recoil(age),TagGunItem.kind(stack,right).rgb);
    }

    /**
     * Set by withEntity() so that third-person renderItem() calls know whose hand is drawn.
     */
    private static LivingEntity renderedEntity;
    private static InteractionHand renderedHand;

    public static void withEntity(LivingEntity entity, InteractionHand hand, Runnable render){
        LivingEntity previousEntity=renderedEntity;
        InteractionHand previousHand=renderedHand;
        renderedEntity=entity;
        renderedHand=hand;
        try{
            render.run();
        }finally{
            renderedEntity=previousEntity;
            renderedHand=previousHand;
        }
    }

    public static void renderFirstPerson(AbstractClientPlayer player, ItemStack stack, InteractionHand hand, float delta, float equip, PoseStack matrices, ModelDrawSource consumers, int light){
        // Without a shader pack every material is drawn in one pass. With one, the solid-hand
        // setting picks the opaque or translucent pass, and arms and bolts are skipped in the
        // translucent pass.
        ResourceItemMeshes.MaterialPass pass=!IrisCompatibility.isShaderPackInUse() ? ResourceItemMeshes.MaterialPass.ALL
                : IrisCompatibility.renderSolidHand() ? ResourceItemMeshes.MaterialPass.OPAQUE : ResourceItemMeshes.MaterialPass.TRANSLUCENT;
        matrices.pushPose();
        try{
            Frame frame = frame(player,hand,stack,delta);
            ClientSettings.PortalGunPose pose=ClientSettings.get().tagGunPose();
            float lens=(float)pose.lensScale();
            // Scales only x and y of the pose matrix, before the weapon pose is applied.
            matrices.last().pose().scale(lens,lens,1);
            LaserGunRenderer.weaponPose(player,hand,delta,equip,0,0,0,matrices);
            // The trigger arm is the arm holding this hand's item; sign mirrors the x offsets, yaw
            // and roll for the left arm.
            HumanoidArm trigger=hand==InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
            int sign=trigger==HumanoidArm.RIGHT ? 1 : -1;
            double time=player.tickCount+delta;
            // A slight idle sway, plus a push back of 0.1 at full recoil; the pitch below gains 3°
            // per unit of recoil and drops 2° at full grab.
            matrices.translate(sign*pose.x,pose.y+Math.sin(time*0.095)*0.003,pose.z+0.1*frame.recoil);
            matrices.mulPose(Axis.YP.rotationDegrees((float)(sign*pose.yaw)));
            matrices.mulPose(Axis.XP.rotationDegrees((float)pose.pitch+3*frame.recoil-2*frame.grab));
            matrices.mulPose(Axis.ZP.rotationDegrees((float)(sign*pose.roll+Math.sin(time*0.075)*0.22)));
            matrices.scale((float)pose.scale,(float)pose.scale,(float)pose.scale);
            // The second arm is drawn only when the other hand is empty.
            if(pass!=ResourceItemMeshes.MaterialPass.TRANSLUCENT && !player.isInvisible()){
                LaserGunRenderer.drawArm(player,trigger,new Vec3(sign*0.06,-0.36,0.74),new Vec3(0,-0.15,0.17),matrices,consumers,light);
                if(player.getItemInHand(hand==InteractionHand.MAIN_HAND?InteractionHand.OFF_HAND:InteractionHand.MAIN_HAND).isEmpty())
                    LaserGunRenderer.drawArm(player,trigger.getOpposite(),new Vec3(sign*-0.52,-0.31,0.31),new Vec3(sign*-0.07,-0.11,-0.13),matrices,consumers,light);
            }
            // Shrinks the unit-cube model and moves its center to the origin.
            matrices.scale(0.64F,0.64F,0.64F);
            matrices.translate(-0.5,-0.5,-0.5);
            draw(stack,frame,(float)time,player,matrices,consumers,light,OverlayTexture.NO_OVERLAY,pass);
        }finally{
            matrices.popPose();
        }
    }

    public static void renderItem(ItemStack stack, ItemDisplayContext mode, PoseStack matrices, ModelDrawSource consumers, int light, int overlay){
        float delta=RenderVersion.tickDelta(Minecraft.getInstance());
        // Only third-person contexts use the entity from withEntity(); all others pass null, which
        // gives a motionless frame.
        LivingEntity entity=mode==ItemDisplayContext.THIRD_PERSON_LEFT_HAND || mode==ItemDisplayContext.THIRD_PERSON_RIGHT_HAND ? renderedEntity : null;
        Frame frame=itemVisual!=null ? itemVisual.frame() : frame(entity,entity!=null && renderedHand!=null ? renderedHand : InteractionHand.MAIN_HAND,stack,delta);
        matrices.pushPose();
        try{
            // Recoil and grab tilt around the block center only when the item is held.
            if(entity!=null || itemVisual!=null && itemVisual.held()){
                matrices.translate(0.5,0.5,0.5+0.09*frame.recoil);
                matrices.mulPose(Axis.XP.rotationDegrees(3*frame.recoil-2*frame.grab));
                matrices.translate(-0.5,-0.5,-0.5);
            }
            // Time comes from the visual if one is set, otherwise from the entity's ticks,
            // otherwise 0.
            draw(stack,frame,itemVisual!=null ? itemVisual.time() : entity==null ? 0 : entity.tickCount+delta,entity,matrices,consumers,light,overlay,ResourceItemMeshes.MaterialPass.ALL);
        }finally{
            matrices.popPose();
        }
    }

    private static void draw(ItemStack stack, Frame frame, float time, LivingEntity owner, PoseStack matrices, ModelDrawSource consumers, int light, int overlay, ResourceItemMeshes.MaterialPass pass){
        // rig may be null; in that case only the mesh is drawn.
        ItemMeshRig.Pose rig=ResourceItemMeshes.pose(stack,frame.grab,frame.pump);
        ResourceItemMeshes.render(stack,matrices,consumers,light,overlay,rig,-1,pass);
        // Bolts need a non-translucent pass, a rig, and a grab of at least 0.025.
        if(pass==ResourceItemMeshes.MaterialPass.TRANSLUCENT || rig==null || frame.grab<0.025F) return;
        if(!(itemVisual!=null ? itemVisual.carrying() : owner!=null && PortalNetwork.held(owner.level()).containsKey(owner.getUUID()))) return;
        Optional<Vec3> left=rig.socket("carryLeft"), right=rig.socket("carryRight"), muzzle=rig.socket("muzzle");
        // All three sockets are required.
        if(left.isEmpty() || right.isEmpty() || muzzle.isEmpty()) return;
        // Both bolts end 0.22 behind the muzzle on z; seeds 0 and 5 keep their jitter out of step.
        bolt(matrices,consumers,left.get(),muzzle.get().add(0,0,-0.22),time,0,frame.grab);
        bolt(matrices,consumers,right.get(),muzzle.get().add(0,0,-0.22),time,5,frame.grab);
    }

    // Draws a jittering lightning bolt from a to b as two crossed ribbons.
    private static void bolt(PoseStack matrices, ModelDrawSource consumers, Vec3 a, Vec3 b, float time, int seed, float strength){
        Vec3 axis=b.subtract(a).normalize();
        // right is perpendicular to the bolt and world up, and up completes the frame, so jitter
        // and ribbons lie across the bolt.
        Vec3 right=axis.cross(new Vec3(0,1,0)).normalize();
        Vec3 up=axis.cross(right);
        Vec3 previous=a;
        VertexConsumer buffer=consumers.getBuffer(IrisCompatibility.isShaderPackInUse()?LaserRenderLayers.SHADER_EMISSION:LaserRenderLayers.BEAM_GLOW);
        for(int i=1;i<=8;i++){
            // The envelope is 0 at both ends, pinning the bolt to a and b, and reaches 0.025 at
            // the midpoint t=0.5.
            double t=i/8.0,envelope=Math.sin(t*Math.PI)*0.025;
            Vec3 next=a.lerp(b,t).add(right.scale(Math.sin(time*2.7+i*5.3+seed)*envelope)).add(up.scale(Math.sin(time*3.1+i*9.7+seed)*envelope));
            // One quad per segment in each of the two planes; the half-width of 0.006·strength
            // thins the bolt as grab fades.
            for(Vec3 normal:new Vec3[]{right,up}){
                Vec3 width=normal.scale(0.006*strength);
                for(Vec3 p:new Vec3[]{previous.add(width),previous.subtract(width),next.subtract(width),next.add(width)}){
                    // Normals go through the current normal matrix so lighting follows the pose.
                    Vector3f n=matrices.last().normal().transform(new Vector3f((float)normal.x,(float)normal.y,(float)normal.z));
                    // Fixed color, UV and light values, with no overlay.
                    RenderVersion.entityVertex(buffer,matrices.last().pose(),(float)p.x,(float)p.y,(float)p.z,0xFFE9FAF3,0.5F,0.5F,OverlayTexture.NO_OVERLAY,15728880,n.x,n.y,n.z);
                }
            }
            previous=next;
        }
    }

    private TagGunRenderer(){

    }

}
