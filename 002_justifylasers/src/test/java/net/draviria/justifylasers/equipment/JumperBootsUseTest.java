/*
 * Checks that using jumper boots swaps them onto the feet and spares the wearer fall damage. The
 * player first wears a named pair; using a second pair from the main hand must put that exact
 * stack on the feet and return the worn stack to the hand. The same twelve-block fall, done by
 * fall(), is then run with and without boots, and the health is compared.
 */
package net.draviria.justifylasers.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Jumper boots are put on by using them, and then spare the wearer a fall's damage (JumperBootsFallMixin). */
class JumperBootsUseTest {
	@Test
	void aSurvivalPlayerWhoUsesJumperBootsWearsThemAndFallsTwelveBlocksUnhurt() {
		BlockPos at = TestWorld.area().offset(16, 0, 16);
		ServerPlayer player = TestWorld.player(at);
		// The custom name makes the worn pair a distinct stack from the pair in hand; assertSame
		// below checks identity anyway.
		ItemStack worn = new ItemStack(ModPortals.JUMPER_BOOTS);
		worn.set(DataComponents.CUSTOM_NAME, Component.literal("Old boots"));
		player.setItemSlot(EquipmentSlot.FEET, worn);
		ItemStack boots = new ItemStack(ModPortals.JUMPER_BOOTS);
		player.setItemInHand(InteractionHand.MAIN_HAND, boots);

		// Using the boots swaps stacks: the held pair goes to FEET and the previously worn pair
		// comes back to the main hand.
		player.gameMode.useItem(player, TestWorld.level(), boots, InteractionHand.MAIN_HAND);
		assertSame(boots, player.getItemBySlot(EquipmentSlot.FEET));
		assertSame(worn, player.getMainHandItem());

		fall(player, at);
		// 20 is a player's full health, so the fall did no damage at all.
		assertEquals(20.0F, player.getHealth());
		// The same fall without the boots hurts.
		player.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
		fall(player, at);
		assertTrue(player.getHealth() < 20.0F);
	}

	/**
	 * Drops the player from twelve blocks above at and ticks 40 times; the onGround check ensures
	 * the landing, and any fall damage, has happened.
	 */
	private static void fall(ServerPlayer player, BlockPos at) {
		player.snapTo(at.getX() + 0.5, at.getY() + 12, at.getZ() + 0.5, 0.0F, 0.0F);
		TestWorld.tick(40);
		assertTrue(player.onGround());
	}
}
