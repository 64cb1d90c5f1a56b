package net.draviria.justifylasers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.util.List;

import net.draviria.justifylasers.ClientPlay;
import net.draviria.justifylasers.client.render.ExtractedBlockRenderer;
import net.draviria.justifylasers.client.render.ExtractedEntityRenderer;
import net.draviria.justifylasers.client.render.ModelDrawSource;
import net.draviria.justifylasers.entity.CompanionCubeEntity;
import net.draviria.justifylasers.entity.TurretEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class FrameClientTest {
	@Test
	void aFrameRunsTheRenderersOfTheEntitiesAndBlockEntitiesInView() {
		Minecraft client = ClientPlay.client();
		BlockPos origin = ClientPlay.area();
		BlockPos funnel = origin.offset(8, 0, 8);
		ClientPlay.use(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("justify_portal_gun:excursion_funnel"))),
				funnel.below(), Direction.UP);
		ClientPlay.mirror(origin, 4);
		ClientPlay.stand(origin.offset(2, 0, 2), 0.0F);
		// Until the server sends its entities (issue 18) they are put into the client level here.
		TurretEntity turret = new TurretEntity(ModPortals.TURRET, client.level);
		turret.snapTo(origin.getX() + 2.5, origin.getY(), origin.getZ() + 6.5, 180.0F, 0.0F);
		CompanionCubeEntity cube = new CompanionCubeEntity(ModPortals.COMPANION_CUBE, client.level);
		cube.snapTo(origin.getX() + 4.5, origin.getY(), origin.getZ() + 6.5, 0.0F, 0.0F);
		client.level.addEntity(turret);
		client.level.addEntity(cube);
		// Until the effect definitions ship (issue 20), the funnel's beam is drawn by its simple mesh.
		ClientSettings.FunnelRender render = ClientSettings.get().funnelRender;
		ClientSettings.get().funnelRender = ClientSettings.FunnelRender.SIMPLE;
		try {
			ClientPlay.tick(2);
			LevelRenderState frame = client.gameRenderer.gameRenderState().levelRenderState;
			List<EntityRenderState> entities = frame.entityRenderStates.stream()
					.filter(state -> state.entityType == ModPortals.TURRET || state.entityType == ModPortals.COMPANION_CUBE).toList();
			assertEquals(2, entities.size());
			for (EntityRenderState state : entities) {
				assertNotSame(ModelDrawSource.Snapshot.EMPTY, ((ExtractedEntityRenderer.State) state).geometry);
			}
			List<BlockEntityRenderState> blocks = frame.blockEntityRenderStates.stream()
					.filter(state -> state.blockPos.equals(funnel)).toList();
			assertEquals(List.of(ModPortals.FUNNEL_ENTITY), blocks.stream().map(state -> state.blockEntityType).toList());
			assertNotSame(ModelDrawSource.Snapshot.EMPTY, ((ExtractedBlockRenderer.State) blocks.get(0)).geometry);
		} finally {
			ClientSettings.get().funnelRender = render;
			turret.discard();
			cube.discard();
			ClientPlay.level().setBlock(funnel, Blocks.AIR.defaultBlockState(), 3);
			ClientPlay.mirror(origin, 4);
			ClientPlay.tick(1);
		}
	}
}
