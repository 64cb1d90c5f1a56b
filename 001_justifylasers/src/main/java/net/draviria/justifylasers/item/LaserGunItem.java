package net.draviria.justifylasers.item;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/** The laser gun. Which hands of which players are firing is kept here, on each side. */
public class LaserGunItem extends Item {
    private static final Map<Player, boolean[]> FIRING = Collections.synchronizedMap(new WeakHashMap<>());

    public LaserGunItem(Properties settings) {
        super(settings);
    }

    public static void startFiring(Player player, InteractionHand hand) {
        FIRING.computeIfAbsent(player, key -> new boolean[2])[hand.ordinal()] = true;
    }

    public static void stopFiring(Player player, InteractionHand hand) {
        boolean[] hands = FIRING.get(player);
        if (hands != null) hands[hand.ordinal()] = false;
    }

    /** Firing also ends once the hand no longer holds a laser gun. */
    public static boolean isFiring(Player player, InteractionHand hand) {
        boolean[] hands = FIRING.get(player);
        return hands != null && hands[hand.ordinal()] && player.getItemInHand(hand).getItem() instanceof LaserGunItem;
    }
}
