/*
 * Lets AntlinePower have the final say over the signal strength a redstone wire reports.
 */
package net.draviria.justifylasers.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.draviria.justifylasers.antline.AntlinePower;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RedStoneWireBlock.class)
public abstract class AntlineWirePowerMixin {
	/**
	 * Runs after vanilla getSignal has worked out its value. That value is passed in as power,
	 * together with the world and the position, and AntlinePower.wirePower returns the value that
	 * is actually used.
	 */
	@ModifyReturnValue(method = "getSignal", at = @At("RETURN"))
	private int justifylasers$externalWirePower(
			int power,
			BlockState neighbor,
			BlockGetter world,
			BlockPos pos,
			Direction sideFromNeighborToWire) {
		return AntlinePower.wirePower(world, pos, power);
	}
}
