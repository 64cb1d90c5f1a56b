/*
 * Changes the shape that block-break debris particles are spawned from, for printed model and
 * light bridge blocks only.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.block.LightBridgeBlock;
import net.draviria.justifylasers.block.PrintedModelBlock;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ClientLevel.class)
abstract class PrintedModelParticlesMixin {
	// Printed model and light bridge blocks use their shape's bounding box for
	// debris; other blocks keep their exact shape.
	@Redirect(method = "addDestroyBlockEffect", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;getShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;"))
	private VoxelShape justifylasers$boundedDebris(BlockState state, BlockGetter world, BlockPos pos) {
		// The original getShape call is still made, so every block starts from the shape vanilla
		// would have used.
		VoxelShape shape = state.getShape(world, pos);
		// Because && binds tighter than ||, the test reads (neither block type) or (empty shape),
		// and either case returns the shape unchanged. An empty shape must take that branch
		// because bounds() throws on an empty shape. For example, a model of two separated boxes
		// becomes one box spanning both, so debris also appears in the gap between them.
		return !(state.getBlock() instanceof PrintedModelBlock)
				&& !(state.getBlock() instanceof LightBridgeBlock) || shape.isEmpty()
				? shape : Shapes.create(shape.bounds());
	}
}
