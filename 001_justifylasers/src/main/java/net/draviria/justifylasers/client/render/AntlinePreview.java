/*
 * Keeps client-side state for previewing an antline placement: a packet sets the anchor block, and
 * each call to tick works out the start and target faces and searches for a route between them.
 * The state is static and shared by tick, render and the route/valid accessors. Tick throttles the
 * search, and render draws the last result through AntlineRenderer.draw in preview mode. All of it
 * is reset when the client's level changes, and cleared when portals are disabled or the player is
 * not aiming a held antline at a block.
 */
package net.draviria.justifylasers.client.render;

import java.util.List;
import java.util.Objects;

import net.draviria.justifylasers.antline.AntlineNetwork;
import net.draviria.justifylasers.antline.AntlineRoute;
import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.block.entity.AntlineBlockEntity;
import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.network.AntlinePreviewPacket;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Client-only overlay of the planned antline route. */
public final class AntlinePreview {
    /**
     * The level this state belongs to, compared by identity; a mismatch in tick clears the
     * selection, and render draws nothing for any other level.
     */
    private static Object world;
    private static BlockPos anchor;
    private static AntlineRoute.Face from, to;
    /**
     * lastSearch starts at -100 so the throttle in tick lets the first search through at once.
     */
    private static long selectedAt, lastSearch = -100;
    private static List<AntlineRoute.Face> path = List.of();
    private static boolean valid;

    public static void receive(AntlinePreviewPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        // A packet for a dimension other than the current level's is ignored.
        if (level == null || !level.dimension().identifier().equals(p.dimension())) return;
        // Clearing from, to and path and rewinding lastSearch forces the next tick to search again
        // immediately.
        world = level; anchor = p.anchor(); selectedAt = level.getGameTime(); to = null; from = null; path = List.of(); lastSearch = -100;
    }

    public static void tick() {
        Minecraft client = Minecraft.getInstance();
        if (client.level != world) {
            world = client.level; anchor = null; to = null; from = null; path = List.of();
        }
        if (client.level == null || client.player == null) return;
        if (!JustifyApi.portals()) { anchor = null; path = List.of(); return; }
        // The anchor expires 12000 game ticks after it was selected.
        if (anchor != null && client.level.getGameTime() - selectedAt > 6000 * 2) anchor = null;
        // The main hand wins when it holds an antline; otherwise the off hand is tried, and the
        // check below rejects it if it holds none.
        InteractionHand hand = client.player.getMainHandItem().is(ModPortals.ANTLINE.asItem()) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        if (client.gui.screen() != null || !client.player.getItemInHand(hand).is(ModPortals.ANTLINE.asItem())
                || client.player.isSpectator() || !(client.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            path = List.of(); to = null; return;
        }
        // The start face exists only when the anchor is loaded, still holds an antline block
        // entity, and that entity reports room().
        var nextFrom = anchor != null && client.level.hasChunkAt(anchor)
                && client.level.getBlockEntity(anchor) instanceof AntlineBlockEntity anchored && anchored.room() ? anchored.face() : null;
        AntlineRoute.Face nextTo;
        boolean placeable;
        // Aiming at an existing antline targets its face; otherwise the target is the face a
        // placement would create, supported by the block behind the placement position and facing
        // the hit direction.
        if (client.level.getBlockEntity(hit.getBlockPos()) instanceof AntlineBlockEntity target) {
            nextTo = target.face();
            placeable = target.room();
        } else {
            BlockPlaceContext context = new BlockPlaceContext(client.player, hand, client.player.getItemInHand(hand), hit);
            BlockPos pos = context.getClickedPos();
            nextTo = new AntlineRoute.Face(pos.relative(hit.getDirection().getOpposite()), hit.getDirection());
            placeable = context.canPlace() && AntlineNetwork.exposed(client.level, nextTo);
        }
        long now = client.level.getGameTime();
        boolean changed = !Objects.equals(nextFrom, from) || !Objects.equals(nextTo, to);
        // Searches run at most every 4 ticks, and only every 20 while the endpoints stay the same;
        // after a search at tick 100, a changed target is searched at 104 and an unchanged one at
        // 120.
        if (now - lastSearch < 4 || (!changed && now - lastSearch < 20)) return;
        from = nextFrom; to = nextTo; lastSearch = now;
        // With no anchor the route is just the target face; with an anchor, the route search may
        // only cross exposed faces, and an unplaceable target gives an empty result.
        path = placeable ? from == null ? List.of(to) : AntlineRoute.find(from, to, f -> AntlineNetwork.exposed(client.level, f)) : List.of();
        valid = !path.isEmpty();
        // A failed route still shows the lone target face so render can draw it in the invalid
        // colour.
        if (!valid) path = List.of(to);
    }

    public static List<AntlineRoute.Face> route() { return path; }
    public static boolean valid() { return valid; }

    public static void render(LaserRenderFrame frame) {
        if (path.isEmpty() || frame.consumers() == null || frame.world() != world
                || IrisCompatibility.isRenderingShadowPass()) return;
        // Passing active with preview set lights the line fully but keeps the off textures.
        AntlineRenderer.draw(frame.world(), path, frame.camera().position(), frame.matrixStack(),
                frame.consumers(), true, valid ? 0x907edfff : 0xa0ff7060, true);
    }

    private AntlinePreview() {}
}
