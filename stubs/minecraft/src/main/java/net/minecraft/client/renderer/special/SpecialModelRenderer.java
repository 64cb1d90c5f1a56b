// Stand-in for Minecraft's net.minecraft.client.renderer.special.SpecialModelRenderer: only the members the program calls.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Consumer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3fc;

public interface SpecialModelRenderer<T> {
    T extractArgument(ItemStack stack);

    void getExtents(Consumer<Vector3fc> output);

    void submit(T argument, PoseStack pose, SubmitNodeCollector nodes, int light, int overlay, boolean glint, int tint);
}
