/*
 * Holds one static, non-final MenuType slot per machine screen, each typed by the menu class that
 * screen opens; LASER_EMITTER and POWERED_LASER_EMITTER are both typed for
 * LaserEmitterScreenHandler. None of the fields has an initializer, so each reads null until
 * something assigns it, and callers must not use one before then. The class is abstract and
 * declares only a protected constructor, so it can't be instantiated directly.
 */
package net.draviria.justifylasers.loader.neoforge.registry;

import net.draviria.justifylasers.loader.neoforge.screen.IndustrialMachineScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.LaserEmitterScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.LaserModuleScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.LaserReceiverScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.LaserTurretScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.ModelEncoderScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.SolarConcentratorScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.TabletScreenHandler;
import net.minecraft.world.inventory.MenuType;

/** Screen handler registry entries. */
public abstract class ModScreenHandlers {
	public static MenuType<ModelEncoderScreenHandler> MODEL_ENCODER;
	public static MenuType<LaserEmitterScreenHandler> LASER_EMITTER;
	public static MenuType<LaserModuleScreenHandler> LASER_MODULE;
	public static MenuType<IndustrialMachineScreenHandler> INDUSTRIAL_MACHINE;
	public static MenuType<SolarConcentratorScreenHandler> SOLAR_CONCENTRATOR;
	public static MenuType<TabletScreenHandler> TABLET;
	public static MenuType<LaserEmitterScreenHandler> POWERED_LASER_EMITTER;
	public static MenuType<LaserReceiverScreenHandler> LASER_RECEIVER;
	public static MenuType<LaserTurretScreenHandler> LASER_TURRET;

	protected ModScreenHandlers() {
	}
}
