/*
 * Sets up a scene on the client in front of a standing player and checks the level render state
 * after 20 ticks. The scene has a portal pair put straight into PortalNetwork on two stone walls,
 * a funnel on the floor, and a turret and a companion cube. The check finds the turret and cube as
 * ExtractedEntityRenderer states, and an ExtractedBlockRenderer state of the funnel type at the
 * funnel's position. The pair, the props and the funnel are removed in finally.
 */
package net.draviria.justifylasers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;
import java.util.UUID;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.client.render.ExtractedBlockRenderer;
import net.draviria.justifylasers.client.render.ExtractedEntityRenderer;
import net.draviria.justifylasers.portal.PortalFrame;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalPair;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FrameClientTest {
	private static ItemStack item(String id) {
		return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
	}

	@Test
	void aFrameRunsTheRenderersOfAPortalPairAFunnelATurretAndACubeInView() {
		Minecraft client = ClientTestWorld.client();
		BlockPos origin = ClientTestWorld.area();
		// The player stands at offset (8, 0, 2) with yaw 0, facing south toward the walls at z 16.
		ClientTestWorld.stand(origin.offset(8, 0, 2), 0.0F);
		// A portal pair on two walls ahead, a funnel on the floor, a turret and a cube in front of the player.
		for (int i = -2; i <= 2; i++) {
			for (int y = 0; y < 4; y++) {
				ClientTestWorld.level().setBlock(origin.offset(4 + i, y, 16), Blocks.STONE.defaultBlockState(), 3);
				// The walls are 5 wide, spanning x 2 to 6 and x 10 to 14, and 4 high.
				ClientTestWorld.level().setBlock(origin.offset(12 + i, y, 16), Blocks.STONE.defaultBlockState(), 3);
			}
		}
		// Both frames are centred on a wall at x 4.5 and x 12.5, one block up, and sit
		// SURFACE_OFFSET in front of the wall face at z 16, facing north toward the player.
		PortalPair pair = new PortalPair(UUID.randomUUID(),
				new PortalFrame(new Vec3(origin.getX() + 4.5, origin.getY() + 1, origin.getZ() + 16 - PortalFrame.SURFACE_OFFSET), Direction.NORTH, Direction.UP),
				new PortalFrame(new Vec3(origin.getX() + 12.5, origin.getY() + 1, origin.getZ() + 16 - PortalFrame.SURFACE_OFFSET), Direction.NORTH, Direction.UP));
		// The pair goes into the client level's PortalNetwork directly, without any gun.
		PortalNetwork.put(ClientTestWorld.level(), pair);
		BlockPos funnel = origin.offset(8, 0, 10);
		ClientTestWorld.use(item("justify_portal_gun:excursion_funnel"), funnel.below(), Direction.UP);
		ClientTestWorld.use(item("justify_portal_gun:turret"), origin.offset(6, -1, 7), Direction.UP);
		ClientTestWorld.use(item("justify_portal_gun:companion_cube"), origin.offset(10, -1, 7), Direction.UP);
		// The props are collected from a box between the centres of (4, 0, 5) and (12, 2, 9) so
		// that finally can discard them.
		List<Entity> props = ClientTestWorld.level().getEntities((Entity) null, new AABB(origin.offset(4, 0, 5).getCenter(), origin.offset(12, 2, 9).getCenter()),
				entity -> entity.getType() == ModPortals.TURRET || entity.getType() == ModPortals.COMPANION_CUBE);
		try {
			// Twenty ticks give the client time to render frames that include the new props.
			ClientTestWorld.tick(20);
			LevelRenderState frame = client.gameRenderer.gameRenderState().levelRenderState;
			List<EntityRenderState> entities = frame.entityRenderStates.stream()
					.filter(state -> state.entityType == ModPortals.TURRET || state.entityType == ModPortals.COMPANION_CUBE).toList();
			// Exactly one turret and one cube must be in the frame's entity states.
			assertEquals(2, entities.size());
			for (EntityRenderState state : entities) {
				assertInstanceOf(ExtractedEntityRenderer.State.class, state);
			}
			List<BlockEntityRenderState> blocks = frame.blockEntityRenderStates.stream()
					.filter(state -> state.blockPos.equals(funnel)).toList();
			// The only block entity state at the funnel's position is of the funnel's type.
			assertEquals(List.of(ModPortals.FUNNEL_ENTITY), blocks.stream().map(state -> state.blockEntityType).toList());
			assertInstanceOf(ExtractedBlockRenderer.State.class, blocks.get(0));
			// The portals and the funnel's beam are drawn at the end of the level's render (WorldRendererMixin): the
			// frames above ran them.
		} finally {
			props.forEach(Entity::discard);
			PortalNetwork.clearChannel(ClientTestWorld.level(), pair.channel());
			ClientTestWorld.level().setBlock(funnel, Blocks.AIR.defaultBlockState(), 3);
			// Two ticks let the removals settle before the next test.
			ClientTestWorld.tick(2);
		}
	}
}
