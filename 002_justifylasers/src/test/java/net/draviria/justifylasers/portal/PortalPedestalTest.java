package net.draviria.justifylasers.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.FloorButtonBlock;
import net.draviria.justifylasers.block.entity.FloorButtonBlockEntity;
import net.draviria.justifylasers.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A portal pedestal holding a gun, powered by a floor button a player stands on. */
class PortalPedestalTest {
	@Test
	void poweredPedestalFiresItsGunAtItsInterval() {
		BlockPos o = TestWorld.area().offset(10, 0, 10);
		ServerPlayer builder = TestWorld.player(o.offset(10, 0, 10));
		TestWorld.use(builder, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:floor_button")), o.below(), Direction.UP);
		FloorButtonBlockEntity button = (FloorButtonBlockEntity) TestWorld.level().getBlockEntity(o);
		Direction back = button.getBlockState().getValue(FloorButtonBlock.FACING).getOpposite();
		// The pedestal stands behind the button's root cell and faces away from it, toward a wall.
		BlockPos pedestal = o.relative(back);
		TestWorld.level().setBlock(pedestal, ModPortals.PEDESTAL.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, back), 3);
		BlockPos wall = pedestal.relative(back, 4);
		for (int i = -2; i <= 2; i++)
			for (int y = 0; y < 4; y++) TestWorld.level().setBlock(wall.relative(back.getClockWise(), i).above(y), Blocks.STONE.defaultBlockState(), 3);
		ItemStack gun = new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justifylasers:portal_gun"));
		TestWorld.use(builder, gun, pedestal, Direction.UP);
		PortalPedestalBlockEntity entity = (PortalPedestalBlockEntity) TestWorld.level().getBlockEntity(pedestal);
		assertTrue(gun.isEmpty());
		ItemStack held = entity.gun();
		PortalGunItem item = (PortalGunItem) held.getItem();

		// Unpowered it holds its fire.
		TestWorld.tick(entity.interval() + 2);
		assertNull(PortalNetwork.pair(TestWorld.level(), item.channel(held, builder.getUUID())));

		ServerPlayer presser = TestWorld.player(o);
		Vec3 top = button.center();
		presser.snapTo(top.x, top.y + 0.6, top.z, 0.0F, 0.0F);
		// Two ticks for the button to go down and power it, the interval, one for the shot to land.
		TestWorld.tick(entity.interval() + 3);
		PortalPair pair = PortalNetwork.pair(TestWorld.level(), item.channel(held, builder.getUUID()));
		assertEquals(back.getOpposite(), pair.blue().face());
		assertNull(pair.orange());
		assertEquals(back.getClockWise(), entity.facing());
		// Off the button, so the pedestal stops firing for the tests that follow.
		presser.snapTo(o.getX() + 20.5, o.getY(), o.getZ() + 0.5, 0.0F, 0.0F);
	}
}
