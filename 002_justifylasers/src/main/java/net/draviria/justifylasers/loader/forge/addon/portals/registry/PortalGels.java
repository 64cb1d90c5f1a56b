/*
 * Registers the gel and toxic goo content through a chain of Platform.onRegister callbacks, one
 * per registry, all set up by initialize(). The callbacks share state through ModGels's static
 * fields. The fluid callback fills GOO and FLOWING_GOO, which the block and item callbacks read.
 * The block callback fills the three dispenser maps, which the block entity type and item
 * callbacks read back through ModGels.dispensers(). So the fluid callback must run before the
 * block one, and the block one before the block entity and item ones.
 */
package net.draviria.justifylasers.loader.forge.addon.portals.registry;

import net.draviria.justifylasers.loader.forge.block.GelDispenserBlock;
import net.draviria.justifylasers.loader.forge.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.loader.forge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.forge.gel.GelKind;
import net.draviria.justifylasers.loader.forge.gel.GelNetwork;
import net.draviria.justifylasers.loader.forge.gel.ToxicGoo;
import net.draviria.justifylasers.loader.forge.item.GelBucketItem;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.GelDispensing;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.platform.PlatformToxicGoo;
import net.draviria.justifylasers.loader.forge.registry.ModGels;
import net.draviria.justifylasers.loader.forge.screen.GelDispenserScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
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
 * Registers toxic goo, the gel dispensers in three sizes for every
 * {@link GelKind}, their shared {@link GelDispenserBlockEntity} type,
 * gel blobs, gel buckets and the dispenser screen.
 */
public final class PortalGels {

    private PortalGels() {}

    public static void initialize() {
        // This runs immediately, ahead of every callback that later calls PlatformToxicGoo.create.
        PlatformToxicGoo.initialize();
        Platform.onRegister(Registries.FLUID, () -> {
            // The still fluid (create(false)) and the flowing fluid (create(true)) are registered
            // as a pair under separate ids.
            ModGels.GOO = Platform.register(
                    BuiltInRegistries.FLUID,
                    GameVersion.id("justify_portal_gun", "toxic_goo"),
                    PlatformToxicGoo.create(false));
            ModGels.FLOWING_GOO = Platform.register(
                    BuiltInRegistries.FLUID,
                    GameVersion.id("justify_portal_gun", "flowing_toxic_goo"),
                    PlatformToxicGoo.create(true));
        });

        // The block callback registers the goo block, then three dispensers per GelKind. Size i
        // picks both the map (1 DISPENSERS, 2 MEDIUM, 3 LARGE) and the id suffix, so i = 2 gives
        // kind.id + "_gel_dispenser_medium" and i = 1 gives plain kind.id + "_gel_dispenser". All
        // sizes share metal properties with hardness 4, blast resistance 12, no occlusion and a
        // dynamic shape, and each block receives i as its size.
        Platform.onRegister(Registries.BLOCK, () ->
        {
            // The goo block copies water's block properties and wraps ModGels.GOO, so it relies on
            // the fluid callback having already run.
            ModGels.GOO_BLOCK = Platform.register(BuiltInRegistries.BLOCK,
                    GameVersion.id("justify_portal_gun", "toxic_goo"),
                    new LiquidBlock(ModGels.GOO,
                            BlockBehaviour.Properties.ofFullCopy(Blocks.WATER)) {
                        @Override
                        public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
                            // Stock fluid handling first, then the goo's own contact effect.
                            super.entityInside(state, level, pos, entity);
                            ToxicGoo.touch(level, pos, entity);
                        }
                    });
            // Sizes 1 to 3: normal, medium and large dispensers.
            for (int i = 1; i <= 3; i++)
                for (GelKind kind : GelKind.values())
                    (i == 1 ? ModGels.DISPENSERS : i == 2 ? ModGels.MEDIUM
                            : ModGels.LARGE).put(kind,
                            Platform.register(BuiltInRegistries.BLOCK,
                                    GameVersion.id("justify_portal_gun",
                                            kind.id + "_gel_dispenser"
                                                    + (i == 1 ? "" : i == 2 ? "_medium" : "_large")),
                                    new GelDispenserBlock(
                                            BlockBehaviour.Properties.of()
                                                    .mapColor(MapColor.METAL)
                                                    .strength(4f, 12f)
                                                    .sound(SoundType.METAL)
                                                    .noOcclusion()
                                                    .dynamicShape(),
                                            kind, i)));
        });

        // One block entity type serves every dispenser of all sizes and kinds. It is built from
        // ModGels.dispensers(), so this callback must follow the block callback.
        Platform.onRegister(Registries.BLOCK_ENTITY_TYPE, () ->
        ModGels.DISPENSER_ENTITY = Platform.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "gel_dispenser"),
                Platform.blockEntityType(GelDispenserBlockEntity::new,
                        ModGels.dispensers().toArray(Block[]::new))
        ));

        // Gel blobs are 0.4 by 0.4 blocks and marked noSave, so they are not written out with the
        // world. Clients track them within 6 chunks, and they are sent updates every 2 ticks.
        Platform.onRegister(Registries.ENTITY_TYPE, () ->
        ModGels.BLOB = Platform.register(
                BuiltInRegistries.ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "gel_blob"),
                GameVersion.entityDimensions(EntityType.Builder.<GelBlobEntity>of(
                                GelBlobEntity::new, MobCategory.MISC), 0.4f, 0.4f)
                        .noSave()
                        .clientTrackingRange(6)
                        .updateInterval(2)
                        .build("justify_portal_gun:gel_blob")
        ));

        Platform.onRegister(Registries.ITEM, () ->
        {
            // The goo bucket holds ModGels.GOO, stacks to 1 and leaves an empty bucket behind as
            // its crafting remainder.
            ModGels.GOO_BUCKET = Platform.register(
                    BuiltInRegistries.ITEM,
                    GameVersion.id("justify_portal_gun", "toxic_goo_bucket"),
                    new BucketItem(ModGels.GOO,
                            new Item.Properties().stacksTo(1)
                                    .craftRemainder(Items.BUCKET)));
            // Each dispenser's block item reuses its block's registry key, so the block and its
            // item share an id.
            for (GelDispenserBlock block : ModGels.dispensers()) Platform.register(BuiltInRegistries.ITEM,
                    BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
            // There is one gel bucket per GelKind, with id kind.id + "_gel_bucket", stored in
            // ModGels.BUCKETS keyed by kind. Each has the same stack size and remainder as the goo
            // bucket.
            for (GelKind kind : GelKind.values())
                ModGels.BUCKETS.put(kind, Platform.register(BuiltInRegistries.ITEM,
                        GameVersion.id("justify_portal_gun", kind.id + "_gel_bucket"),
                        new GelBucketItem(new Item.Properties().stacksTo(1)
                                .craftRemainder(Items.BUCKET), kind)));
            // GelDispensing.initialize is called only after the goo bucket, the dispenser items
            // and all gel buckets above have been registered.
            GelDispensing.initialize();
        });

        // The menu type reuses the gel_dispenser id of the block entity type; the two sit in
        // different registries, so they do not collide.
        Platform.onRegister(Registries.MENU, () ->
        ModGels.DISPENSER_SCREEN = Platform.register(
                BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "gel_dispenser"),
                Platform.screenType(GelDispenserScreenHandler::new)
        ));

        // GelNetwork's tick hook is added here whenever initialize runs, not through
        // PortalsModule.
        Platform.onEndWorldTick(GelNetwork::tick);
    }
}
