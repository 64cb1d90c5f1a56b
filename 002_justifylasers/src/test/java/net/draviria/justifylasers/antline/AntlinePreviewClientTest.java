/*
 * Drives the client as a player would: holding four indicator lights, the host right-clicks a
 * floor cell to place an anchor, then aims at a cell three blocks east, after which the preview
 * must be valid and run from the anchor's face to the target.
 */
package net.draviria.justifylasers.antline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.block.entity.AntlineBlockEntity;
import net.draviria.justifylasers.client.render.AntlinePreview;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The antline's route preview on the client, from the anchor its placement selected to the floor the crosshair is on. */
class AntlinePreviewClientTest {
	@Test
	void aimingAtTheFloorAfterPlacingAnAnchorPreviewsTheRouteToIt() {
		BlockPos anchor = ClientTestWorld.area().offset(8, 0, 10);
		BlockPos target = anchor.offset(3, 0, 0);
		// The host stands one cell east and two north of the anchor, near both cells it aims at.
		ClientTestWorld.moveHost(anchor.offset(1, 0, -2));
		ItemStack antlines = ClientTestWorld.item("indicator_lights");
		antlines.setCount(4);
		ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, antlines);
		try {
			ClientTestWorld.tick(1);
			// Half a block below the cell centre is the top face of the floor block, where the
			// right click places the anchor.
			ClientTestWorld.lookAt(Vec3.atCenterOf(anchor).add(0, -0.5, 0));
			ClientTestWorld.rightClick();
			ClientTestWorld.tick(2);
			AntlineBlockEntity placed = (AntlineBlockEntity) ClientTestWorld.level().getBlockEntity(anchor);

			ClientTestWorld.lookAt(Vec3.atCenterOf(target).add(0, -0.5, 0));
			// The ticks let the client send its new rotation and rebuild the preview.
			ClientTestWorld.tick(25);
			List<AntlineRoute.Face> route = AntlinePreview.route();
			assertTrue(AntlinePreview.valid());
			assertTrue(route.size() > 1, route.toString());
			assertEquals(placed.face(), route.getFirst());
			assertEquals(new AntlineRoute.Face(target.below(), Direction.UP), route.getLast());
		} finally {
			ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			ClientTestWorld.tick(1);
		}
	}
}
