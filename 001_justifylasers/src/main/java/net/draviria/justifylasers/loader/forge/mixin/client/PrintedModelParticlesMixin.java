/*
 * Gives printed-model and light-bridge blocks a single-box shape for particle purposes.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.draviria.justifylasers.loader.forge.block.LightBridgeBlock;
import net.draviria.justifylasers.loader.forge.block.PrintedModelBlock;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ParticleEngine.class)
abstract class PrintedModelParticlesMixin {
	/**
	 * For those two block types, a non-empty shape is replaced by one box spanning its bounds,
	 * while empty shapes and all other blocks keep their own shape.
	 */
	private VoxelShape justifylasers$boundedDebris(final BlockState state, final BlockGetter world,
			final BlockPos pos) {
		final var shape = state.getShape(world, pos);
		return (state.getBlock() instanceof PrintedModelBlock
				|| state.getBlock() instanceof LightBridgeBlock)
				&& !shape.isEmpty() ? Shapes.create(shape.bounds()) : shape;
	}
}
