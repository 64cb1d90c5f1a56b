/*
 * Exposes the renderShadows field of class_898 as an interface getter; casting an instance to this
 * interface reads the field's current value.
 */
package net.draviria.justifylasers.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public interface PortalDispatcherAccess {
    @Accessor("renderShadows")
    boolean justifylasers$renderShadows();
}
