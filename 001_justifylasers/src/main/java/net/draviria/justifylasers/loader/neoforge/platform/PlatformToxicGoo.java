/*
 * Creates the toxic goo fluid type and registers it when the fluid-type registry event fires.
 * Fluids from create report that type. initialize must run before any created fluid calls
 * getFluidType, because TYPE is null until then.
 */
package net.draviria.justifylasers.loader.neoforge.platform;

import net.draviria.justifylasers.loader.neoforge.gel.ToxicGooFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Registers the NeoForge toxic-goo fluid type. */
public final class PlatformToxicGoo {
    public static FluidType TYPE;

    public static void initialize() {
        // A heavy, slow fluid with near-zero entity drift and no fall damage. It can be swum in,
        // drowned in and used to put out fires, but does not carry boats.
        TYPE = new FluidType(FluidType.Properties.create().descriptionId("fluid.justify_portal_gun.toxic_goo")
                .density(1600).viscosity(3500).canSwim(true).canDrown(true).canPushEntity(true).canExtinguish(true)
                .supportsBoating(false).motionScale(0.007).fallDistanceModifier(0.0f));
        Platform.onRegister(NeoForgeRegistries.Keys.FLUID_TYPES, () -> Platform.register(NeoForgeRegistries.FLUID_TYPES,
                GameVersion.id("justify_portal_gun", "toxic_goo"), TYPE));
    }

    /** Builds a toxic-goo fluid (flowing or still) tied to the registered fluid type. */
    public static ToxicGooFluid create(boolean flowing) {
        // The override reads TYPE on each call rather than copying it, so fluids built before
        // initialize see the type once it is set.
        return new ToxicGooFluid(flowing) {
            @Override
            public FluidType getFluidType() {
                return TYPE;
            }
        };
    }

    private PlatformToxicGoo() {
    }
}
