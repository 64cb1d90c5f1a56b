package net.draviria.justifylasers.laser;

import net.draviria.justifylasers.item.LaserGunItem;
import net.draviria.justifylasers.item.LaserSaberItem;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Which hands of a player hold laser weapons (laser guns or sabers) and which key drives each. */
public final class WeaponHands {
    private static boolean weapon(ItemStack stack) {
        return stack.getItem() instanceof LaserGunItem || stack.getItem() instanceof LaserSaberItem;
    }

    /** Both hands hold a weapon. */
    public static boolean dual(Player player) {
        return weapon(player.getMainHandItem()) && weapon(player.getOffhandItem());
    }

    /** The arm the hand belongs to. */
    public static HumanoidArm arm(Player player, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
    }

    /**
     * The hand the given key drives, or null: with two weapons the use key drives the right arm
     * and the attack key the left; with one weapon only the attack key drives it, main hand first.
     */
    public static InteractionHand attackHand(Player player, boolean use) {
        if (dual(player)) {
            HumanoidArm wanted = use ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            return arm(player, InteractionHand.MAIN_HAND) == wanted ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
        if (use) return null;
        if (weapon(player.getMainHandItem())) return InteractionHand.MAIN_HAND;
        return weapon(player.getOffhandItem()) ? InteractionHand.OFF_HAND : null;
    }

    private WeaponHands() {
    }
}
