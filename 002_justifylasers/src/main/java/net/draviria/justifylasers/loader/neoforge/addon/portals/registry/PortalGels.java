/*
 * Registers toxic goo and what is built on it: the goo fluid and block, gel dispensers in three
 * sizes, the gel blob entity, buckets and the dispenser menu. Each result is stored in a ModGels
 * static field. Every registry gets its own Platform.onRegister callback, and later callbacks read
 * fields set by earlier ones. The goo block and bucket read ModGels.GOO, and the dispenser block
 * entity type and block items iterate ModGels.dispensers(). So the fluid and block callbacks have
 * to run before the callbacks that use their results. initialize also adds the gel network's
 * end-of-tick handler.
 */
package net.draviria.justifylasers.loader.neoforge.addon.portals.registry;

import java.util.Map;

import net.draviria.justifylasers.loader.neoforge.block.GelDispenserBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.neoforge.gel.GelKind;
import net.draviria.justifylasers.loader.neoforge.gel.GelNetwork;
import net.draviria.justifylasers.loader.neoforge.gel.ToxicGoo;
import net.draviria.justifylasers.loader.neoforge.item.GelBucketItem;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.GelDispensing;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.platform.PlatformToxicGoo;
import net.draviria.justifylasers.loader.neoforge.registry.ModGels;
import net.draviria.justifylasers.loader.neoforge.screen.GelDispenserScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * Justify: Portal Gun addon registries for toxic goo, gel dispensers, gel blobs, buckets and the
 * dispenser screen.
 */
public final class PortalGels {
    /**
     * Static holder with no instances.
     */
    private PortalGels() {}

    public static void initialize() {
        // Runs before the fluid callback below, which calls PlatformToxicGoo.create.
        PlatformToxicGoo.initialize();
        Platform.onRegister(Registries.FLUID, () -> {
            // ModGels.GOO, registered as toxic_goo, is the fluid the liquid block and the goo
            // bucket refer to. The flowing variant is only stored.
            ModGels.GOO = Platform.register(BuiltInRegistries.FLUID, GameVersion.id("justify_portal_gun", "toxic_goo"),
                            PlatformToxicGoo.create(false));
            ModGels.FLOWING_GOO = Platform.register(BuiltInRegistries.FLUID,
                            GameVersion.id("justify_portal_gun", "flowing_toxic_goo"),
                            PlatformToxicGoo.create(true));
        });
        Platform.onRegister(Registries.BLOCK, () -> {
            // Copies every water block property and then sets its own id. The block can reuse the
            // fluid's toxic_goo id because blocks and fluids are separate registries.
            ModGels.GOO_BLOCK = Platform.register(BuiltInRegistries.BLOCK,
                            GameVersion.id("justify_portal_gun", "toxic_goo"),
                            new LiquidBlock(ModGels.GOO,
                                    BlockBehaviour.Properties.ofFullCopy(Blocks.WATER)
                                            .setId(ResourceKey.create(Registries.BLOCK,
                                                    GameVersion.id("justify_portal_gun", "toxic_goo")))) {
                                @Override
                                public void entityInside(BlockState state, Level world, BlockPos pos, Entity e,
                                                InsideBlockEffectApplier effect, boolean precise) {
                                    // Keeps the inherited LiquidBlock handling of entities inside,
                                    // then ToxicGoo.touch adds the goo's own effect for that
                                    // entity and position.
                                    super.entityInside(state, world, pos, e, effect, precise);
                                    ToxicGoo.touch(world, pos, e);
                                }
                            });
            // Tier 1 = small, 2 = medium, 3 = large dispensers, one per gel kind.
            for (int tier = 1; tier <= 3; tier++) {
                for (GelKind kind : GelKind.values()) {
                    // The tier picks both the target map and the id suffix. For a kind with id k,
                    // tier 1 yields k_gel_dispenser into DISPENSERS and tier 3 yields
                    // k_gel_dispenser_large into LARGE.
                    Map<GelKind, GelDispenserBlock> map = tier == 1 ? ModGels.DISPENSERS
                            : tier == 2 ? ModGels.MEDIUM : ModGels.LARGE;
                    // The suffix expression is repeated in the register call below and both copies
                    // must stay identical, so the id set on the properties names the same block as
                    // the registry key. Hardness 4, blast resistance 12, no occlusion, dynamic
                    // shape.
                    BlockBehaviour.Properties stats = BlockBehaviour.Properties.of()
                                    .setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun",
                                            kind.id + "_gel_dispenser" + (tier == 1 ? "" : tier == 2 ? "_medium" : "_large"))))
                                    .mapColor(MapColor.METAL).strength(4.0F, 12.0F)
                                    .sound(SoundType.METAL).noOcclusion().dynamicShape();
                    // put is keyed by kind, so each map ends up with one dispenser per GelKind.
                    // Each block also receives its tier.
                    map.put(kind, Platform.register(BuiltInRegistries.BLOCK,
                            GameVersion.id("justify_portal_gun",
                                    kind.id + "_gel_dispenser" + (tier == 1 ? "" : tier == 2 ? "_medium" : "_large")),
                            new GelDispenserBlock(stats, kind, tier)));
                }
            }
        });
        // A single block entity type is valid for every dispenser from ModGels.dispensers(), so
        // the three maps must already be filled by the BLOCK callback.
        Platform.onRegister(Registries.BLOCK_ENTITY_TYPE, () -> ModGels.DISPENSER_ENTITY = Platform.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "gel_dispenser"),
                Platform.blockEntityType(GelDispenserBlockEntity::new,
                        ModGels.dispensers().toArray(new Block[0]))));
        // Gel blobs measure 0.4 by 0.4, are not saved with the level (noSave), use client tracking
        // range 6 and sync every 2 ticks.
        Platform.onRegister(Registries.ENTITY_TYPE, () -> ModGels.BLOB = Platform.register(
                BuiltInRegistries.ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "gel_blob"),
                GameVersion.entityDimensions(
                                EntityType.Builder.<GelBlobEntity>of(GelBlobEntity::new, MobCategory.MISC), 0.4F, 0.4F)
                        .noSave()
                        .clientTrackingRange(6)
                        .updateInterval(2)
                        .build(ResourceKey.create(Registries.ENTITY_TYPE,
                                Identifier.parse("justify_portal_gun:gel_blob")))));
        Platform.onRegister(Registries.ITEM, () -> {
            // Holds ModGels.GOO, stacks to 1 and leaves an empty bucket as its crafting remainder.
            ModGels.GOO_BUCKET = Platform.register(BuiltInRegistries.ITEM,
                            GameVersion.id("justify_portal_gun", "toxic_goo_bucket"),
                            new BucketItem(ModGels.GOO, new Item.Properties()
                                    .setId(ResourceKey.create(Registries.ITEM, GameVersion.id("justify_portal_gun", "toxic_goo_bucket")))
                                    .stacksTo(1).craftRemainder(Items.BUCKET)));
            // Each dispenser item is registered under its block's own registry key, so item and
            // block ids always match. useBlockDescriptionPrefix names the item from the block's
            // description.
            for (GelDispenserBlock dispenser : ModGels.dispensers()) {
                Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(dispenser),
                        new BlockItem(dispenser, new Item.Properties().useBlockDescriptionPrefix()
                                .setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(dispenser)))));
            }
            for (GelKind kind : GelKind.values()) {
                // One GelBucketItem per kind, with id k_gel_bucket for kind id k, stored in
                // ModGels.BUCKETS keyed by kind.
                ModGels.BUCKETS.put(kind, Platform.register(BuiltInRegistries.ITEM,
                        GameVersion.id("justify_portal_gun", kind.id + "_gel_bucket"),
                        new GelBucketItem(new Item.Properties()
                                .setId(ResourceKey.create(Registries.ITEM, GameVersion.id("justify_portal_gun", kind.id + "_gel_bucket")))
                                .stacksTo(1).craftRemainder(Items.BUCKET), kind)));
            }
            // Called only after the goo bucket, the dispenser items and all gel buckets above are
            // registered.
            GelDispensing.initialize();
        });
        Platform.onRegister(Registries.MENU, () -> ModGels.DISPENSER_SCREEN = Platform.register(
                BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "gel_dispenser"),
                Platform.screenType(GelDispenserScreenHandler::new)));
        // Added directly as a tick handler rather than through a registry callback.
        Platform.onEndWorldTick(GelNetwork::tick);
    }
}
