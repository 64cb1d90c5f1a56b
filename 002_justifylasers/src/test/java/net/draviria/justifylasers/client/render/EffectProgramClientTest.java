/*
 * Starts the client through the launcher and checks the effect programs. For each LOOKUPS entry it
 * builds the program over the position, texture and colour format, calls the setter matching each
 * declared lookup, and requires a pipeline. It also checks the pipeline a gel-coated layer uses.
 * Finally, it checks that the light bridge renderer submits no captured draws with the enhanced
 * bridge setting but does submit some with the simple setting.
 */
package net.draviria.justifylasers.client.render;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.draviria.justifylasers.block.LightBridgeBlock;
import net.draviria.justifylasers.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.bridge.PortalBridgeSettings;
import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.registry.ModPortals;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The effect programs the client's renderers draw with, loaded from their shipped definitions. */
class EffectProgramClientTest {
	/**
	 * Per effect, what its renderers look up: uniforms with the number of values they set, and
	 * the samplers (sampler2D) and buffers (samplerBuffer) they bind.
	 */
	private static final Map<String, String> LOOKUPS = Map.ofEntries(
			Map.entry("fizzler", "Size:2 Time:1 Lethal:1 ClipPlane:4"),
			Map.entry("light_bridge_enhanced", "SurfaceY:1 Size:3 Phase:3 BeamColor:3 ClipPlane:4"),
			Map.entry("excursion_funnel", "Size:2 Range:2 Time:1 Travel:1 Phase:1 ClipPlane:4 BeamColor:3 Emitter0:3 Emitter1:3 Emitter2:3"),
			Map.entry("gel_paint", "Time:1 ClipPlane:4 Eye:3 Coverage:sampler2D"),
			Map.entry("gel_blob", "Quality:1 Extent:3 Eye:3 Count:1 Time:1 GelColor:3 Clear:1 Lighting:1 ClipPlane:4 BodyPlane:4 "
					+ "Ball0:4 Ball11:4 Tail0:4 Tail11:4"),
			Map.entry("gel_splash", "ClipPlane:4"),
			Map.entry("portal_hint", "MainTransform:16 DepthPixelRadius:1 Opening:1 Rectangular:1 Opacity:1 PortalColor:3 WorldDepth:sampler2D"),
			Map.entry("portal", "MainTransform:16 DepthPixelRadius:1 Time:1 Linked:1 Opening:1 Rectangular:1 PortalAge:1 PortalColor:3 "
					+ "DepthToMain:16 WorldDepth:sampler2D Scene:sampler2D SceneDepth:sampler2D"),
			Map.entry("portal_depth", "MainTransform:16 Opening:1 Rectangular:1"),
			Map.entry("entity_dissolve", "Age:1 ClipPlane:4 TickDelta:1 EffectPass:1 GlowRadius:1 FragmentMotion:samplerBuffer"),
			// bindings(true) writes Pose and NormalPose.
			Map.entry("gel_coating", "GelColor:3 Lighting:1 ClipPlane:4 Pose:16 NormalPose:9"),
			Map.entry("gel_surface", "ClipPlane:4"),
			Map.entry("optical_mesh", ""));

	@Test
	void everyEffectLoadsWithWhatItsRenderersLookUp() {
		Launcher.start(true);
		LOOKUPS.forEach((name, lookups) -> {
			EffectProgram program = new EffectProgram(name, DefaultVertexFormat.POSITION_TEX_COLOR);
			// The lookups are separated by spaces into name:kind items. The empty string of
			// optical_mesh splits into one empty item, which is skipped, so that effect is checked
			// only for its pipeline.
			for (String lookup : lookups.split(" ")) {
				if (lookup.isEmpty()) continue;
				// The kind is whatever follows the first colon: "Size:2" gives the field Size and
				// the kind 2.
				String field = lookup.substring(0, lookup.indexOf(':'));
				String kind = lookup.substring(field.length() + 1);
				// Each setter throws for a name the definition doesn't declare as that kind, or a
				// uniform of another length.
				assertDoesNotThrow(() -> {
					switch (kind) {
						// Samplers and buffers are passed null values, so this checks only that
						// the name exists as that kind, not any bound data.
						case "sampler2D" -> program.setSampler(field, null, null);
						case "samplerBuffer" -> program.setBuffer(field, null);
						default -> {
							assertNotNull(program.getUniform(field), name + " " + field);
							// A numeric kind is the uniform's value count. ClipPlane:4 sets an
							// array of four zero floats, and MainTransform:16 sets sixteen.
							program.getUniform(field).set(new float[Integer.parseInt(kind)]);
						}
					}
				}, name + " " + field);
			}
			assertNotNull(program.pipeline(), name);
		});
	}

	@Test
	void aCoatedEntitysLayerIsDrawnWithTheGelSurfaceProgram() {
		Launcher.start(true);
		// The layer wraps the vanilla translucent entity type for a zombie texture. Its pipeline
		// location must be the gel_surface effect geometry pipeline.
		var layer = GelCoatingRenderLayer.of(RenderTypes.entityTranslucent(Identifier.parse("minecraft:textures/entity/zombie/zombie.png")));
		assertEquals(Identifier.parse("justifylasers:pipeline/effect_geometry_gel_surface"), layer.pipeline().getLocation());
	}

	@Test
	void aBridgeIsDrawnByTheEnhancedProgramWithThatSettingAndAsSheetsWithout() {
		MinecraftServer server = Launcher.start(true);
		Minecraft client = Minecraft.getInstance();
		BlockPos at = new BlockPos(3000, 70, 3000);
		// The server's first player is moved to the centre of the bridge's x and three and a half
		// cells north of it, with yaw and pitch 0.
		server.getPlayerList().getPlayers().get(0).snapTo(at.getX() + 0.5, at.getY(), at.getZ() - 3.5, 0.0F, 0.0F);
		server.overworld().setBlock(at, ModPortals.LIGHT_BRIDGE.defaultBlockState().setValue(LightBridgeBlock.FACING, Direction.EAST), 3);
		((LightBridgeBlockEntity) server.overworld().getBlockEntity(at)).configure(new PortalBridgeSettings(6, PortalBridgeSettings.DEFAULT.rgb(), true, 0));
		// Three server ticks follow the placement and configuration before the client level is
		// rendered.
		Launcher.tick(server, 3);
		// The anonymous subclass only sets the camera's position, three cells east, two up and
		// three north of the bridge block, in its initialiser. No rotation is given.
		Camera camera = new Camera() {
			{
				setPosition(new Vec3(at.getX() + 3, at.getY() + 2, at.getZ() - 3));
			}
		};
		ClientSettings settings = ClientSettings.get();
		// The current bridge render setting is saved here and restored in the finally block, so
		// the setting changed below does not outlast this test.
		ClientSettings.BridgeRender render = settings.bridgeRender;
		try {
			settings.bridgeRender = ClientSettings.BridgeRender.ENHANCED;
			// The captured commands are the draws submitted through the given source. With the
			// enhanced setting there must be none; with the simple setting there must be at least
			// one.
			assertTrue(ModelDrawSource.capture(source -> LightBridgeGpuRenderer.render(
					new LaserRenderFrame(client.level, 0.0F, camera, new PoseStack(), source, null))).commands().isEmpty());
			settings.bridgeRender = ClientSettings.BridgeRender.SIMPLE;
			assertFalse(ModelDrawSource.capture(source -> LightBridgeGpuRenderer.render(
					new LaserRenderFrame(client.level, 0.0F, camera, new PoseStack(), source, null))).commands().isEmpty());
		} finally {
			settings.bridgeRender = render;
			server.overworld().setBlock(at, Blocks.AIR.defaultBlockState(), 3);
		}
	}
}
