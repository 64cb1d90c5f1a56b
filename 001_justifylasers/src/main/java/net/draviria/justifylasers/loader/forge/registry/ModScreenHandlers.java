/*
 * Holds the menu type handles for the laser machine screens; each field is non-final and null
 * until assigned, so a read before then returns null.
 */
package net.draviria.justifylasers.loader.forge.registry;

import net.draviria.justifylasers.loader.forge.screen.IndustrialMachineScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.LaserEmitterScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.LaserModuleScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.LaserReceiverScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.LaserTurretScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.ModelEncoderScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.SolarConcentratorScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.TabletScreenHandler;
import net.minecraft.world.inventory.MenuType;

public abstract class ModScreenHandlers {

    public static MenuType<ModelEncoderScreenHandler> MODEL_ENCODER;
    public static MenuType<LaserEmitterScreenHandler> LASER_EMITTER;
    public static MenuType<LaserModuleScreenHandler> LASER_MODULE;
    public static MenuType<IndustrialMachineScreenHandler> INDUSTRIAL_MACHINE;
    public static MenuType<SolarConcentratorScreenHandler> SOLAR_CONCENTRATOR;
    public static MenuType<TabletScreenHandler> TABLET;
    /**
     * Shares LaserEmitterScreenHandler with LASER_EMITTER, so the two are distinct menu types over
     * one handler class.
     */
    public static MenuType<LaserEmitterScreenHandler> POWERED_LASER_EMITTER;
    public static MenuType<LaserReceiverScreenHandler> LASER_RECEIVER;
    public static MenuType<LaserTurretScreenHandler> LASER_TURRET;

    /**
     * With the class abstract, this protected constructor only serves subclasses and nothing
     * creates an instance directly.
     */
    protected ModScreenHandlers() {
    }
}
