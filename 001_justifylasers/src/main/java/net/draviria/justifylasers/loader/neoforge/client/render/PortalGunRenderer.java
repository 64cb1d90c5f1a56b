/*
 * Draws the portal gun on the client and predicts its shots locally before the server confirms
 * them. A two-slot state per player, one slot per hand, is advanced by tick on each client tick:
 * it eases the grab pose, notices gun resets and drops predictions that no longer apply. frame
 * combines that state with the fired and reset stamps stored on the item into ages and curve
 * values. First-person and item rendering both draw from that result. Rendering reads static
 * context set by withEntity or withItemVisual, which is restored afterwards so calls can nest.
 * visualShots and visualPosition merge the local prediction into the authoritative shot list until
 * the real shot takes over.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalLaunch;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.portal.PortalShot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Visual-only grab pose, shot feedback, and held prediction scoped to the player entity. */
public final class PortalGunRenderer {
    /**
     * Colour of the bolts drawn between the claws, and from each claw to the muzzle, while
     * something is carried.
     */
    public static final int LIGHTNING_COLOR=0xe9faf3;
    /**
     * Keyed by player UUID, with each array indexed by InteractionHand ordinal; states creates
     * entries on demand and tick removes entries for players no longer in the level.
     */
    private static final Map<UUID, State[]> STATES=new HashMap<>();
    /**
     * Level seen on the previous tick; when the client's level changes, every state is dropped so
     * old stamps and predictions are not carried into the new level.
     */
    private static Object world;
    private static ItemVisual itemVisual;
    private static LivingEntity renderedEntity;
    private static InteractionHand renderedHand;
    /**
     * Per-kind draw counters, each incremented once by the matching draw path.
     */
    public static long firstPersonFrames;
    public static long translucentFrames;
    public static long emissionFrames;
    public static long lightningFrames;
    public static long flashFrames;
    /**
     * previousGrab and grab hold the last two tick values for interpolation; the three stamps use
     * Long.MIN_VALUE for "none"; item detects a swapped item so a stale prediction is cleared.
     */
    private static final class State{float previousGrab,grab;long predictedShot=Long.MIN_VALUE,resetStamp=Long.MIN_VALUE,resetStarted=Long.MIN_VALUE;boolean orange;PortalShot visualShot;Item item;}
    private PortalGunRenderer(){}
    /**
     * resetAge and the age behind shot, flash and recoil are in ticks; 100 stands for "no event",
     * which lies past every curve window, so each curve then gives 0.
     */
    public record Frame(float grab,float shot,float flash,float recoil,int color,double resetAge){}
    public record ItemVisual(Frame frame,float time,boolean held,boolean carrying){}

    /**
     * Captures a frame ahead of drawing; with a null entity the time is 0 and both held and
     * carrying are false.
     */
    public static ItemVisual extractItem(LivingEntity entity,InteractionHand hand,ItemStack stack,float delta){
        return new ItemVisual(frame(entity,hand,stack,delta),entity==null?0f:entity.tickCount+delta,entity!=null,entity!=null&&PortalNetwork.held(entity.level()).containsKey(entity.getUUID()));
    }

    /**
     * Swaps the static visual in only for the duration of draw and restores the previous one even
     * if drawing throws.
     */
    public static void withItemVisual(ItemVisual visual,Runnable draw){
        ItemVisual previous=itemVisual;
        itemVisual=visual;
        try{draw.run();}finally{itemVisual=previous;}
    }

    /**
     * Must run once per client tick: grab easing and prediction expiry are counted in ticks, not
     * frames.
     */
    public static void tick(Minecraft minecraft){
        if(world!=minecraft.level){STATES.clear();world=minecraft.level;}
        if(minecraft.level==null||minecraft.isPaused())return;
        HashSet<UUID>live=new HashSet<>();
        for(AbstractClientPlayer player:minecraft.level.players()){
            live.add(player.getUUID());
            State[]avatar=states(player);
            boolean carrying=PortalNetwork.held(minecraft.level).containsKey(player.getUUID());
            // The grab pose goes to the main hand when it holds a gun; otherwise it goes to the
            // off hand.
            InteractionHand focus=player.getMainHandItem().getItem() instanceof PortalGunItem?InteractionHand.MAIN_HAND:InteractionHand.OFF_HAND;
            for(InteractionHand hand:InteractionHand.values()){
                State state=avatar[hand.ordinal()];
                state.previousGrab=state.grab;
                boolean firsthand=player.getItemInHand(hand).getItem() instanceof PortalGunItem;
                CompoundTag data=GameVersion.itemData(player.getItemInHand(hand));
                // A reset counts only if the item flags one; otherwise it maps to the same "none"
                // marker as resetStamp.
                long reset=data.getBooleanOr("PortalHasReset",false)?data.getLongOr("PortalResetAt",0):Long.MIN_VALUE;
                if(firsthand&&reset!=state.resetStamp){
                    state.resetStarted=Long.MIN_VALUE;
                    // The roll animation starts only for a new stamp within 40 ticks of the
                    // current game time, so an old stamp first seen on an item does not replay it.
                    if(reset!=Long.MIN_VALUE&&Math.abs(minecraft.level.getGameTime()-reset)<40)state.resetStarted=minecraft.level.getGameTime();
                    state.resetStamp=reset;
                }
                if(!firsthand)state.resetStarted=Long.MIN_VALUE;
                float target=firsthand&&carrying&&hand==focus?1f:0f;
                // Moves 28% of the remaining distance per tick, so from 0 toward 1 the values are
                // 0.28, 0.48, 0.63 and so on; the snap below lets it reach the target exactly.
                state.grab=Mth.lerp(0.28f,state.grab,target);
                if(Math.abs(state.grab-target)<0.002f)state.grab=target;
                // A prediction is bound to the item it was made with, so switching items or losing
                // the gun discards it.
                if(!firsthand||state.item!=player.getItemInHand(hand).getItem()){state.predictedShot=Long.MIN_VALUE;state.visualShot=null;}
                state.item=player.getItemInHand(hand).getItem();
            }
        }
        // Removes players who are no longer present so the map does not keep stale UUIDs.
        STATES.keySet().retainAll(live);
    }

    private static State[]states(LivingEntity entity){return STATES.computeIfAbsent(entity.getUUID(),id->new State[]{new State(),new State()});}

    /**
     * Creates a local shot for the player's own gun; it returns early with no player or level, in
     * spectator mode, or while the player carries something.
     */
    public static void predictShot(Minecraft minecraft,InteractionHand hand,boolean orange){
        if(minecraft.player==null||minecraft.level==null||minecraft.player.isSpectator()||PortalNetwork.held(minecraft.level).containsKey(minecraft.player.getUUID()))return;
        ItemStack stack=minecraft.player.getItemInHand(hand);
        if(!(stack.getItem() instanceof PortalGunItem gun))return;
        State local=states(minecraft.player)[hand.ordinal()];
        long now=minecraft.level.getGameTime();
        // At most one prediction every 4 ticks across both hands, so rapid presses or both hands
        // firing together make only one.
        for(State state:states(minecraft.player))if(state.predictedShot!=Long.MIN_VALUE&&now-state.predictedShot<4)return;
        local.predictedShot=now;
        local.orange=gun.side(stack,orange);local.item=stack.getItem();
        PortalLaunch.Trajectory launch=PortalLaunch.trajectory(minecraft.player,hand);
        // First person starts at the first-person model's muzzle; otherwise at the launch trajectory start.
        Vec3 start=minecraft.options.getCameraType().isFirstPerson()?muzzleWorld(minecraft.player,stack,hand,0)
                :launch.start();
        BlockHitResult block=minecraft.level.clip(new ClipContext(minecraft.player.getEyePosition(),start,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,minecraft.player));
        // Falls back to the launch start when the eye-to-muzzle segment hits a block or crosses a
        // fizzler, so the shot does not appear to start beyond an obstacle.
        if(block.getType()==HitResult.Type.BLOCK||Double.isFinite(FizzlerNetwork.rayDistance(minecraft.level,minecraft.player.getEyePosition(),start)))start=launch.start();
        Vec3 aim=minecraft.player.pick(128,1,false).getLocation();
        // A speed of 3.2 blocks per tick toward the aimed point; a zero-length direction
        // normalizes to zero, fails the check below and takes the launch velocity instead.
        Vec3 velocity=aim.subtract(start).normalize().scale(32.0/10.0);
        if(velocity.lengthSqr()<1)velocity=launch.velocity();
        // Without a channel the shot uses the player's UUID as its channel.
        UUID channel=gun.channel(stack,minecraft.player.getUUID());
        local.visualShot=new PortalShot(minecraft.player.getUUID(),
                channel==null?minecraft.player.getUUID():channel,
                gun.palette(),hand,local.orange,start,velocity,minecraft.player.getDirection(),now,gun.settings(stack).first(),gun.settings(stack).second(),gun.settings(stack).width(),gun.settings(stack).height());
    }

    /**
     * Fades from 1 to 0 over 7 ticks on a squared curve; for example, an age of 3.5 gives (0.5)² =
     * 0.25.
     */
    public static float shotOpening(double age){return age<0||age>=7?0:(float)Math.pow(1-age/7,2);}
    public static float flash(double age){return age<0||age>=5?0:(float)Math.pow(1-age/5,2);}
    /**
     * Rises linearly to 1 by age 0.6, then decays with exponent 2.3 to 0 at age 10; for example,
     * age 0.3 gives 0.5.
     */
    public static float recoil(double age){
        if(age<0||age>=10)return 0;
        return age<.6?(float)(age/.6):(float)Math.pow(1-(age-.6)/9.4,2.3);
    }

    /**
     * Without an entity there is no state to read, so it returns a neutral frame in the item's
     * colour.
     */
    public static Frame frame(LivingEntity entity,InteractionHand hand,ItemStack stack,float delta){
        CompoundTag tag=GameVersion.itemData(stack);
        PortalGunItem gun=(PortalGunItem)stack.getItem();
        boolean stackSide=gun.side(stack,tag.getBooleanOr("PortalOrange",false));
        if(entity==null)return new Frame(0,0,0,0,gun.color(stack),100);
        State state=states(entity)[hand.ordinal()];
        long stamp=tag.getBooleanOr("PortalHasFired",false)?tag.getLongOr("PortalFiredAt",0):Long.MIN_VALUE;
        // A prediction at least as new as the item's fired stamp replaces it, along with its side,
        // so feedback starts before the server updates the item.
        if(state.predictedShot>=stamp&&state.predictedShot!=Long.MIN_VALUE){stamp=state.predictedShot;stackSide=state.orange;}
        // Adds the partial tick so curves move smoothly between ticks.
        double local=stamp==Long.MIN_VALUE?100:entity.level().getGameTime()-stamp+(double)delta;
        double resetAge=state.resetStarted==Long.MIN_VALUE?100:entity.level().getGameTime()-state.resetStarted+(double)delta;
        // The item's colour is used only for a temporal gun with PortalTime set whose stamp is
        // newer than any prediction; in every other case the colour comes from the side.
        return new Frame(Mth.lerp(delta,state.previousGrab,state.grab),shotOpening(local),flash(local),recoil(local),gun.temporal()&&tag.getBooleanOr("PortalTime",false)&&state.predictedShot<stamp?gun.color(stack):gun.settings(stack).color(stackSide),resetAge);
    }

    /**
     * Returns the authoritative list, adding each of the local player's predictions not yet
     * matched by a server shot.
     */
    public static List<PortalShot> visualShots(List<PortalShot>authoritative,double tick){
        Minecraft minecraft=Minecraft.getInstance();
        if(minecraft.player==null)return authoritative;
        ArrayList<PortalShot>all=new ArrayList<>(authoritative);
        for(State state:states(minecraft.player)){
            PortalShot predicted=state.visualShot;
            // A prediction is shown only in the 3 ticks after its birth.
            if(predicted==null||tick-predicted.born()>=3||tick<predicted.born())continue;
            // A match needs the same owner, hand and side, with birth ticks at most 3 apart.
            boolean matched=authoritative.stream().anyMatch(shot->shot.owner().equals(predicted.owner())&&shot.hand()==predicted.hand()&&shot.orange()==predicted.orange()&&Math.abs(shot.born()-predicted.born())<=3);
            if(!matched)all.add(predicted);
        }
        return all;
    }

    /**
     * For the local player's confirmed shot, moves it toward the predicted start and fades that
     * offset out, so the shot does not jump when the server version replaces the prediction.
     */
    public static Vec3 visualPosition(PortalShot shot,double tick){
        Minecraft minecraft=Minecraft.getInstance();
        if(minecraft.player==null||!shot.owner().equals(minecraft.player.getUUID()))return shot.position(tick);
        PortalShot predicted=states(minecraft.player)[shot.hand().ordinal()].visualShot;
        if(predicted==null||shot.orange()!=predicted.orange()||Math.abs(shot.born()-predicted.born())>3)return shot.position(tick);
        // Drops linearly from 1 at birth to 0 three ticks later; for example, 1.5 ticks after
        // birth the offset is half the start difference.
        double blend=Math.min(1,Math.max(0,1-(tick-shot.born())/3));
        return shot.position(tick).add(predicted.start().subtract(shot.start()).scale(blend));
    }

    private static void weaponPose(AbstractClientPlayer player,InteractionHand hand,float delta,float swing,float recoil,PoseStack pose){
        ClientSettings.PortalGunPose tune=ClientSettings.get().portalGunPose();
        float wide=(float)tune.lensScale();
        // Scales only the position matrix on x and y, leaving the normal matrix untouched.
        pose.last().pose().scale(wide,wide,1);
        LaserGunRenderer.weaponPose(player,hand,delta,swing,0,0,0,pose);
        // +1 for a right arm and -1 for a left arm, so the tuned offsets and angles mirror on the
        // left.
        int side=(hand==InteractionHand.MAIN_HAND?player.getMainArm():player.getMainArm().getOpposite())==HumanoidArm.RIGHT?1:-1;
        // Recoil pushes the gun back by up to 0.18 and tilts it by up to 7 degrees below.
        pose.translate(side*tune.x,tune.y,tune.z+.18*recoil);
        pose.mulPose(Axis.YP.rotationDegrees((float)(side*tune.yaw)));
        pose.mulPose(Axis.XP.rotationDegrees((float)tune.pitch+7f*recoil));
        pose.mulPose(Axis.ZP.rotationDegrees((float)(side*tune.roll)));
        pose.scale((float)tune.scale,(float)tune.scale,(float)tune.scale);
    }

    /**
     * Repeats the first-person transform without swing to find where the muzzle appears, then maps
     * that view-space point into world space.
     */
    public static Vec3 muzzleWorld(AbstractClientPlayer player,ItemStack stack,InteractionHand hand,float delta){
        PoseStack pose=new PoseStack();
        Frame frame=frame(player,hand,stack,delta);
        weaponPose(player,hand,delta,0,frame.recoil,pose);
        pose.scale(.64f,.64f,.64f);pose.translate(-.5,-.5,-.5);
        ItemMeshRig.Pose model=ResourceItemMeshes.pose(stack,frame.grab,frame.shot);
        // Uses a fixed model-space point when the mesh or its muzzle socket is missing.
        Vec3 part=model==null?new Vec3(.5,.5,-.175):model.socket("muzzle").orElse(new Vec3(.5,.5,-.175));
        Vector3f local=pose.last().pose().transformPosition(new Vector3f((float)part.x,(float)part.y,(float)part.z));
        Vec3 forward=player.getViewVector(delta),right=PortalLaunch.right(player.getViewYRot(delta));
        // Interpolated feet position plus the current eye offset, so the result follows the
        // partial tick.
        Vec3 eye=player.getPosition(delta).add(player.getEyePosition().subtract(player.position()));
        // View-space x goes along the right vector, y along right×forward, and -z along forward.
        return eye.add(right.scale(local.x)).add(right.cross(forward).normalize().scale(local.y)).add(forward.scale(-local.z));
    }

    /**
     * Used by renderItem in third-person contexts to know which entity and hand are drawn;
     * restored in finally so nesting is possible.
     */
    public static void withEntity(LivingEntity entity,InteractionHand hand,Runnable task){
        LivingEntity previousEntity=renderedEntity;InteractionHand previousHand=renderedHand;
        renderedEntity=entity;renderedHand=hand;
        try{task.run();}finally{renderedEntity=previousEntity;renderedHand=previousHand;}
    }

    public static void renderFirstPerson(AbstractClientPlayer player,ItemStack stack,InteractionHand hand,float delta,float swing,PoseStack pose,ModelDrawSource buffers,int light){
        // Without a shader pack, one pass draws everything; with one, the pass is opaque or
        // translucent depending on whether the solid hand is being rendered.
        ResourceItemMeshes.MaterialPass pass=!IrisCompatibility.isShaderPackInUse()
                ?ResourceItemMeshes.MaterialPass.ALL
                :IrisCompatibility.renderSolidHand()?ResourceItemMeshes.MaterialPass.OPAQUE
                :ResourceItemMeshes.MaterialPass.TRANSLUCENT;
        // The translucent pass draws only the mesh, with no arms and no effects.
        boolean glass=pass==ResourceItemMeshes.MaterialPass.TRANSLUCENT;
        if(glass)translucentFrames++;else firstPersonFrames++;
        pose.pushPose();
        try{
            Frame frame=frame(player,hand,stack,delta);
            weaponPose(player,hand,delta,swing,frame.recoil,pose);
            HumanoidArm arm=hand==InteractionHand.MAIN_HAND?player.getMainArm():player.getMainArm().getOpposite();
            int side=arm==HumanoidArm.RIGHT?1:-1;
            if(!glass&&!player.isInvisible()){
                LaserGunRenderer.drawArm(player,arm,new Vec3(side*.06,-.36,.74),new Vec3(0,-.15,.17),pose,buffers,light);
                // The second arm supports the gun only when the other hand is empty.
                if(player.getItemInHand(hand==InteractionHand.MAIN_HAND?InteractionHand.OFF_HAND:InteractionHand.MAIN_HAND).isEmpty())
                    LaserGunRenderer.drawArm(player,arm.getOpposite(),new Vec3(side*-.52,-.31,.31),new Vec3(side*-.07,-.11,-.13),pose,buffers,light);}
            pose.scale(.64f,.64f,.64f);pose.translate(-.5,-.5,-.5);
            draw(stack,frame,player.tickCount+delta,pose,buffers,light,OverlayTexture.NO_OVERLAY,pass);
        }finally{pose.popPose();}
    }

    public static void renderItem(ItemStack stack,ItemDisplayContext mode,PoseStack pose,ModelDrawSource buffers,int light,int overlay){
        float delta=RenderVersion.tickDelta(Minecraft.getInstance());
        // An entity is used only for third-person hand contexts; other contexts get a null entity
        // and so a neutral frame.
        LivingEntity entity=mode==ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                ||mode==ItemDisplayContext.THIRD_PERSON_RIGHT_HAND?renderedEntity:null;
        Frame frame=itemVisual!=null?itemVisual.frame():
                frame(entity,entity==null?InteractionHand.MAIN_HAND:renderedHand,stack,delta);
        pose.pushPose();
        try{
            // Recoil is applied to held guns only, around the model centre, with a push of up to
            // 0.16 and a tilt of up to 7 degrees.
            if(entity!=null||(itemVisual!=null&&itemVisual.held())){
                pose.translate(.5,.5,.5+.16*frame.recoil);
                pose.mulPose(Axis.XP.rotationDegrees(7*frame.recoil));
                pose.translate(-.5,-.5,-.5);
            }
            draw(stack,frame,itemVisual!=null?itemVisual.time():entity==null?0:entity.tickCount+delta,pose,buffers,light,overlay,
                    ResourceItemMeshes.MaterialPass.ALL);
        }finally{pose.popPose();}
    }

    /**
     * Applies the reset roll, renders the mesh, then adds the muzzle flash and grab lightning,
     * both anchored to model sockets.
     */
    private static void draw(ItemStack stack,Frame frame,float time,PoseStack pose,ModelDrawSource buffers,int light,int overlay,
            ResourceItemMeshes.MaterialPass pass){
        // Spin the reset roll around the axis through (0.5, 0.5, 0.75).
        pose.translate(.5,.5,.75);
        pose.mulPose(Axis.ZP.rotation(PortalGunReset.roll(frame.resetAge)));
        pose.translate(-.5,-.5,-.75);
        ItemMeshRig.Pose model=ResourceItemMeshes.resetPose(stack,frame.grab,frame.shot,frame.resetAge);
        ResourceItemMeshes.render(stack,pose,buffers,light,overlay,model,frame.color,pass);
        // Effects are skipped in the translucent pass, so they are drawn only once per frame.
        if(pass==ResourceItemMeshes.MaterialPass.TRANSLUCENT)return;
        if(IrisCompatibility.isShaderPackInUse())emissionFrames++;
        if(model==null)return;
        var socket=model.socket("muzzle");
        if(socket.isEmpty())return;
        if(frame.flash>.001f){
            flashFrames++;
            Vec3 muzzle=socket.get().add(0,0,-.035);
            // The blade length shrinks with the flash; at full flash it is 0.38, with a white core
            // 80% as long.
            double blade=.08+.3*frame.flash;
            tube(pose,buffers,muzzle,muzzle.add(0,0,-blade),.035*frame.flash,frame.color,frame.flash);
            tube(pose,buffers,muzzle,muzzle.add(0,0,-blade*.8),.014*frame.flash,0xf4fcff,frame.flash);
            // The ring widens as the flash fades, from 0.12 at full flash to 0.33 at the end.
            double ring=.12+.21*(1-frame.flash);
            // 18 segments of π/9 each close a full circle.
            for(int i=0;i<18;i++){
                double angle=Math.PI*i/9,next=Math.PI*(i+1)/9;
                tube(pose,buffers,muzzle.add(Math.cos(angle)*ring,Math.sin(angle)*ring,-.03),
                        muzzle.add(Math.cos(next)*ring,Math.sin(next)*ring,-.03),.016*frame.flash,frame.color,frame.flash);
            }
            // Five bolts 72 degrees apart, turning 0.25 radians per tick.
            for(int i=0;i<5;i++){
                double angle=Math.PI*i*.4+time*.25;
                Vec3 end=muzzle.add(Math.cos(angle)*.32,Math.sin(angle)*.32,-.3*(1-frame.flash));
                bolt(pose,buffers,muzzle,end,time,i,frame.color,frame.flash,.009);
            }
        }
        // Lightning needs both a visible grab pose and something actually carried.
        if(frame.grab>.025f&&carrying()){
            lightningFrames++;
            for(int i=0;i<3;i++){
                // Each claw joins the next in a ring (0→1, 1→2, 2→0), and skips a pair when either
                // socket is missing; salts differ by 7 so the claw-to-muzzle bolts do not move in
                // step.
                var a=model.socket("claw"+i);var b=model.socket("claw"+(i+1)%3);
                if(a.isEmpty()||b.isEmpty())continue;
                bolt(pose,buffers,a.get(),b.get(),time,i,LIGHTNING_COLOR,frame.grab,.007);
                bolt(pose,buffers,a.get(),socket.get().add(0,0,-.28),time,i+7,LIGHTNING_COLOR,frame.grab,.005);
            }
        }
    }

    /**
     * A captured visual wins; otherwise it checks the entity being drawn, or the local player when
     * none is set.
     */
    private static boolean carrying(){
        if(itemVisual!=null)return itemVisual.carrying();
        Minecraft minecraft=Minecraft.getInstance();
        LivingEntity entity=renderedEntity==null?minecraft.player:renderedEntity;
        return entity!=null&&PortalNetwork.held(entity.level()).containsKey(entity.getUUID());
    }

    private static void bolt(PoseStack pose,ModelDrawSource buffers,Vec3 a,Vec3 b,float time,int salt,int color,float alpha,double radius){
        Vec3 direction=b.subtract(a).normalize();
        // Builds a perpendicular frame, switching the reference axis for near-vertical directions
        // so the cross product stays nonzero.
        Vec3 side=direction.cross(Math.abs(direction.y)>.9?new Vec3(1,0,0):new Vec3(0,1,0)).normalize();
        Vec3 up=direction.cross(side);Vec3 previous=a;
        for(int i=1;i<=9;i++){
            // Nine segments whose jitter follows sin(tπ), so the ends stay fixed and the middle
            // deviates by up to 0.035; the salt desynchronises the bolts.
            double t=i/9.0,offset=Math.sin(t*Math.PI)*.035;
            Vec3 next=a.lerp(b,t).add(side.scale(Math.sin(time*2.7+i*5.3+salt*7.1)*offset))
                    .add(up.scale(Math.sin(time*3.1+i*9.7+salt*3.9)*offset));
            // Radius scales with alpha, so bolts thin as they fade.
            tube(pose,buffers,previous,next,radius*alpha,color,alpha);previous=next;
        }
    }

    private static void tube(PoseStack pose,ModelDrawSource buffers,Vec3 start,Vec3 end,double radius,int color,float alpha){
        // Skips near-zero-length segments, whose direction cannot be normalized, and radii too
        // small to see.
        if(start.distanceToSqr(end)<1.0e-10||radius<5e-5)return;
        boolean shaderPack=IrisCompatibility.isShaderPackInUse();
        VertexConsumer consumer=buffers.getBuffer(shaderPack?LaserRenderLayers.SHADER_EMISSION:LaserRenderLayers.BEAM_GLOW);
        Vec3 forward=end.subtract(start).normalize();
        Vec3 side=forward.cross(Math.abs(forward.y)>.9?new Vec3(1,0,0):new Vec3(0,1,0)).normalize();
        Vec3 up=forward.cross(side);
        // With a shader pack, alpha is forced to opaque; otherwise alpha×255, clamped to 0–255,
        // goes in the top byte.
        int packed=shaderPack?0xff000000|color:color|Math.max(0,Math.min(0xff,(int)(alpha*255))) << 24;
        // Four quads with corners 90 degrees apart form a square prism along the segment, each
        // using the normal halfway between its two edges.
        for(int side4=0;side4<4;side4++){
            double a=Math.PI*side4/2,b=Math.PI*(side4+1)/2;
            Vec3 ap=side.scale(Math.cos(a)*radius).add(up.scale(Math.sin(a)*radius));
            Vec3 bp=side.scale(Math.cos(b)*radius).add(up.scale(Math.sin(b)*radius));
            Vec3 normal=ap.add(bp).normalize();
            for(Vec3 corner:new Vec3[]{start.add(ap),start.add(bp),end.add(bp),end.add(ap)}){
                Vector3f transformed=pose.last().normal().transform(new Vector3f((float)normal.x,(float)normal.y,(float)normal.z));
                // Writes a constant packed light value instead of the light level of the
                // surroundings.
                RenderVersion.entityVertex(consumer,pose.last().pose(),
                        (float)corner.x,(float)corner.y,(float)corner.z,packed,
                        .5f,.5f,OverlayTexture.NO_OVERLAY,15728880,
                        transformed.x,transformed.y,transformed.z);
            }
        }
    }
}
