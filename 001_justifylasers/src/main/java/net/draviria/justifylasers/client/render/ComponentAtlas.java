package net.draviria.justifylasers.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Named regions of a component's texture. Every mask of a kind (base, indicator, glow) shares the
 * layout, read from textures/component/KIND/MASK.json as {"part": [u0, v0, u1, v1]}; a part the
 * layout does not name, or a kind without a layout, uses the whole texture.
 */
final class ComponentAtlas {
    private static final Region WHOLE = new Region(0.0F, 0.0F, 1.0F, 1.0F);

    record Uv(float u, float v) {
    }

    /** A rectangle of the texture; uv maps 0..1 across it, v growing downward. */
    record Region(float u0, float v0, float u1, float v1) {
        Uv uv(double u, double v) {
            return new Uv((float) (u0 + (u1 - u0) * u), (float) (v0 + (v1 - v0) * v));
        }
    }

    /**
     * One region per box face: min-z, max-z, min-x, max-x, max-y, min-y. A fitted skin stretches
     * each region over the box's extent on that face; otherwise one region spans 16 units from the
     * box's min corner, so a pixel stays a pixel. A rotated skin turns side (x and z facing)
     * textures a quarter, so their rows run along y.
     */
    record Skin(Region front, Region back, Region west, Region east, Region top, Region bottom,
                boolean rotated, boolean fitted) {
        Uv project(Vec3 p, Vec3 n, Vec3 min, Vec3 max) {
            double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
            Region region;
            double a, b, a0, a1, b0, b1;
            if (ay >= ax && ay >= az) {
                region = n.y > 0 ? top : bottom;
                a = p.x; a0 = min.x; a1 = max.x;
                b = p.z; b0 = min.z; b1 = max.z;
            } else if (ax >= az) {
                region = n.x < 0 ? west : east;
                a = p.z; a0 = min.z; a1 = max.z;
                b = p.y; b0 = min.y; b1 = max.y;
            } else {
                region = n.z < 0 ? front : back;
                a = p.x; a0 = min.x; a1 = max.x;
                b = p.y; b0 = min.y; b1 = max.y;
            }
            // Rows run downward from the high edge; a flat extent maps to the region's edge.
            double u = fitted ? (a1 - a0 == 0 ? 0 : (a - a0) / (a1 - a0)) : (a - a0) / 16.0;
            double v = fitted ? (b1 - b0 == 0 ? 0 : (b1 - b) / (b1 - b0)) : (b1 - b) / 16.0;
            u = Math.clamp(u, 0.0, 1.0);
            v = Math.clamp(v, 0.0, 1.0);
            return rotated && !(ay >= ax && ay >= az) ? region.uv(v, u) : region.uv(u, v);
        }
    }

    private final Map<String, Region> regions;

    private ComponentAtlas(Map<String, Region> regions) {
        this.regions = regions;
    }

    static Identifier texture(String kind, String mask) {
        return GameVersion.id("justifylasers", "textures/component/" + kind + "/" + mask + ".png");
    }

    static ComponentAtlas load(String kind, String mask) {
        Map<String, Region> regions = new HashMap<>();
        var resource = Minecraft.getInstance().getResourceManager().getResource(
                GameVersion.id("justifylasers", "textures/component/" + kind + "/" + mask + ".json"));
        if (resource.isPresent()) {
            try (var reader = resource.get().openAsReader()) {
                JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry -> {
                    JsonArray r = entry.getValue().getAsJsonArray();
                    regions.put(entry.getKey(), new Region(r.get(0).getAsFloat(), r.get(1).getAsFloat(),
                            r.get(2).getAsFloat(), r.get(3).getAsFloat()));
                });
            } catch (IOException failure) {
                throw new UncheckedIOException("Cannot read component layout " + kind, failure);
            }
        }
        return new ComponentAtlas(regions);
    }

    Region region(String part) {
        return regions.getOrDefault(part, WHOLE);
    }

    /** The part on all six faces, a pixel to a pixel, as trims and castings are textured. */
    Skin trim(String part) {
        Region r = region(part);
        return new Skin(r, r, r, r, r, r, false, false);
    }

    /** The part stretched over each face, as a panel shows one whole picture. */
    Skin surface(String part) {
        Region r = region(part);
        return new Skin(r, r, r, r, r, r, false, true);
    }
}
