/*
 * Holds client-only Antline planning state in static fields: receive stores the anchor chosen by
 * the server, tick recomputes a throttled route from the anchor's face to the aimed face, and
 * render draws it. The cached world ties this state to one level, and a level change or disabled
 * portals clears it.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import java.util.List;
import java.util.Objects;

import net.draviria.justifylasers.loader.neoforge.antline.AntlineNetwork;
import net.draviria.justifylasers.loader.neoforge.antline.AntlineRoute;
import net.draviria.justifylasers.loader.neoforge.api.JustifyApi;
import net.draviria.justifylasers.loader.neoforge.block.entity.AntlineBlockEntity;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.network.AntlinePreviewPacket;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Client-local Antline planning state: searches and draws the route from the selected anchor to the aimed face. */
public final class AntlinePreview {
    private static Object world;
    private static BlockPos anchor;
    private static AntlineRoute.Face from;
    private static AntlineRoute.Face to;
    /**
     * lastSearch starts at -100 so the first search passes the throttle at once.
     */
    private static long selectedAt, lastSearch=-100;
    private static List<AntlineRoute.Face> path=List.of();
    private static boolean valid;
    public static void receive(AntlinePreviewPacket p) {
        ClientLevel w=Minecraft.getInstance().level; if(w==null||!w.dimension().identifier().equals(p.dimension()))return;
        // A new anchor clears the route and resets lastSearch so the next tick searches
        // immediately.
        world=w; anchor=p.anchor(); selectedAt=w.getGameTime(); to=null; from=null; path=List.of(); lastSearch=-100;
    }
    public static void tick() {
        Minecraft c=Minecraft.getInstance();
        if(c.level!=world){world=c.level;anchor=null;to=from=null;path=List.of();}
        if(c.level==null||c.player==null)return;
        if(!JustifyApi.portals()){anchor=null;path=List.of();return;}
        // A selection expires 12000 game ticks (20*60*10) after it arrived.
        if(anchor!=null&&c.level.getGameTime()-selectedAt>20*60*10)anchor=null;
        InteractionHand hand=c.player.getMainHandItem().is(ModPortals.ANTLINE.asItem())?InteractionHand.MAIN_HAND:InteractionHand.OFF_HAND;
        // Nothing is previewed without an Antline in hand, or with an open screen, in spectator
        // mode, or when the aim is not on a block.
        if(c.gui.screen()!=null||!c.player.getItemInHand(hand).is(ModPortals.ANTLINE.asItem())||c.player.isSpectator()
                ||!(c.hitResult instanceof BlockHitResult hit)||hit.getType()!=HitResult.Type.BLOCK){path=List.of();to=null;return;}
        // The route starts at the anchor only while its chunk is loaded and it still holds an
        // Antline whose room() is true; otherwise only the target is shown.
        AntlineRoute.Face nextFrom=anchor!=null&&c.level.hasChunkAt(anchor)&&c.level.getBlockEntity(anchor) instanceof AntlineBlockEntity be&&be.room()?be.face():null;
        AntlineRoute.Face nextTo; boolean placeable;
        if(c.level.getBlockEntity(hit.getBlockPos()) instanceof AntlineBlockEntity be){nextTo=be.face();placeable=be.room();}
        else{BlockPlaceContext context=new BlockPlaceContext(c.player,hand,c.player.getItemInHand(hand),hit);BlockPos pos=context.getClickedPos();nextTo=new AntlineRoute.Face(pos.relative(hit.getDirection().getOpposite()),hit.getDirection());placeable=context.canPlace()&&AntlineNetwork.exposed(c.level,nextTo);}
        long now=c.level.getGameTime(); boolean changed=!Objects.equals(nextFrom,from)||!Objects.equals(nextTo,to);
        // For example, with lastSearch at 100, a changed endpoint searches at tick 104, but an
        // unchanged one waits until 120.
        if(now-lastSearch<4||!changed&&now-lastSearch<20)return;
        from=nextFrom;to=nextTo;lastSearch=now;
        path=placeable?(from==null?List.of(to):AntlineRoute.find(from,to,f->AntlineNetwork.exposed(c.level,f))):List.of();
        valid=!path.isEmpty();
        // A blocked or failed search still shows the target face alone, in the invalid tint.
        if(!valid)path=List.of(to);
    }
    public static List<AntlineRoute.Face> route(){return path;}
    public static boolean valid(){return valid;}
    public static void render(LaserRenderFrame frame) {
        if(path.isEmpty()||frame.consumers()==null||frame.world()!=world||IrisCompatibility.isRenderingShadowPass())return;
        AntlineRenderer.draw(frame.world(),path,frame.camera().position(),frame.matrixStack(),frame.consumers(),true,valid?0x907EDFFF:0xA0FF7060,true);
    }
    private AntlinePreview(){}
}
