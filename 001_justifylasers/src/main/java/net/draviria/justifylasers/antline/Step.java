/*
 * Queue entry for the wire search: position and signal lost so far.
 */
package net.draviria.justifylasers.antline;

import net.minecraft.core.BlockPos;

record Step(BlockPos pos, int loss) {
}
