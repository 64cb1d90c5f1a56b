package net.draviria.justifylasers.client.render;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draviria.justifylasers.printing.PrintDesign;

/**
 * The surface each printed design shows: per box, a mask of the faces not covered by a touching
 * neighbour. Worked out once per design and kept until resources reload.
 */
public final class PrintTextures {
    /** Access-ordered, so the least recently drawn design is evicted first past 256. */
    private static final Map<PrintDesign, int[]> SURFACES = new LinkedHashMap<>(32, 0.75F, true);

    /**
     * Face masks parallel to the design's boxes. Bit {@code axis * 2 + side} is the face on that
     * axis (x, y, z) at the box's min (side 0) or max (side 1).
     */
    static int[] faces(PrintDesign design) {
        int[] faces = SURFACES.get(design);
        if (faces != null) return faces;
        if (SURFACES.size() >= 256) SURFACES.remove(SURFACES.keySet().iterator().next());
        List<PrintDesign.Box> boxes = design.boxes();
        faces = new int[boxes.size()];
        for (int i = 0; i < faces.length; i++) {
            int[] a = bounds(boxes.get(i));
            for (int face = 0; face < 6; face++) {
                int axis = face / 2, side = face % 2;
                boolean covered = false;
                for (int j = 0; j < faces.length && !covered; j++) {
                    if (j == i) continue;
                    int[] b = bounds(boxes.get(j));
                    // The neighbour's opposite face lies in this face's plane and covers it.
                    covered = b[axis + 3 * (1 - side)] == a[axis + 3 * side] && covers(a, b, (axis + 1) % 3)
                            && covers(a, b, (axis + 2) % 3);
                }
                if (!covered) faces[i] |= 1 << face;
            }
        }
        SURFACES.put(design, faces);
        return faces;
    }

    public static void clear() {
        SURFACES.clear();
    }

    private static boolean covers(int[] a, int[] b, int axis) {
        return b[axis] <= a[axis] && b[axis + 3] >= a[axis + 3];
    }

    private static int[] bounds(PrintDesign.Box box) {
        return new int[] {box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()};
    }

    private PrintTextures() {
    }
}
