/*
 * Groups gel handles: single fluid, block, bucket, entity, block entity and menu fields that stay
 * null until set, plus per-kind EnumMaps for dispenser sizes and buckets. Two helpers flatten the
 * dispenser maps into lists, so their results reflect whatever the maps hold at the moment of the
 * call.
 */
package net.draviria.justifylasers.loader.neoforge.registry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.block.GelDispenserBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.neoforge.gel.GelKind;
import net.draviria.justifylasers.loader.neoforge.gel.ToxicGooFluid;
import net.draviria.justifylasers.loader.neoforge.screen.GelDispenserScreenHandler;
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
    /**
     * Each map holds at most one entry per GelKind. Only the map reference is final, so entries
     * can be added or replaced. EnumMap iterates in GelKind declaration order.
     */
    public static final EnumMap<GelKind, GelDispenserBlock> DISPENSERS = new EnumMap<>(GelKind.class);
    public static final EnumMap<GelKind, Item> BUCKETS = new EnumMap<>(GelKind.class);
    public static final EnumMap<GelKind, GelDispenserBlock> MEDIUM = new EnumMap<>(GelKind.class);
    public static final EnumMap<GelKind, GelDispenserBlock> LARGE = new EnumMap<>(GelKind.class);

    /**
     * Returns a new mutable list with every base dispenser in GelKind order, then every medium
     * one, then every large one. An empty map adds nothing.
     */
    public static List<GelDispenserBlock> dispensers() {
        var all = new ArrayList<GelDispenserBlock>();
        all.addAll(DISPENSERS.values());
        all.addAll(MEDIUM.values());
        all.addAll(LARGE.values());
        return all;
    }

    /**
     * Only the REPULSION kind is offered, in base, medium, large order. List.of rejects null, so
     * all three maps need a REPULSION entry before this call, or it throws NullPointerException.
     */
    public static List<GelDispenserBlock> selectableDispensers() {
        return List.of(
                DISPENSERS.get(GelKind.REPULSION),
                MEDIUM.get(GelKind.REPULSION),
                LARGE.get(GelKind.REPULSION)
        );
    }

    private ModGels() {
    }
}
