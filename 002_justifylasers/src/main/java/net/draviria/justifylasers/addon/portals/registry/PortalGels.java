/*
 * Registers each object type in its own callback handed to Platform.onRegister, and later
 * callbacks read ModGels fields and maps that earlier ones wrote. The goo block and goo bucket
 * read ModGels.GOO from the fluid callback. The dispenser block entity type and the dispenser
 * items read the dispenser maps filled by the block callback. The lambdas read these fields only
 * when they run, not when initialize is called.
 */
package net.draviria.justifylasers.addon.portals.registry;

import net.draviria.justifylasers.block.GelDispenserBlock;
import net.draviria.justifylasers.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.entity.GelBlobEntity;
import net.draviria.justifylasers.gel.GelKind;
import net.draviria.justifylasers.gel.GelNetwork;
import net.draviria.justifylasers.gel.ToxicGoo;
import net.draviria.justifylasers.item.GelBucketItem;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.GelDispensing;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.platform.PlatformToxicGoo;
import net.draviria.justifylasers.registry.ModGels;
import net.draviria.justifylasers.screen.GelDispenserScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * Registers the toxic goo, the gel dispensers, gel blobs and gel buckets of the Portals addon.
 */
public final class PortalGels
{
	private PortalGels() {}

	public static void initialize()
	{
		// Runs before any callback is handed over, so PlatformToxicGoo is set up before the fluid
		// callback calls its create method.
		PlatformToxicGoo.initialize();

		Platform.onRegister(Registries.FLUID, () ->
		{
			ModGels.GOO = Platform.register(BuiltInRegistries.FLUID, GameVersion.id("justify_portal_gun", "toxic_goo"), PlatformToxicGoo.create(false));
			ModGels.FLOWING_GOO = Platform.register(BuiltInRegistries.FLUID, GameVersion.id("justify_portal_gun", "flowing_toxic_goo"), PlatformToxicGoo.create(true));
		});

		Platform.onRegister(Registries.BLOCK, () ->
		{
			// Copies every block property of vanilla water. It reads ModGels.GOO when this
			// callback runs, so the fluid callback must already have stored it.
			ModGels.GOO_BLOCK = (LiquidBlock) Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "toxic_goo"), new LiquidBlock(ModGels.GOO, BlockBehaviour.Properties.ofFullCopy(Blocks.WATER)
					.setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "toxic_goo"))))
			{
				@Override
				public void entityInside(BlockState state, Level world, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier, boolean touchedBlocks)
				{
					// Keeps the normal liquid-block handling for an entity inside the goo, then
					// adds the goo's own effect through ToxicGoo.touch.
					super.entityInside(state, world, pos, entity, effectApplier, touchedBlocks);
					ToxicGoo.touch(world, pos, entity);
				}
			});
			// Small dispensers have no suffix, medium ones "_medium", large ones "_large".
			for (int r : new int[] {1, 2, 3})
			{
				// Example: for r = 2 and a kind whose id is k, the block is registered as
				// k_gel_dispenser_medium, stored in ModGels.MEDIUM under that kind, and given r as
				// its last constructor argument.
				String suffix = r == 1 ? "" : r == 2 ? "_medium" : "_large";
				var map = r == 1 ? ModGels.DISPENSERS : r == 2 ? ModGels.MEDIUM : ModGels.LARGE;
				// Dispensers take 4 to break and resist explosions at 12. noOcclusion keeps them
				// from hiding neighbouring faces, and dynamicShape stops their shape from being
				// cached.
				for (GelKind kind : GelKind.values())
					map.put(kind, Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", kind.id + "_gel_dispenser" + suffix), new GelDispenserBlock(
							BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", kind.id + "_gel_dispenser" + suffix)))
							.mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape(), kind, r)));
			}
		});

		// Built from every block in ModGels.dispensers(), so the block callback must already have
		// filled all three dispenser maps.
		Platform.onRegister(Registries.BLOCK_ENTITY_TYPE, () ->
				ModGels.DISPENSER_ENTITY = (BlockEntityType) Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "gel_dispenser"), Platform.blockEntityType(GelDispenserBlockEntity::new, ModGels.dispensers().toArray(Block[]::new))));
		// Blobs are 0.4 by 0.4 and are never saved to disk (noSave). Clients track them within 6
		// chunks, and they send updates every 2 ticks.
		Platform.onRegister(Registries.ENTITY_TYPE, () ->
				ModGels.BLOB = (EntityType) Platform.register(BuiltInRegistries.ENTITY_TYPE, GameVersion.id("justify_portal_gun", "gel_blob"), GameVersion.entityDimensions(EntityType.Builder.of(GelBlobEntity::new, MobCategory.MISC), 0.4F, 0.4F).noSave().clientTrackingRange(6).updateInterval(2).build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("justify_portal_gun:gel_blob")))));

		Platform.onRegister(Registries.ITEM, () ->
		{
			// Holds one per stack and leaves an empty bucket behind when used in crafting.
			ModGels.GOO_BUCKET = (Item) Platform.register(BuiltInRegistries.ITEM, GameVersion.id("justify_portal_gun", "toxic_goo_bucket"), new BucketItem(ModGels.GOO, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, GameVersion.id("justify_portal_gun", "toxic_goo_bucket"))).stacksTo(1).craftRemainder(Items.BUCKET)));
			// Each dispenser item reuses its block's registry key, so it relies on the blocks
			// being registered first.
			for (GelDispenserBlock block : ModGels.dispensers())
				Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(block)))));
			for (GelKind kind : GelKind.values())
				ModGels.BUCKETS.put(kind, (Item) Platform.register(BuiltInRegistries.ITEM, GameVersion.id("justify_portal_gun", kind.id + "_gel_bucket"), new GelBucketItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, GameVersion.id("justify_portal_gun", kind.id + "_gel_bucket"))).stacksTo(1).craftRemainder(Items.BUCKET), kind)));
			// Called last, once the goo bucket, every dispenser item and every gel bucket are
			// registered.
			GelDispensing.initialize();
		});

		Platform.onRegister(Registries.MENU, () ->
				ModGels.DISPENSER_SCREEN = (MenuType) Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "gel_dispenser"), Platform.screenType(GelDispenserScreenHandler::new)));

		Platform.onEndWorldTick(GelNetwork::tick);
	}
}
