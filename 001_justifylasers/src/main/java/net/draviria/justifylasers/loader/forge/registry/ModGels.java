/*
 * Static holder for gel content: the goo fluids, goo block and bucket, blob entity type, dispenser
 * block entity type and menu type, plus per-kind maps of dispensers in three sizes and of buckets.
 * The non-final fields start null until assigned, and the four maps start empty.
 */
package net.draviria.justifylasers.loader.forge.registry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.draviria.justifylasers.loader.forge.block.GelDispenserBlock;
import net.draviria.justifylasers.loader.forge.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.loader.forge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.forge.gel.GelKind;
import net.draviria.justifylasers.loader.forge.gel.ToxicGooFluid;
import net.draviria.justifylasers.loader.forge.screen.GelDispenserScreenHandler;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ModGels {
    public static ToxicGooFluid GOO;
    public static ToxicGooFluid FLOWING_GOO;
    public static LiquidBlock GOO_BLOCK;
    public static Item GOO_BUCKET;
    public static EntityType<GelBlobEntity> BLOB;
    public static BlockEntityType<GelDispenserBlockEntity> DISPENSER_ENTITY;
    public static MenuType<GelDispenserScreenHandler> DISPENSER_SCREEN;
    public static final EnumMap<GelKind, GelDispenserBlock> DISPENSERS = new EnumMap<>(GelKind.class);
    public static final EnumMap<GelKind, Item> BUCKETS = new EnumMap<>(GelKind.class);
    public static final EnumMap<GelKind, GelDispenserBlock> MEDIUM = new EnumMap<>(GelKind.class);
    public static final EnumMap<GelKind, GelDispenserBlock> LARGE = new EnumMap<>(GelKind.class);

    /**
     * Builds a new list from the base, medium and large maps in that order; within each map
     * EnumMap yields values in GelKind declaration order, and a kind absent from a map adds
     * nothing.
     */
    public static List<GelDispenserBlock> dispensers() {
        var all = new ArrayList<GelDispenserBlock>();
        all.addAll(DISPENSERS.values());
        all.addAll(MEDIUM.values());
        all.addAll(LARGE.values());
        return all;
    }

    /**
     * Offers only the repulsion kind of each size; List.of throws NullPointerException if any of
     * the three lookups returns null, for example while the maps are still empty.
     */
    public static List<GelDispenserBlock> selectableDispensers() {
        return List.of(
                DISPENSERS.get(GelKind.REPULSION),
                MEDIUM.get(GelKind.REPULSION),
                LARGE.get(GelKind.REPULSION)
        );
    }

    private ModGels() {}
}
