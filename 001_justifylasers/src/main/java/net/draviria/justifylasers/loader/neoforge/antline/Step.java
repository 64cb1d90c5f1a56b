/*
 * Queue entry for the dust search: a wire position and its accumulated signal loss.
 */
package net.draviria.justifylasers.loader.neoforge.antline;

import net.minecraft.core.BlockPos;

record Step(BlockPos pos, int loss) {}
