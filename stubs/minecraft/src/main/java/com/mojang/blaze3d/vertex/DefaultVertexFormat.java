// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat: only the formats the program names.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR", "Position", "Color");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("POSITION_TEX_COLOR", "Position", "UV0", "Color");
    public static final VertexFormat ENTITY = new VertexFormat("ENTITY", "Position", "Color", "UV0", "UV1", "UV2", "Normal");
    public static final VertexFormat POSITION_COLOR_NORMAL_LINE_WIDTH = new VertexFormat("POSITION_COLOR_NORMAL_LINE_WIDTH",
            "Position", "Color", "Normal", "LineWidth");

    private DefaultVertexFormat() {
    }
}
