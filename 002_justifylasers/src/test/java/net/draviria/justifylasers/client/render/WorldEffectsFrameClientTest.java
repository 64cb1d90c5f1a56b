/*
 * Builds one scene in front of the host on the server and lets it sync: a two-high emancipation
 * grill, a light bridge, a reflection cube, a zombie and two gel blobs, one of them dropped onto
 * the zombie. After ticking, it checks each effect renderer's own flag or counter and the zombie's
 * coating in the extracted render state. It also checks that extracting the reflection cube fills
 * the optical queue and that the next frame drains it. The bridge render setting is forced to
 * ENHANCED and restored afterward, and the placed things are removed in finally.
 */
package net.draviria.justifylasers.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.gel.GelKind;
import net.draviria.justifylasers.gel.GelMotion;
import net.draviria.justifylasers.gel.GelNetwork;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Frames with the effect renderers' subjects in view, each made on the server and synced to the client. */
class WorldEffectsFrameClientTest {
	@Test
	void framesRunTheFizzlerBridgeGelCoatDissolveAndOpticalRenderers() {
		BlockPos o = ClientTestWorld.area();
		ClientTestWorld.moveHost(o.offset(8, 0, 2));
		ClientSettings settings = ClientSettings.get();
		// The current bridge setting is kept so that finally can put it back after the test forces
		// ENHANCED.
		ClientSettings.BridgeRender render = settings.bridgeRender;
		// Ahead of the host (south): a two-high grill across x (its field in the plane z = 4.5), a bridge running
		// south, a reflection cube, a zombie, and two blobs falling onto the floor and onto the zombie.
		BlockPos grill = o.offset(3, 0, 4), bridge = o.offset(14, 0, 6);
		Zombie zombie = new Zombie(EntityTypes.ZOMBIE, ClientTestWorld.level());
		zombie.snapTo(o.getX() + 11.5, o.getY(), o.getZ() + 9.5, 0.0F, 0.0F);
		try {
			settings.bridgeRender = ClientSettings.BridgeRender.ENHANCED;
			for (int y = 0; y < 2; y++) {
				// Each grill piece is used on the east face of a stone block one cell to the west,
				// so the grill fills grill and grill.above().
				ClientTestWorld.level().setBlock(grill.offset(-1, y, 0), Blocks.STONE.defaultBlockState(), 3);
				ClientTestWorld.use(ClientTestWorld.item("emancipation_grill"), grill.offset(-1, y, 0), Direction.EAST);
			}
			ClientTestWorld.use(ClientTestWorld.item("light_bridge"), bridge.below(), Direction.UP);
			// Used on the top of the floor block at (6, -1, 8), the cube stands at (6, 0, 8),
			// where the later search box looks for it.
			ClientTestWorld.use(ClientTestWorld.item("reflection_cube"), o.offset(6, -1, 8), Direction.UP);
			ClientTestWorld.level().addFreshEntity(zombie);
			assertTrue(GelNetwork.spawn(ClientTestWorld.level(), GelKind.PROPULSION, Vec3.atCenterOf(o.offset(9, 5, 8)), Vec3.ZERO, 0.5F, o));
			// This blob starts four blocks straight above the zombie at x 11.5 and z 9.5, so it
			// falls onto the zombie, which the coating assert relies on.
			assertTrue(GelNetwork.spawn(ClientTestWorld.level(), GelKind.REPULSION, new Vec3(o.getX() + 11.5, o.getY() + 4, o.getZ() + 9.5), Vec3.ZERO, 0.5F, o));
			ClientTestWorld.tick(3);
			assertTrue(GelRenderer.renderedBlobs() > 0);

			// The host throws an egg; its copy flies on the client until the grill dissolves it.
			ItemEntity egg = ClientTestWorld.host().drop(new ItemStack(Items.EGG), false);
			ClientTestWorld.tick(1);
			assertEquals(Items.EGG, ((ItemEntity) ClientTestWorld.clientLevel().getEntity(egg.getId())).getItem().getItem());
			// The loop stops as soon as the server copy is removed, and it gives up after 20
			// ticks, in which case the assert below fails.
			for (int i = 0; i < 20 && !egg.isRemoved(); i++) ClientTestWorld.tick(1);
			assertTrue(egg.isRemoved());
			// Twenty more ticks run frames with every subject in view before the renderer flags
			// are read.
			ClientTestWorld.tick(20);

			assertTrue(FizzlerRenderer.queued());
			assertFalse(LightBridgeNetwork.fields(ClientTestWorld.clientLevel(), new AABB(bridge).inflate(2)).isEmpty());
			assertTrue(LightBridgeEnhancedRenderer.ready());
			assertTrue(GelRenderer.paintBytes() > 0);
			assertNotEquals(0, GelMotion.coating(ClientTestWorld.clientLevel().getEntity(zombie.getId())));
			// The level render state of the last frame holds the entity states that were
			// extracted, and the first zombie state must carry coating visuals.
			LevelRenderState frame = ClientTestWorld.client().gameRenderer.gameRenderState().levelRenderState;
			EntityRenderState coated = frame.entityRenderStates.stream().filter(s -> s.entityType == EntityTypes.ZOMBIE).findFirst().orElseThrow();
			assertNotNull(EntityVisuals.get(coated).coating);
			// Extracting the reflection cube queues its optical surface; the next frame's late pass draws and empties it.
			Entity reflection = ClientTestWorld.clientLevel().getEntities((Entity) null, new AABB(o.offset(6, 0, 8)).inflate(1),
					entity -> entity.getType() == ModPortals.REFLECTION_CUBE).getFirst();
			// Extraction is called directly, so the queue can be checked between extraction and
			// the next frame's late pass.
			ClientTestWorld.client().getEntityRenderDispatcher().extractEntity(reflection, 0.0F);
			assertTrue(OpticalMeshRenderer.queued());
			ClientTestWorld.tick(1);
			assertFalse(OpticalMeshRenderer.queued());
		} finally {
			settings.bridgeRender = render;
			zombie.discard();
			ClientTestWorld.level().getEntities((Entity) null, new AABB(o.offset(6, 0, 8)).inflate(1),
					entity -> entity.getType() == ModPortals.REFLECTION_CUBE).forEach(Entity::discard);
			// Cleanup clears the two grill cells, washes gel from the test area (one block below
			// to two above, across cells 0 to 31), and then two ticks sync the removals.
			for (int y = 0; y < 2; y++) ClientTestWorld.level().setBlock(grill.offset(0, y, 0), Blocks.AIR.defaultBlockState(), 3);
			ClientTestWorld.level().setBlock(bridge, Blocks.AIR.defaultBlockState(), 3);
			GelNetwork.wash(ClientTestWorld.level(), new AABB(o.offset(0, -1, 0).getCenter(), o.offset(31, 2, 31).getCenter()));
			ClientTestWorld.tick(2);
		}
	}
}
