/*
 * Runs on the client and checks that the drop key throws a single companion cube from a stack of
 * two into an emancipation grill field, which then removes it. It builds the field from two facing
 * emitters, stands the host north of it, sends the key press, and checks the held count on the
 * client first and then on the server. It then checks the single thrown item entity and its
 * southward motion. The finally block clears the hand and both emitters.
 */
package net.draviria.justifylasers.fizzler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.block.FizzlerBlock;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class DropKeyClientTest {
	@Test
	void theDropKeyThrowsOneCubeAheadIntoAGrillFieldThatDissolvesIt() {
		Minecraft client = ClientTestWorld.client();
		BlockPos west = ClientTestWorld.area().offset(10, 0, 10);
		// A grill field across x from west to five blocks east, in the plane z = west.z + 0.5.
		BlockState emitter = ModPortals.FIZZLER.defaultBlockState().setValue(FizzlerBlock.ACROSS, Direction.UP);
		ClientTestWorld.level().setBlock(west, emitter.setValue(FizzlerBlock.FACING, Direction.EAST), 3);
		ClientTestWorld.level().setBlock(west.offset(5, 0, 0), emitter.setValue(FizzlerBlock.FACING, Direction.WEST), 3);
		// The host stands a block north of the field, facing south into it.
		ClientTestWorld.moveHost(west.offset(2, 0, -1));
		// Two cubes, so one drop leaves exactly one in hand and shows the key dropped a single
		// item, not the stack.
		ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModPortals.COMPANION_CUBE_ITEM, 2));
		try {
			ClientTestWorld.tick(2);
			ClientTestWorld.input("press key.keyboard.q", "release key.keyboard.q");
			ClientTestWorld.tick(1);
			// The client updates its own stack after one tick; the server's count is checked a
			// tick later, once the drop has reached it.
			assertEquals(1, client.player.getMainHandItem().getCount());
			ClientTestWorld.tick(1);
			assertEquals(1, ClientTestWorld.host().getMainHandItem().getCount());
			// A box around the west emitter inflated by 4 covers the host's spot two blocks east
			// and one north, and the field.
			List<ItemEntity> thrown = ClientTestWorld.level().getEntitiesOfClass(ItemEntity.class, new AABB(west).inflate(4));
			assertEquals(1, thrown.size());
			ItemEntity cube = thrown.getFirst();
			assertEquals(ModPortals.COMPANION_CUBE_ITEM, cube.getItem().getItem());
			assertEquals(1, cube.getItem().getCount());
			// Motion above 0.1 along +z shows the cube was thrown south, toward the field.
			assertTrue(cube.getDeltaMovement().z > 0.1);
			ClientTestWorld.tick(10);
			// Within ten ticks the cube has crossed the field plane and been removed.
			assertTrue(cube.isRemoved());
		} finally {
			ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			ClientTestWorld.level().setBlock(west, Blocks.AIR.defaultBlockState(), 3);
			ClientTestWorld.level().setBlock(west.offset(5, 0, 0), Blocks.AIR.defaultBlockState(), 3);
			// One tick lets the emitter removals take effect before the next test.
			ClientTestWorld.tick(1);
		}
	}
}
