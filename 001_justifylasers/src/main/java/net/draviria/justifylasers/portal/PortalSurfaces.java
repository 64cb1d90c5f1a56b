/*
 * Decides whether a portal frame may sit on the block at a position. With rule ANY it always may.
 * PORTALABLE_OR_CONVERSION also accepts blocks tagged portalable but not non-portalable. Otherwise
 * the block needs a gel coating on the frame's face whose white cells cover every cell the widened
 * aperture overlaps.
 */
package net.draviria.justifylasers.portal;

import net.draviria.justifylasers.gel.GelFace;
import net.draviria.justifylasers.gel.GelNetwork;
import net.draviria.justifylasers.gel.GelPaint;
import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class PortalSurfaces {
    public enum Rule {
        ANY,
        CONVERSION_ONLY,
        PORTALABLE_OR_CONVERSION
    }

    public static final TagKey<Block> PORTALABLE = TagKey.create(Registries.BLOCK,
            GameVersion.id("justify_portal_gun", "portalable"));
    public static final TagKey<Block> NON_PORTALABLE = TagKey.create(Registries.BLOCK,
            GameVersion.id("justify_portal_gun", "non_portalable"));

    public static boolean allows(Level world, PortalFrame frame, BlockPos pos) {
        // Uses the rule from the world's gel configuration.
        return allows(world, frame, pos, GelNetwork.config(world).portalSurfaceRule);
    }

    public static boolean allows(Level world, PortalFrame frame, BlockPos pos, Rule rule) {
        if (rule == Rule.ANY) {
            return true;
        }
        BlockState state = world.getBlockState(pos);
        if (rule == Rule.PORTALABLE_OR_CONVERSION && state.is(PORTALABLE) && !state.is(NON_PORTALABLE)) {
            return true;
        }
        GelPaint.Chunk chunk = GelNetwork.paint(world).chunk(ChunkPos.pack(pos));
        if (chunk == null) {
            return false;
        }
        for (GelPaint.Coating paint : chunk.at(pos)) {
            GelFace face = paint.face();
            // Skips coatings with no white cells, bridge faces, coatings on a different side from
            // the frame, and coatings painted onto a different block state.
            if (paint.white() == 0 || face.bridge() || face.side() != frame.face() || !paint.support().equals(state)) {
                continue;
            }
            // The frame must lie on this painted face: its distance to the face origin must equal
            // minus SURFACE_OFFSET within 0.002.
            if (Math.abs(frame.distance(face.origin()) + PortalFrame.SURFACE_OFFSET) > 0.002) {
                continue;
            }
            long required = 0;
            // The face is an 8 by 8 grid. Bit y*8+x is set when that cell's center lies inside the
            // aperture widened by 0.0625 on each axis; for example, cell x=3, y=2 is bit 19.
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    Vec3 delta = face.point((x + 0.5) / 8, (y + 0.5) / 8).subtract(frame.center());
                    if (Math.abs(delta.dot(frame.right())) < frame.apertureWidth() + 0.0625 - 1.0E-7
                            && Math.abs(delta.dot(frame.vertical())) < frame.apertureHeight() + 0.0625 - 1.0E-7) {
                        required |= 1L << (y * 8 + x);
                    }
                }
            }
            // Every required cell must be white, and a frame that covers no cell is rejected.
            if (required != 0 && (paint.white() & required) == required) {
                return true;
            }
        }
        return false;
    }

    private PortalSurfaces() {
    }
}
