/*
 * Computes a particle shape for a block: printed models and light bridges with a non-empty shape
 * get a single box over that shape's bounds, and every other block gets its shape unchanged.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.block.LightBridgeBlock;
import net.draviria.justifylasers.loader.neoforge.block.PrintedModelBlock;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Printed models and light bridges produce debris from their shape's bounding box
 * instead of from each part of the shape.
 */
@Mixin(ClientLevel.class)
abstract class PrintedModelParticlesMixin {
   private VoxelShape justifylasers$boundedDebris(
         BlockState state,
         BlockGetter world,
         BlockPos pos) {
      var shape = state.getShape(world, pos);
      // Reads as (neither block type) || empty ? shape : bounds. A printed model made of two
      // separate cubes yields one box enclosing both. An empty shape is returned as is, because it
      // has no bounds to take.
      return !(state.getBlock() instanceof PrintedModelBlock)
            && !(state.getBlock() instanceof LightBridgeBlock)
            || shape.isEmpty() ? shape
            : Shapes.create(shape.bounds());
   }
}
