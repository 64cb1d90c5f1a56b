/*
 * Carries a menu button press with an optional string argument from a client to the open screen
 * handler matching syncId. apply runs the dispatch inside TemporalBuilding.edit and returns what
 * that call returns. applySetting picks a handler by the type of the player's current menu and
 * returns that handler's answer, or false when no case matches. The order of the checks decides
 * which guards each menu gets, so moving a case changes its rules.
 */
package net.draviria.justifylasers.network;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.portal.TemporalBuilding;
import net.draviria.justifylasers.screen.ChamberDecorScreenHandler;
import net.draviria.justifylasers.screen.ChamberDeviceScreenHandler;
import net.draviria.justifylasers.screen.FaithPlateScreenHandler;
import net.draviria.justifylasers.screen.FizzlerScreenHandler;
import net.draviria.justifylasers.screen.FloorButtonScreenHandler;
import net.draviria.justifylasers.screen.FunnelScreenHandler;
import net.draviria.justifylasers.screen.GelDispenserScreenHandler;
import net.draviria.justifylasers.screen.ItemDropperScreenHandler;
import net.draviria.justifylasers.screen.LaserEmitterScreenHandler;
import net.draviria.justifylasers.screen.LaserModuleScreenHandler;
import net.draviria.justifylasers.screen.LaserTurretScreenHandler;
import net.draviria.justifylasers.screen.ModelEncoderScreenHandler;
import net.draviria.justifylasers.screen.MoverScreenHandler;
import net.draviria.justifylasers.screen.PortalBridgeScreenHandler;
import net.draviria.justifylasers.screen.PortalGunSettingsScreenHandler;
import net.draviria.justifylasers.screen.PortalPedestalScreenHandler;
import net.draviria.justifylasers.screen.PortalServerScreenHandler;
import net.draviria.justifylasers.screen.TurretFactoryScreenHandler;
import net.draviria.justifylasers.screen.VacuumTubeScreenHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public record LaserSettingsPacket(int syncId, int buttonId, String argument) {
	public static final Identifier ID = JustifyLasers.id("emitter_setting");

	public LaserSettingsPacket(int syncId, int buttonId) {
		this(syncId, buttonId, "");
	}

	public LaserSettingsPacket(FriendlyByteBuf buf) {
		// Arguments are capped at 8192 characters on both read and write, the longest string any
		// handler here can receive.
		this(buf.readVarInt(), buf.readVarInt(), buf.readUtf(8192));
	}

	public void write(FriendlyByteBuf buf) {
		buf.writeVarInt(syncId);
		buf.writeVarInt(buttonId);
		buf.writeUtf(argument, 8192);
	}

	public boolean apply(Player player) {
		return TemporalBuilding.edit(player, () -> applySetting(player));
	}

	private boolean applySetting(Player player) {
		// Button -780 with no argument opens the portal server menu from the current container
		if (buttonId == -780 && argument.isEmpty() &&
			player.containerMenu.containerId == syncId) {
			return PortalServerScreenHandler.open(player);
		}
		// The portal server menu is matched before the alive, spectator and 256-character checks
		// below. It therefore gets arguments of any allowed length and is reached even for dead or
		// spectating players.
		if (player.containerMenu instanceof PortalServerScreenHandler server && server.containerId == syncId) {
			return server.setting(player, buttonId, argument);
		}
		// From here on, the player must be alive, not spectating, and still have the menu with
		// this syncId open.
		if (!player.isAlive() || player.isSpectator() || player.containerMenu.containerId != syncId) return false;
		// The model encoder is also matched before the length limit, so it may receive arguments
		// of up to 8192 characters.
		if (player.containerMenu instanceof ModelEncoderScreenHandler encoder) return encoder.receive(player, buttonId, argument);
		// Every handler after this line receives at most 256 characters.
		if (argument.length() > 256) return false;
		if (player.containerMenu instanceof TurretFactoryScreenHandler factory) return factory.setting(player, buttonId, argument);
		if (player.containerMenu instanceof VacuumTubeScreenHandler tube) return tube.setting(player, buttonId, argument);
		if (player.containerMenu instanceof ChamberDecorScreenHandler decor) return decor.setting(player, buttonId, argument);
		if (player.containerMenu instanceof MoverScreenHandler mover) return mover.setting(player, buttonId, argument);
		if (player.containerMenu instanceof ChamberDeviceScreenHandler device) return device.setting(player, buttonId, argument);
		if (player.containerMenu instanceof PortalGunSettingsScreenHandler gun) return gun.setting(player, buttonId, argument);
		if (player.containerMenu instanceof FaithPlateScreenHandler faith) return faith.setting(player, buttonId, argument);
		if (player.containerMenu instanceof FloorButtonScreenHandler button) return button.setting(player, buttonId, argument);
		if (player.containerMenu instanceof ItemDropperScreenHandler dropper) return dropper.setting(player, buttonId, argument);
		if (player.containerMenu instanceof GelDispenserScreenHandler gel) return gel.setting(player, buttonId, argument);
		if (player.containerMenu instanceof FizzlerScreenHandler field) return field.setting(player, buttonId, argument);
		if (player.containerMenu instanceof FunnelScreenHandler funnel) return funnel.setting(player, buttonId, argument);
		if (player.containerMenu instanceof PortalPedestalScreenHandler pedestal) return pedestal.setting(player, buttonId, argument);
		if (player.containerMenu instanceof PortalBridgeScreenHandler bridge) return bridge.setting(player, buttonId, argument);
		if (player.containerMenu instanceof LaserModuleScreenHandler module) return module.setting(player, buttonId, argument);
		// Turret menus accept only three buttons: 6 toggles an excluded player, and 19 and 20 edit
		// the entity filter with the flag true for 19 and false for 20. Any other button, such as
		// 7, returns false.
		if (player.isAlive() && !player.isSpectator() && player.containerMenu instanceof LaserTurretScreenHandler turret && turret.containerId == syncId) {
			return buttonId == 6 ? turret.toggleExcludedPlayer(player, argument)
				: (buttonId == 19 || buttonId == 20) && turret.editEntityFilter(player, argument, buttonId == 19);
		}
		// The emitter is the last case: buttons 22, 18 and 20 take the string argument, and every
		// other button id goes to clickMenuButton. A menu of any other type makes the whole
		// expression false.
		return player.isAlive() && !player.isSpectator() && player.containerMenu instanceof LaserEmitterScreenHandler handler && handler.containerId == syncId &&
			(buttonId == 22 ? handler.setSpectrum(player, argument)
				: buttonId == 18 ? handler.toggleExcludedPlayer(player, argument)
				: buttonId == 20 ? handler.toggleEntityType(player, argument)
				: handler.clickMenuButton(player, buttonId));
	}
}
