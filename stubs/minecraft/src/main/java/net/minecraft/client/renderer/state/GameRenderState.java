// Stand-in for Minecraft's net.minecraft.client.renderer.state.GameRenderState: only the members the program calls.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
    public final OptionsRenderState optionsRenderState = new OptionsRenderState();
    public final GuiRenderState guiRenderState = new GuiRenderState();
}
