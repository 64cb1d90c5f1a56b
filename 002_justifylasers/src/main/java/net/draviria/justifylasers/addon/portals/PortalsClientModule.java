/*
 * Binds the client-side presentation of the portal gun addon in one pass of initialize: block
 * entity renderers, entity renderers, the mesh registrations that renderers and items draw with,
 * menu screen factories, the HUD crosshair textures and a procedural item model type. Each binding
 * pairs a type field from ModPortals or ModGels with a constructor reference or codec and puts it
 * into a static game registry. The class keeps no state of its own; id only names the module.
 */
package net.draviria.justifylasers.addon.portals;

import net.draviria.justifylasers.api.JustifyClientModule;
import net.draviria.justifylasers.client.PortalHud;
import net.draviria.justifylasers.client.render.AntlineRenderer;
import net.draviria.justifylasers.client.render.CarriedBlockRenderer;
import net.draviria.justifylasers.client.render.CeilingNpcRenderer;
import net.draviria.justifylasers.client.render.ChamberDecorRenderer;
import net.draviria.justifylasers.client.render.ChamberDeviceRenderer;
import net.draviria.justifylasers.client.render.CompanionCubeRenderer;
import net.draviria.justifylasers.client.render.EdgelessSafetyCubeRenderer;
import net.draviria.justifylasers.client.render.FaithPlateRenderer;
import net.draviria.justifylasers.client.render.FizzlerBlockRenderer;
import net.draviria.justifylasers.client.render.FloorButtonRenderer;
import net.draviria.justifylasers.client.render.FrankenturretRenderer;
import net.draviria.justifylasers.client.render.FunnelBlockRenderer;
import net.draviria.justifylasers.client.render.GelBlobRenderer;
import net.draviria.justifylasers.client.render.GelDispenserRenderer;
import net.draviria.justifylasers.client.render.ItemDropperRenderer;
import net.draviria.justifylasers.client.render.LightBridgeBlockRenderer;
import net.draviria.justifylasers.client.render.MoverRenderer;
import net.draviria.justifylasers.client.render.PersonalityCoreRenderer;
import net.draviria.justifylasers.client.render.PortalGunRenderer;
import net.draviria.justifylasers.client.render.PortalLaserRenderer;
import net.draviria.justifylasers.client.render.PortalPedestalRenderer;
import net.draviria.justifylasers.client.render.ProceduralItemModel;
import net.draviria.justifylasers.client.render.PropModels;
import net.draviria.justifylasers.client.render.RadioRenderer;
import net.draviria.justifylasers.client.render.RailEmitterRenderer;
import net.draviria.justifylasers.client.render.ReflectionCubeRenderer;
import net.draviria.justifylasers.client.render.TagGunRenderer;
import net.draviria.justifylasers.client.render.TurretAppearance;
import net.draviria.justifylasers.client.render.TurretFactoryRenderer;
import net.draviria.justifylasers.client.render.TurretRenderer;
import net.draviria.justifylasers.client.render.VacuumTubeRenderer;
import net.draviria.justifylasers.client.screen.ChamberDecorScreen;
import net.draviria.justifylasers.client.screen.ChamberDeviceScreen;
import net.draviria.justifylasers.client.screen.FaithPlateScreen;
import net.draviria.justifylasers.client.screen.FizzlerScreen;
import net.draviria.justifylasers.client.screen.FloorButtonScreen;
import net.draviria.justifylasers.client.screen.FunnelScreen;
import net.draviria.justifylasers.client.screen.GelDispenserScreen;
import net.draviria.justifylasers.client.screen.ItemDropperScreen;
import net.draviria.justifylasers.client.screen.LaserEmitterScreen;
import net.draviria.justifylasers.client.screen.LaserReceiverScreen;
import net.draviria.justifylasers.client.screen.MoverScreen;
import net.draviria.justifylasers.client.screen.PortalBridgeScreen;
import net.draviria.justifylasers.client.screen.PortalGunSettingsScreen;
import net.draviria.justifylasers.client.screen.PortalPedestalScreen;
import net.draviria.justifylasers.client.screen.PortalServerScreen;
import net.draviria.justifylasers.client.screen.TagGunScreen;
import net.draviria.justifylasers.client.screen.TurretFactoryScreen;
import net.draviria.justifylasers.client.screen.VacuumTubeScreen;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModGels;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.item.ItemModels;

/**
 * Client side of the portal gun addon: binds the renderers, menu screens and item model of the
 * content that PortalsModule registers, and sets the portal gun's HUD sprites. Runs after
 * registration, so every field it reads is set.
 */
public final class PortalsClientModule implements JustifyClientModule
{
	@Override
	public String id()
	{
		// The same string is written out separately as the namespace of the HUD textures and of
		// the procedural model id, so changing it here does not change those.
		return "justify_portal_gun";
	}

	/**
	 * All registrations go into global static registries, so this method has no result and holds
	 * nothing itself. The groups are independent calls, so a new device may need a line in several
	 * of them.
	 */
	@Override
	public void initialize()
	{
		// Block entities. Emitters and receivers share the one laser device renderer.
		BlockEntityRenderers.register(ModPortals.PORTAL_LASER_EMITTER_ENTITY, PortalLaserRenderer::new);
		// Both laser block entity kinds get the same constructor, so PortalLaserRenderer is handed
		// emitters and receivers alike.
		BlockEntityRenderers.register(ModPortals.PORTAL_LASER_RECEIVER_ENTITY, PortalLaserRenderer::new);
		BlockEntityRenderers.register(ModPortals.TURRET_FACTORY_ENTITY, TurretFactoryRenderer::new);
		BlockEntityRenderers.register(ModPortals.CEILING_NPC_ENTITY, CeilingNpcRenderer::new);
		BlockEntityRenderers.register(ModPortals.VACUUM_TUBE_ENTITY, VacuumTubeRenderer::new);
		BlockEntityRenderers.register(ModPortals.CHAMBER_DECOR_ENTITY, ChamberDecorRenderer::new);
		BlockEntityRenderers.register(ModPortals.RAIL_EMITTER_ENTITY, RailEmitterRenderer::new);
		BlockEntityRenderers.register(ModPortals.MOVER_ENTITY, MoverRenderer::new);
		BlockEntityRenderers.register(ModPortals.CHAMBER_DEVICE_ENTITY, ChamberDeviceRenderer::new);
		BlockEntityRenderers.register(ModPortals.FLOOR_BUTTON_ENTITY, FloorButtonRenderer::new);
		BlockEntityRenderers.register(ModPortals.ANTLINE_ENTITY, AntlineRenderer::new);
		BlockEntityRenderers.register(ModPortals.FAITH_PLATE_ENTITY, FaithPlateRenderer::new);
		BlockEntityRenderers.register(ModPortals.ITEM_DROPPER_ENTITY, ItemDropperRenderer::new);
		BlockEntityRenderers.register(ModPortals.FIZZLER_ENTITY, FizzlerBlockRenderer::new);
		BlockEntityRenderers.register(ModPortals.FUNNEL_ENTITY, FunnelBlockRenderer::new);
		BlockEntityRenderers.register(ModPortals.PEDESTAL_ENTITY, PortalPedestalRenderer::new);
		BlockEntityRenderers.register(ModPortals.BRIDGE_ENTITY, LightBridgeBlockRenderer::new);
		// The gel dispenser's types come from ModGels rather than ModPortals. Its renderer is
		// bound here alongside the portal content.
		BlockEntityRenderers.register(ModGels.DISPENSER_ENTITY, GelDispenserRenderer::new);

		// Entities.
		EntityRenderers.register(ModPortals.REFLECTION_CUBE, ReflectionCubeRenderer::new);
		// Pairing is by constructor reference alone; field names and renderer names need not
		// match, as with WHEATLEY and PersonalityCoreRenderer.
		EntityRenderers.register(ModPortals.WHEATLEY, PersonalityCoreRenderer::new);
		EntityRenderers.register(ModPortals.FRANKENTURRET, FrankenturretRenderer::new);
		EntityRenderers.register(ModPortals.TURRET, TurretRenderer::new);
		EntityRenderers.register(ModPortals.RADIO, RadioRenderer::new);
		EntityRenderers.register(ModPortals.EDGELESS_SAFETY_CUBE, EdgelessSafetyCubeRenderer::new);
		EntityRenderers.register(ModPortals.COMPANION_CUBE, CompanionCubeRenderer::new);
		EntityRenderers.register(ModPortals.CARRIED_BLOCK, CarriedBlockRenderer::new);
		// Gel blobs, like the dispenser, are a ModGels type.
		EntityRenderers.register(ModGels.BLOB, GelBlobRenderer::new);

		// Item meshes: the resource models that props, devices, turrets, the guns and funnels are drawn
		// with, as items and by the renderers above.
		PropModels.register();
		// Several renderer classes appear twice in this method: once bound to a type above and
		// once here for their meshes. The two are separate calls, so one can be present without
		// the other.
		ChamberDeviceRenderer.register();
		PortalLaserRenderer.register();
		ChamberDecorRenderer.register();
		TurretFactoryRenderer.register();
		FloorButtonRenderer.register();
		CeilingNpcRenderer.register();
		MoverRenderer.register();
		// TurretAppearance and PropModels have no renderer binding in this method. They appear
		// only among the mesh registrations.
		TurretAppearance.register();
		VacuumTubeRenderer.register();
		FrankenturretRenderer.register();
		// The two guns have no entity or block entity binding here, so their meshes are reached
		// only through item drawing.
		TagGunRenderer.register();
		PortalGunRenderer.register();
		FunnelBlockRenderer.register();

		// Menu screens.
		MenuScreens.register(ModPortals.TURRET_FACTORY_SCREEN, TurretFactoryScreen::new);
		// Each entry maps a menu type to its screen constructor. A menu the server opens with a
		// type that has no entry here has no screen on the client.
		MenuScreens.register(ModPortals.MOVER_SCREEN, MoverScreen::new);
		MenuScreens.register(ModPortals.CHAMBER_DEVICE_SCREEN, ChamberDeviceScreen::new);
		MenuScreens.register(ModPortals.CHAMBER_DECOR_SCREEN, ChamberDecorScreen::new);
		MenuScreens.register(ModPortals.FLOOR_BUTTON_SCREEN, FloorButtonScreen::new);
		MenuScreens.register(ModPortals.FAITH_PLATE_SCREEN, FaithPlateScreen::new);
		MenuScreens.register(ModPortals.FIZZLER_SCREEN, FizzlerScreen::new);
		MenuScreens.register(ModPortals.SERVER_SCREEN, PortalServerScreen::new);
		MenuScreens.register(ModPortals.ITEM_DROPPER_SCREEN, ItemDropperScreen::new);
		MenuScreens.register(ModPortals.FUNNEL_SCREEN, FunnelScreen::new);
		MenuScreens.register(ModPortals.PEDESTAL_SCREEN, PortalPedestalScreen::new);
		MenuScreens.register(ModPortals.BRIDGE_SCREEN, PortalBridgeScreen::new);
		MenuScreens.register(ModPortals.PORTAL_GUN_SETTINGS_SCREEN, PortalGunSettingsScreen::new);
		MenuScreens.register(ModPortals.TAG_GUN_SCREEN, TagGunScreen::new);
		// The gel dispenser's menu type also comes from ModGels.
		MenuScreens.register(ModGels.DISPENSER_SCREEN, GelDispenserScreen::new);
		MenuScreens.register(ModPortals.VACUUM_TUBE_SCREEN, VacuumTubeScreen::new);
		// These two types are the ones LaserEmitterScreenHandler and LaserReceiverScreenHandler
		// pass to their superclass. The screens therefore sit on those handlers' client instances,
		// which hold only synced data slots.
		MenuScreens.register(ModPortals.PORTAL_LASER_EMITTER_SCREEN, LaserEmitterScreen::new);
		MenuScreens.register(ModPortals.PORTAL_LASER_RECEIVER_SCREEN, LaserReceiverScreen::new);

		// The portal gun's crosshair indicators, each empty or full as its portal is open.
		PortalHud.sprites(GameVersion.id("justify_portal_gun", "textures/gui/portal_hud/left_empty.png"),
				GameVersion.id("justify_portal_gun", "textures/gui/portal_hud/left_full.png"),
				GameVersion.id("justify_portal_gun", "textures/gui/portal_hud/right_empty.png"),
				GameVersion.id("justify_portal_gun", "textures/gui/portal_hud/right_full.png"));

		// Item definitions name this model type to have their stack drawn procedurally (guns,
		// devices and props) over the display transforms of a base model.
		ItemModels.ID_MAPPER.put(GameVersion.id("justify_portal_gun", "procedural"), ProceduralItemModel.Unbaked.MAP_CODEC);
	}
}
