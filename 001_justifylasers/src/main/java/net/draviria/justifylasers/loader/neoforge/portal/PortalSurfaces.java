/*
 * Decides whether a portal frame may sit on a block under a `Rule`, read by default from the
 * world's gel config. ANY always allows. PORTALABLE_OR_CONVERSION also accepts blocks in the
 * portalable tag that are not in the non-portalable tag. Otherwise the block qualifies only
 * through a gel coating whose white bits cover every 8x8 face cell lying under the frame's
 * aperture plus a margin.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import net.draviria.justifylasers.loader.neoforge.gel.GelFace;
import net.draviria.justifylasers.loader.neoforge.gel.GelNetwork;
import net.draviria.justifylasers.loader.neoforge.gel.GelPaint;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Decides whether a portal frame may be placed on a block, either by block tags or by conversion
 * gel coating every 8x8 cell under the aperture.
 */
public final class PortalSurfaces {
    public enum Rule {
        ANY,
        CONVERSION_ONLY,
        PORTALABLE_OR_CONVERSION
    }

    public static final TagKey<Block> PORTALABLE =
            TagKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "portalable"));

    public static final TagKey<Block> NON_PORTALABLE =
            TagKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "non_portalable"));

    public static boolean allows(net.minecraft.world.level.Level world, PortalFrame frame, BlockPos pos) {
        // Uses the world's configured `portalSurfaceRule`; the four-argument overload lets callers
        // force a rule.
        return allows(world, frame, pos, GelNetwork.config(world).portalSurfaceRule);
    }

    public static boolean allows(net.minecraft.world.level.Level world, PortalFrame frame, BlockPos pos, Rule rule) {
        if (rule == Rule.ANY) {
            return true;
        }
        BlockState state = world.getBlockState(pos);
        if (rule == Rule.PORTALABLE_OR_CONVERSION && state.is(PORTALABLE) && !state.is(NON_PORTALABLE)) {
            return true;
        }
        // A chunk with no paint data cannot supply a conversion coating, so the surface is
        // rejected.
        GelPaint.Chunk chunk = GelNetwork.paint(world).chunk(ChunkPos.pack(pos));
        if (chunk == null) {
            return false;
        }
        for (GelPaint.Coating coating : chunk.at(pos)) {
            GelFace face = coating.face();
            // A coating is considered only if it has some white bits, is not a bridge face, faces
            // the same side as the frame, was painted on this exact block state, and its face
            // origin sits at a frame distance of -0.012 ±0.002 (that is, between -0.014 and
            // -0.010).
            if (coating.white() == 0 || face.bridge() || face.side() != frame.face()
                    || !coating.support().equals(state)
                    || Math.abs(frame.distance(face.origin()) + 0.012) > 0.002) {
                continue;
            }
            // Bit y*8+x marks a cell whose centre, sampled at ((x+0.5)/8, (y+0.5)/8) on the face,
            // lies inside the aperture extended by 0.0625 along both frame axes. Example: cell
            // x=7, y=0 is bit 7 and cell x=0, y=1 is bit 8. The 1.0E-7 slack excludes centres
            // lying exactly on the limit.
            long required = 0;
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    Vec3 delta = face.point((x + 0.5) / 8.0, (y + 0.5) / 8.0).subtract(frame.center());
                    if (Math.abs(delta.dot(frame.right())) < frame.apertureWidth() + 0.0625 - 1.0E-7
                            && Math.abs(delta.dot(frame.vertical())) < frame.apertureHeight() + 0.0625 - 1.0E-7) {
                        required |= 1L << (y * 8 + x);
                    }
                }
            }
            // A coating whose face has no cells under the aperture gives `required` = 0 and is
            // skipped. Otherwise every required bit must be white.
            if (required != 0 && (coating.white() & required) == required) {
                return true;
            }
        }
        return false;
    }

    private PortalSurfaces() {
    }
}
