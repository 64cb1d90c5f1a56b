// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat: named elements with their byte offsets.
package com.mojang.blaze3d.vertex;

import java.util.LinkedHashMap;
import java.util.Map;

public final class VertexFormat {
    private final String name;
    private final Map<String, Integer> offsets = new LinkedHashMap<>();
    private final int vertexSize;

    VertexFormat(String name, String... elements) {
        this.name = name;
        int size = 0;
        for (String element : elements) {
            offsets.put(element, size);
            size += byteSize(element);
        }
        this.vertexSize = size;
    }

    static int byteSize(String element) {
        return switch (element) {
            case "Position" -> 12;
            case "UV0" -> 8;
            default -> 4;
        };
    }

    public boolean contains(String element) {
        return offsets.containsKey(element);
    }

    /** Byte offset of the element in a vertex, or -1 when the format lacks it. */
    public int getOffset(String element) {
        return offsets.getOrDefault(element, -1);
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return name + offsets.keySet();
    }
}
