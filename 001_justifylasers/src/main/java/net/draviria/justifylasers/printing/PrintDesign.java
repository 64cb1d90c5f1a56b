package net.draviria.justifylasers.printing;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A printable model: boxes in sixteenths of a block, each in a PrintPalette colour. A design is
 * either one block (optionally a part of a larger project, partInfo) or a whole project whose
 * assembly lists its part designs; a project is printed part by part and never placed itself.
 */
public record PrintDesign(String name, List<Box> boxes, PrintPart partInfo, List<PrintDesign> assembly) {
    /** Limits that keep one design small enough for an item stack and a packet. */
    private static final int MAX_BOXES = 4096, MAX_NAME = 64;

    /** Corners in sixteenths, 0..16 on each axis with min below max; colour is a palette index. */
    public record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int color) {
        public Box {
            if (minX < 0 || minY < 0 || minZ < 0 || maxX > 16 || maxY > 16 || maxZ > 16 || minX >= maxX
                    || minY >= maxY || minZ >= maxZ || color < 0 || color >= PrintPalette.COLORS.length) {
                throw invalid("box");
            }
        }
    }

    public PrintDesign {
        if (name == null || name.length() > MAX_NAME) throw invalid("name");
        boxes = List.copyOf(boxes);
        if (boxes.size() > MAX_BOXES || assembly == null && boxes.isEmpty()) throw invalid("boxes");
        if (assembly != null) {
            // Every part belongs to one project, and the parts are exactly indices 0..count-1.
            assembly = List.copyOf(assembly);
            if (partInfo != null || assembly.isEmpty()) throw invalid("assembly");
            for (int i = 0; i < assembly.size(); i++) {
                PrintPart part = assembly.get(i).partInfo;
                if (part == null || assembly.get(i).assembly != null || part.index() != i
                        || part.count() != assembly.size() || !part.project().equals(assembly.get(0).partInfo.project())) {
                    throw invalid("assembly");
                }
            }
        }
    }

    public static IllegalArgumentException invalid(String what) {
        return new IllegalArgumentException("Invalid print design: " + what);
    }

    public JsonObject json() {
        JsonObject root = new JsonObject();
        root.addProperty("name", name);
        JsonArray list = new JsonArray();
        for (Box box : boxes) {
            JsonArray values = new JsonArray();
            for (int value : new int[] {box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, box.color}) values.add(value);
            list.add(values);
        }
        root.add("boxes", list);
        if (partInfo != null) root.add("part", partInfo.json());
        if (assembly != null) {
            JsonArray parts = new JsonArray();
            for (PrintDesign part : assembly) parts.add(part.json());
            root.add("assembly", parts);
        }
        return root;
    }

    /** Any missing field or wrong type throws invalid(...). */
    public static PrintDesign parse(JsonObject root) {
        return parse(root, true);
    }

    /** Parts are parsed with project false, so no assembly can nest inside another. */
    private static PrintDesign parse(JsonObject root, boolean project) {
        try {
            List<Box> boxes = new ArrayList<>();
            for (JsonElement element : root.getAsJsonArray("boxes")) {
                JsonArray v = element.getAsJsonArray();
                if (v.size() != 7) throw invalid("box");
                boxes.add(new Box(v.get(0).getAsInt(), v.get(1).getAsInt(), v.get(2).getAsInt(), v.get(3).getAsInt(),
                        v.get(4).getAsInt(), v.get(5).getAsInt(), v.get(6).getAsInt()));
                if (boxes.size() > MAX_BOXES) throw invalid("boxes");
            }
            List<PrintDesign> assembly = null;
            if (root.has("assembly")) {
                if (!project) throw invalid("assembly");
                assembly = new ArrayList<>();
                for (JsonElement part : root.getAsJsonArray("assembly")) assembly.add(parse(part.getAsJsonObject(), false));
            }
            return new PrintDesign(root.get("name").getAsString(), boxes,
                    root.has("part") ? PrintPart.parse(root.getAsJsonObject("part")) : null, assembly);
        } catch (IllegalArgumentException e) {
            throw e.getMessage() != null && e.getMessage().startsWith("Invalid print design") ? e : invalid("format");
        } catch (RuntimeException e) {
            throw invalid("format");
        }
    }
}
