/*
 * Gel dispenser built on SquareEmitterBlock that keeps the GelKind it was created with. Its block
 * entity lives on part 0 only, and useLaser opens that entity's screen for a creative player.
 */
package net.draviria.justifylasers.block;

import net.draviria.justifylasers.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.gel.GelKind;
import net.draviria.justifylasers.platform.Platform;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class GelDispenserBlock extends SquareEmitterBlock {
	public final GelKind kind;

	public GelDispenserBlock(BlockBehaviour.Properties settings, GelKind kind) {
		this(settings, kind, 1);
	}

	public GelDispenserBlock(BlockBehaviour.Properties settings, GelKind kind, int diameter) {
		// The factory rebuilds a dispenser with the same kind and diameter; the last argument
		// scales with diameter, for example 1.28 for diameter 2.
		super(settings, p -> new GelDispenserBlock(p, kind, diameter), diameter, 0.64 * diameter);
		this.kind = kind;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return state.getValue(PART) == 0 ? new GelDispenserBlockEntity(pos, state) : null;
	}

	@Override
	protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		BlockPos origin = origin(pos, state);
		// Every check must pass for the screen to open, but SUCCESS is returned regardless, even
		// when no dispenser entity sits at the origin.
		if (!level.isClientSide() && player.getAbilities().instabuild && player.mayBuild() && level.mayInteract(player, origin) && level.getBlockEntity(origin) instanceof GelDispenserBlockEntity be)
			Platform.openScreen(player, be);
		return InteractionResult.SUCCESS;
	}
}
