/*
 * Holds shared references for the goo fluid, gel blobs and gel dispensers. Dispenser blocks sit in
 * three per-kind maps, and two helpers flatten those maps into lists.
 */
package net.draviria.justifylasers.registry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.draviria.justifylasers.block.GelDispenserBlock;
import net.draviria.justifylasers.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.entity.GelBlobEntity;
import net.draviria.justifylasers.gel.GelKind;
import net.draviria.justifylasers.gel.ToxicGooFluid;
import net.draviria.justifylasers.screen.GelDispenserScreenHandler;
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
	 * EnumMap iterates keys in GelKind declaration order, so values come out in that order.
	 */
	public static final EnumMap<GelKind, GelDispenserBlock> DISPENSERS =
			new EnumMap<>(GelKind.class);
	public static final EnumMap<GelKind, Item> BUCKETS =
			new EnumMap<>(GelKind.class);
	public static final EnumMap<GelKind, GelDispenserBlock> MEDIUM =
			new EnumMap<>(GelKind.class);
	public static final EnumMap<GelKind, GelDispenserBlock> LARGE =
			new EnumMap<>(GelKind.class);

	/**
	 * Builds a fresh list: the base map first, then MEDIUM, then LARGE, each in kind order. With
	 * all three maps empty it is empty.
	 */
	public static List<GelDispenserBlock> dispensers() {
		var out = new ArrayList<GelDispenserBlock>();
		out.addAll(DISPENSERS.values());
		out.addAll(MEDIUM.values());
		out.addAll(LARGE.values());

		return out;
	}

	/**
	 * List.of rejects nulls, so this throws if any map lacks a REPULSION entry.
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
