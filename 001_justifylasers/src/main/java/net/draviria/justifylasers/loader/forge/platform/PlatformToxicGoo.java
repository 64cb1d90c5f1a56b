/*
 * Builds the toxic goo fluid type, hands its registration to Platform.onRegister under the
 * fluid-type registry key, and makes fluid instances that report that type. TYPE stays null until
 * initialize runs, so it must be called before any fluid from create is asked for its type.
 */
package net.draviria.justifylasers.loader.forge.platform;

import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.gel.ToxicGooFluid;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.ForgeRegistries;

public final class PlatformToxicGoo {
    public static FluidType TYPE;

    public static void initialize() {
        // Density 1600 and viscosity 3500; entities can swim, drown and be pushed, fire is put
        // out, boats are not supported, flow motion is scaled by 0.007 and the fall distance
        // modifier is 0.
        TYPE = new FluidType(FluidType.Properties.create().descriptionId("fluid.justify_portal_gun.toxic_goo").density(1600).viscosity(3500).canSwim(true).canDrown(true).canPushEntity(true).canExtinguish(true).supportsBoating(false).motionScale(0.007).fallDistanceModifier(0.0F)) {
            @Override public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
                consumer.accept(new IClientFluidTypeExtensions() {
                    @Override public ResourceLocation getStillTexture() { return ToxicGooFluid.texture(false); }
                    @Override public ResourceLocation getFlowingTexture() { return ToxicGooFluid.texture(true); }
                    // Opaque white tint multiplies every channel by one, so the still and flowing
                    // textures keep their own colours.
                    @Override public int getTintColor() { return 0xffffffff; }
                });
            }
        };
        Platform.onRegister(ForgeRegistries.Keys.FLUID_TYPES, () -> ForgeRegistries.FLUID_TYPES.get().register(GameVersion.id("justify_portal_gun", "toxic_goo"), TYPE));
    }

    /**
     * The anonymous subclass reads the shared TYPE each time getFluidType is called, not when the
     * fluid is made.
     */
    public static ToxicGooFluid create(boolean flowing) { return new ToxicGooFluid(flowing) { @Override public FluidType getFluidType() { return PlatformToxicGoo.TYPE; } }; }

    private PlatformToxicGoo() {}
}
