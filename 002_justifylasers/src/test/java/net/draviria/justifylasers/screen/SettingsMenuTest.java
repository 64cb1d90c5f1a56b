/*
 * For each configurable block, places it from its item as a creative player, checks that a
 * survival player's empty-hand use opens nothing while a creative builder's opens the expected
 * menu, then sends a SettingsPayload for that menu and reads the change off the block entity.
 * place, open and edit are the shared steps and run in that order, because edit addresses whatever
 * menu the player has open at that moment. Two further tests check that an edit naming another
 * container id, or sent after moving 16 blocks away, leaves the setting unchanged, and that the
 * server-wide options open from the inventory and only an operator's values reach PortalConfig.
 */
package net.draviria.justifylasers.screen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.util.Arrays;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.entity.ChamberDecorBlockEntity;
import net.draviria.justifylasers.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.block.entity.FizzlerBlockEntity;
import net.draviria.justifylasers.block.entity.FloorButtonBlockEntity;
import net.draviria.justifylasers.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.block.entity.ItemDropperBlockEntity;
import net.draviria.justifylasers.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.config.PortalConfig;
import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.network.SettingsPayload;
import net.draviria.justifylasers.tube.TubeAssembly;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

/**
 * Each block's settings menu: a creative builder's use opens it as the player's container, a
 * survival player's use does not, and a settings payload from the client edits the block entity.
 */
class SettingsMenuTest {
	@Test
	void chamberDecor() {
		ChamberDecorBlockEntity decor = place("chamber_sign", Direction.NORTH);
		// Button 3 with the text "42" must reach the decor's value slot 3 as the number 42.
		edit(open(decor, ChamberDecorScreenHandler.class), 3, "42");
		assertEquals(42, decor.value(3));
	}

	@Test
	void chamberDevice() {
		ChamberDeviceBlockEntity emitter = place("portal_emitter", Direction.UP);
		edit(open(emitter, ChamberDeviceScreenHandler.class), 3, "40");
		assertEquals(40, emitter.value(3));
	}

	@Test
	void floorButton() {
		FloorButtonBlockEntity button = place("floor_button", Direction.UP);
		// The argument travels as text; the menu turns "9" into the button's strength.
		edit(open(button, FloorButtonScreenHandler.class), FloorButtonScreenHandler.STRENGTH, "9");
		assertEquals(9, button.settings().strength());
	}

	@Test
	void faithPlate() {
		FaithPlateBlockEntity plate = place("faith_plate", Direction.UP);
		edit(open(plate, FaithPlateScreenHandler.class), FaithPlateScreenHandler.Y, "5");
		assertEquals(5, plate.settings().y());
	}

	@Test
	void fizzler() {
		FizzlerBlockEntity field = place("emancipation_grill", Direction.UP);
		edit(open(field, FizzlerScreenHandler.class), 0, "5");
		assertEquals(5, field.settings().length());
	}

	@Test
	void funnel() {
		FunnelBlockEntity funnel = place("excursion_funnel", Direction.UP);
		edit(open(funnel, FunnelScreenHandler.class), FunnelScreenHandler.LENGTH, "12");
		assertEquals(12, funnel.settings().length());
	}

	@Test
	void gelDispenser() {
		GelDispenserBlockEntity dispenser = place("propulsion_gel_dispenser", Direction.UP);
		edit(open(dispenser, GelDispenserScreenHandler.class), 2, "5");
		assertEquals(5, dispenser.settings().rate());
	}

	@Test
	void itemDropper() {
		ItemDropperBlockEntity dropper = place("item_dropper", Direction.UP);
		edit(open(dropper, ItemDropperScreenHandler.class), 2, "20");
		assertEquals(20, dropper.settings().delay());
	}

	@Test
	void mover() {
		MoverBlockEntity lift = place("lift_platform", Direction.UP);
		// 250 comes back unchanged from slot 4, so this slot accepts a value well above the others
		// tested here.
		edit(open(lift, MoverScreenHandler.class), 4, "250");
		assertEquals(250, lift.value(4));
	}

	@Test
	void portalPedestal() {
		PortalPedestalBlockEntity pedestal = place("portal_pedestal", Direction.UP);
		edit(open(pedestal, PortalPedestalScreenHandler.class), 0, "100");
		// Button 0 of the pedestal's menu sets the interval it fires at.
		assertEquals(100, pedestal.interval());
	}

	@Test
	void turretFactory() {
		TurretFactoryBlockEntity factory = place("turret_factory", Direction.UP);
		edit(open(factory, TurretFactoryScreenHandler.class), 1, "2");
		assertEquals(2, factory.value(1));
	}

	@Test
	void vacuumTube() {
		// The clicked cell holds a tube part; the assembly's controller holds the settings.
		VacuumTubeBlockEntity tube = TubeAssembly.controller(TestWorld.level(), place("vactube_128_straight", Direction.UP).getBlockPos());
		edit(open(tube, VacuumTubeScreenHandler.class), 3, "9");
		assertEquals(9, tube.value(3));
	}

	@Test
	void lightBridge() {
		LightBridgeBlockEntity bridge = place("light_bridge", Direction.UP);
		// The light bridge's menu type is PortalBridgeScreenHandler, and button 0 sets its length.
		edit(open(bridge, PortalBridgeScreenHandler.class), 0, "5");
		assertEquals(5, bridge.settings().length());
	}

	/** An edit counts only for the menu the player has open, and only while the player is in reach of its block. */
	@Test
	void editsForAnotherMenuOrFromOutOfReachAreRefused() {
		FizzlerBlockEntity field = place("emancipation_grill", Direction.UP);
		ServerPlayer builder = open(field, FizzlerScreenHandler.class);
		int length = field.settings().length();
		// Sent while in reach but with containerId + 1, a menu the builder does not have open.
		TestWorld.send(builder, new SettingsPayload(new LaserSettingsPacket(builder.containerMenu.containerId + 1, 0, "5")));
		// The builder stood 3 blocks north of the block; moving 16 further north puts it 19 blocks
		// away before an edit with the right id.
		builder.snapTo(builder.getX(), builder.getY(), builder.getZ() - 16, 0.0F, 0.0F);
		edit(builder, 0, "5");
		// Neither edit may have changed the length.
		assertEquals(length, field.settings().length());
	}

	/** The server menu opens from the inventory; only an operator's edit reaches PortalConfig. */
	@Test
	void serverSettings() throws IOException {
		BlockPos at = TestWorld.area();
		ServerPlayer op = TestWorld.player(at);
		ServerPlayer guest = TestWorld.player(at);
		// Only op is made an operator; guest stays an ordinary player.
		TestWorld.server().getPlayerList().op(new NameAndId(op.getGameProfile()));
		int[] before = PortalConfig.get(TestWorld.level()).snapshot();
		int[] next = before.clone();
		// Only the gel blob limit changes, to 77, so an accepted edit shows as a snapshot
		// different from before.
		next[PortalConfig.Option.MAX_GEL_BLOBS.ordinal()] = 77;
		// All options are sent as one comma-separated string in option order.
		String values = String.join(",", Arrays.stream(next).mapToObj(Integer::toString).toList());
		try {
			// Guest goes first, so its refused edit is checked while the config still equals
			// before; after op's accepted edit the snapshot is next.
			for (ServerPlayer player : new ServerPlayer[] {guest, op}) {
				// Sent while the inventory menu is open; the OPEN button with an empty argument
				// opens the server options menu.
				edit(player, PortalServerScreenHandler.OPEN, "");
				assertInstanceOf(PortalServerScreenHandler.class, player.containerMenu);
				edit(player, 0, values);
				assertArrayEquals(player == op ? next : before, PortalConfig.get(TestWorld.level()).snapshot());
			}
		} finally {
			// Restores the original options whatever happened, since the config is shared by all
			// tests.
			PortalConfig.apply(TestWorld.server(), before);
		}
	}

	/** The block of the given id, placed by a creative player from its item on a stone face of a fresh area. */
	@SuppressWarnings("unchecked")
	private static <T extends BlockEntity> T place(String id, Direction face) {
		BlockPos at = TestWorld.area().offset(8, 0, 8);
		// The stone host sits on the side opposite face, so using the item on host's face puts the
		// block at at.
		BlockPos host = at.relative(face.getOpposite());
		TestWorld.level().setBlock(host, Blocks.STONE.defaultBlockState(), 3);
		// The builder stands 4 blocks north of the new block.
		ServerPlayer builder = creative(at.offset(0, 0, -4));
		var item = TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:" + id);
		TestWorld.use(builder, new ItemStack(item), host, face);
		// The caller's declared type picks the block entity class; a wrong id shows up as a
		// ClassCastException in the test.
		return (T) TestWorld.level().getBlockEntity(at);
	}

	/** A survival player's use opens nothing; a creative builder's use opens the menu and returns that builder. */
	private static ServerPlayer open(BlockEntity block, Class<? extends AbstractContainerMenu> menu) {
		// Both players stand 3 blocks north and use the block's north face.
		BlockPos stand = block.getBlockPos().offset(0, 0, -3);
		ServerPlayer survivor = TestWorld.player(stand);
		TestWorld.use(survivor, ItemStack.EMPTY, block.getBlockPos(), Direction.NORTH);
		// The survivor's use leaves it on its inventory menu.
		assertSame(survivor.inventoryMenu, survivor.containerMenu);
		ServerPlayer builder = creative(stand);
		TestWorld.use(builder, ItemStack.EMPTY, block.getBlockPos(), Direction.NORTH);
		assertInstanceOf(menu, builder.containerMenu);
		return builder;
	}

	private static ServerPlayer creative(BlockPos at) {
		ServerPlayer player = TestWorld.player(at);
		player.setGameMode(GameType.CREATIVE);
		return player;
	}

	/** The client's settings packet for the player's open menu, delivered as a payload. */
	private static void edit(ServerPlayer player, int button, String argument) {
		// The packet carries the id of the menu open now, so a call right after open targets that
		// block's settings menu.
		TestWorld.send(player, new SettingsPayload(new LaserSettingsPacket(player.containerMenu.containerId, button, argument)));
	}
}
