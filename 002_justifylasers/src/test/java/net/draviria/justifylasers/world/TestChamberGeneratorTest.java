/*
 * Builds the `test_chamber` chunk generator from NBT settings through its registered codec and the
 * server's registries. A new `ServerLevel` is created with that generator to check the chamber's
 * walls and its light grid. Further checks cover air inside, solid blocks everywhere outside, and
 * the spawn height. A second test shows that a too-narrow width or too-large height fails to
 * parse.
 */
package net.draviria.justifylasers.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.DataResult;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.PrimaryLevelData;

import org.junit.jupiter.api.Test;

class TestChamberGeneratorTest {
	/** The generator as the host builds it from a dimension's generator settings, through the registered codec and the server's registries. */
	private static DataResult<? extends ChunkGenerator> generator(CompoundTag settings) {
		// Writes the biome into the caller's tag on every call, so tests set only the chamber's
		// sizes.
		settings.putString("biome", "minecraft:plains");
		var codec = TestWorld.registered(BuiltInRegistries.CHUNK_GENERATOR, "justify_portal_gun:test_chamber");
		// `RegistryOps` lets the biome id resolve against the server's registries. Bad settings
		// come back as an error result rather than an exception.
		return codec.codec().parse(RegistryOps.create(NbtOps.INSTANCE, TestWorld.server().registryAccess()), settings);
	}

	@Test
	void aDimensionWithTheGeneratorIsOneWalledChamberWithLightsOnItsGrid() {
		CompoundTag settings = new CompoundTag();
		settings.putInt("width", 10);
		ChunkGenerator generator = generator(settings).getOrThrow();
		ServerLevel level = new ServerLevel(TestWorld.server(), new PrimaryLevelData(GameType.SURVIVAL),
				ResourceKey.create(Registries.DIMENSION, Identifier.parse("justify_portal_gun:test_chamber")), generator);
		Block wall = ModPortals.NON_PORTAL_SURFACE;
		// Width 10 spans x -5..4; the default depth 32 spans z -16..15; height 12 spans y 64..75.
		assertTrue(level.getBlockState(new BlockPos(0, 64, 0)).isAir());
		// This is the opposite inner corner, at the low x, top y and high z.
		assertTrue(level.getBlockState(new BlockPos(-5, 75, 15)).isAir());
		// The floor at y 63 and the ceiling at y 76 bound the air span 64..75.
		assertTrue(level.getBlockState(new BlockPos(0, 63, 0)).is(wall));
		assertTrue(level.getBlockState(new BlockPos(0, 76, 0)).is(wall));
		// x 5 and x -6 sit just outside -5..4, and z 16 sits just past 15.
		assertTrue(level.getBlockState(new BlockPos(5, 64, 0)).is(wall));
		assertTrue(level.getBlockState(new BlockPos(-6, 64, 0)).is(wall));
		assertTrue(level.getBlockState(new BlockPos(0, 64, 16)).is(wall));
		// A point far outside the chamber is also wall, so the world is solid beyond the room.
		assertTrue(level.getBlockState(new BlockPos(40, 64, 40)).is(wall));
		// Lights sit at x and z of 2 modulo 4, from y 65 every 4 layers.
		assertTrue(level.getBlockState(new BlockPos(2, 65, -2)).is(Blocks.LIGHT));
		// Floor modulo gives -2 mod 4 = 2 and 14 mod 4 = 2, and y 73 = 65 + 2×4.
		assertTrue(level.getBlockState(new BlockPos(-2, 73, 14)).is(Blocks.LIGHT));
		// The layers just below and above a light layer stay air.
		assertTrue(level.getBlockState(new BlockPos(2, 64, 2)).isAir());
		assertTrue(level.getBlockState(new BlockPos(2, 66, 2)).isAir());
		// Spawn height 64 is the lowest air layer, on the floor.
		assertEquals(64, generator.getSpawnHeight(level));
	}

	@Test
	void settingsOutsideTheChamberLimitsAreRejected() {
		CompoundTag narrow = new CompoundTag();
		// Width 10 parses and 7 fails; the test does not pin down the exact bound in between.
		narrow.putInt("width", 7);
		assertTrue(generator(narrow).isError());
		CompoundTag tall = new CompoundTag();
		// Height 193 fails while the default height of 12 parses.
		tall.putInt("height", 193);
		assertTrue(generator(tall).isError());
	}
}
