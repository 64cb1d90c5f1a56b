/*
 * Registers the portal gun's laser blocks, their two block entity types and item forms, the
 * reflection cube item and entity, two menus and four laser sounds, each group in its own callback
 * handed to Platform.onRegister. The blocks are written into the emitter and receiver arrays
 * inherited from ModPortals. The block entity and item callbacks read those arrays back, so they
 * rely on the block callback having run first. JustifyApi.lasers() decides whether the shared
 * laser config, beam network and sound slots are set up here.
 */
package net.draviria.justifylasers.addon.portals.registry;

import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.block.PortalLaserEmitterBlock;
import net.draviria.justifylasers.block.PortalLaserReceiverBlock;
import net.draviria.justifylasers.block.entity.LaserEmitterBlockEntity;
import net.draviria.justifylasers.block.entity.LaserReceiverBlockEntity;
import net.draviria.justifylasers.config.LaserConfig;
import net.draviria.justifylasers.entity.ReflectionCubeEntity;
import net.draviria.justifylasers.item.ReflectionCubeItem;
import net.draviria.justifylasers.laser.LaserBeamNetwork;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.registry.ModSounds;
import net.draviria.justifylasers.screen.LaserEmitterScreenHandler;
import net.draviria.justifylasers.screen.LaserReceiverScreenHandler;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Registers the laser emitters, receivers, relays, reflection cube and laser sounds of the Portal Gun addon.
 */
public final class PortalLasers extends ModPortals
{
	public static void initialize()
	{
		Platform.onRegister(Registries.BLOCK, PortalLasers::blocks);
		Platform.onRegister(Registries.BLOCK_ENTITY_TYPE, PortalLasers::blockEntities);
		Platform.onRegister(Registries.ITEM, PortalLasers::items);
		Platform.onRegister(Registries.ENTITY_TYPE, PortalLasers::entities);
		Platform.onRegister(Registries.MENU, PortalLasers::screens);

		if (!JustifyApi.lasers())
		{
			LaserConfig.initialize();
			LaserBeamNetwork.initialize();
		}

		Platform.onRegister(Registries.SOUND_EVENT, () ->
		{
			// All four sounds are registered under justify_portal_gun in either case. Only the
			// assignment below depends on the Lasers addon.
			SoundEvent start = sound("laser_start");
			SoundEvent idle = sound("laser_idle");
			SoundEvent stop = sound("laser_stop");
			SoundEvent contact = sound("laser_contact");

			// The shared laser sound slots are only filled here when the Lasers addon is absent.
			if (!JustifyApi.lasers())
			{
				ModSounds.LASER_START = start;
				ModSounds.LASER_IDLE = idle;
				ModSounds.LASER_STOP = stop;
				ModSounds.LASER_CONTACT = contact;
			}
		});
	}

	/**
	 * Uses one id as both the registry key and the sound event's location. A variable-range
	 * event's hearing range grows with the volume it is played at.
	 */
	private static SoundEvent sound(String name)
	{
		Identifier id = GameVersion.id("justify_portal_gun", name);
		return Platform.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
	}

	/**
	 * The key set here matches the id the block is registered under. strength(3.0f) sets both
	 * break time and explosion resistance to 3, and noOcclusion keeps the block from hiding
	 * neighbouring faces.
	 */
	private static BlockBehaviour.Properties settings(String name)
	{
		return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", name)))
				.strength(3.0f).noOcclusion();
	}

	private static void blocks()
	{
		// Index 0 is the plain emitter and index 1 the centred one. Both get the same string
		// argument.
		for (int i = 0; i < 2; ++i)
		{
			String name = i == 0 ? "laser_emitter" : "laser_emitter_centered";

			PORTAL_LASER_EMITTERS[i] = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", name), new PortalLaserEmitterBlock(settings(name), "laseremit"));
		}

		// recs and models are parallel arrays. The receivers share one model string and the relays
		// another, and the last constructor argument is true only for the relay entries at i = 2
		// and 3.
		String[] recs = {"laser_receiver", "laser_receiver_centered", "laser_relay", "laser_relay_centered"};
		String[] models = {"laserrecw", "laserrecw", "laserrelay", "laserrelay"};
		for (int i = 0; i < 4; ++i)
			PORTAL_LASER_RECEIVERS[i] = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", recs[i]), new PortalLaserReceiverBlock(settings(recs[i]), models[i], i >= 2));
	}

	private static void blockEntities()
	{
		// Each type is bound to every block in its array, so blocks() must already have filled
		// both arrays.
		PORTAL_LASER_EMITTER_ENTITY = (BlockEntityType) Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "laser_emitter"),
				Platform.blockEntityType(LaserEmitterBlockEntity::new, PORTAL_LASER_EMITTERS));
		PORTAL_LASER_RECEIVER_ENTITY = (BlockEntityType) Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "laser_receiver"),
				Platform.blockEntityType(LaserReceiverBlockEntity::new, PORTAL_LASER_RECEIVERS));
	}

	private static void items()
	{
		// Block items reuse their block's registry key, which exists only once blocks() has
		// registered the block.
		for (PortalLaserEmitterBlock item : PORTAL_LASER_EMITTERS)
			Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(item), new BlockItem(item, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(item)))));
		for (PortalLaserReceiverBlock item : PORTAL_LASER_RECEIVERS)
			Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(item), new BlockItem(item, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(item)))));

		// The reflection cube item stacks to 16.
		REFLECTION_CUBE_ITEM = (Item) Platform.register(BuiltInRegistries.ITEM, GameVersion.id("justify_portal_gun", "reflection_cube"),
				new ReflectionCubeItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, GameVersion.id("justify_portal_gun", "reflection_cube"))).stacksTo(16)));
	}

	private static void entities()
	{
		// The cube entity is 0.9 by 0.9. Clients track it within 12 chunks, and it sends updates
		// every tick.
		REFLECTION_CUBE = (EntityType) Platform.register(BuiltInRegistries.ENTITY_TYPE, GameVersion.id("justify_portal_gun", "reflection_cube"),
				GameVersion.entityDimensions(EntityType.Builder.of(ReflectionCubeEntity::new, MobCategory.MISC), 0.9f, 0.9f)
						.clientTrackingRange(12).updateInterval(1)
						.build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("justify_portal_gun:reflection_cube"))));
	}

	private static void screens()
	{
		// The emitter and receiver menus reuse the ids of their block entity types, but in the
		// menu registry.
		PORTAL_LASER_EMITTER_SCREEN = (MenuType) Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "laser_emitter"),
				Platform.screenType(LaserEmitterScreenHandler::new));
		PORTAL_LASER_RECEIVER_SCREEN = (MenuType) Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "laser_receiver"),
				Platform.screenType(LaserReceiverScreenHandler::new));
	}
}
