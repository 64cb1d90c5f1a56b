/*
 * Holds a portal gun's fixed palette and mode, and reads or writes per-stack settings under the
 * "PortalSettings" tag of the item data. The stored settings supply the mode used for side, colour
 * and channel lookups, while side(boolean) uses the mode fixed at construction. Clicking a portal
 * pedestal with a player present hands the interaction to the pedestal.
 */
package net.draviria.justifylasers.item;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.draviria.justifylasers.block.PortalPedestalBlock;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.portal.PortalGunSettings;
import net.draviria.justifylasers.portal.PortalPalette;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

/** Portal Gun tier with either the classic or the temporal palette. */
public final class PortalGunItem extends Item {
    private final PortalPalette palette;
    private final Mode mode;
    public enum Mode { DUAL, BLUE_ONLY, ORANGE_ONLY }
    public PortalGunItem(Properties settings) { this(settings, PortalPalette.CLASSIC, Mode.DUAL); }
    public PortalGunItem(Properties settings, PortalPalette palette, Mode mode) { super(settings); this.palette = palette; this.mode = mode; }

    public boolean temporal() { return palette == PortalPalette.TEMPORAL; }
    public PortalPalette palette() { return palette; }
    public Mode mode() { return mode; }

    public PortalGunSettings settings(ItemStack stack) {
        // Reads the stored tag together with this item's palette and mode, and an absent tag is
        // read as an empty compound.
        return PortalGunSettings.read(GameVersion.itemData(stack).getCompoundOrEmpty("PortalSettings"), palette, mode);
    }
    public Mode mode(ItemStack stack) { return settings(stack).mode(); }
    public boolean side(ItemStack stack, boolean requested) {
        Mode current = mode(stack);
        // Returns true for ORANGE_ONLY, the requested value for DUAL, and false for BLUE_ONLY,
        // since && binds tighter than ||.
        return current == Mode.ORANGE_ONLY || current == Mode.DUAL && requested;
    }
    public void configure(ItemStack stack, PortalGunSettings settings) {
        CompoundTag data = GameVersion.itemData(stack);
        // Replaces the whole settings tag and then stores the data back on the stack.
        data.put("PortalSettings", settings.write());
        GameVersion.setItemData(stack, data);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Pedestal clicks need a player, and anything else falls through to the default item
        // behaviour.
        if (context.getPlayer() != null && context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof PortalPedestalBlock pedestal)
            return pedestal.interact(context.getLevel(), context.getClickedPos(), context.getPlayer(), context.getHand());
        return super.useOn(context);
    }

    /**
     * Applies the same rule as side(stack, requested) but ignores stored settings.
     */
    public boolean side(boolean requested) { return mode == Mode.ORANGE_ONLY || mode == Mode.DUAL && requested; }
    public int color(ItemStack stack) {
        // A temporal gun shows the TIME colour while PortalTime is set or before PortalHasFired is
        // set. Otherwise the settings colour is used for the side chosen from the PortalOrange
        // flag.
        return temporal() && (GameVersion.itemData(stack).getBooleanOr("PortalTime", false) || !GameVersion.itemData(stack).getBooleanOr("PortalHasFired", false))
                ? PortalPalette.TIME.color(false) : settings(stack).color(side(stack, GameVersion.itemData(stack).getBooleanOr("PortalOrange", false)));
    }

    /** Per-player channel in single modes, otherwise the stored channel, falling back to the player for classic guns. */
    public UUID channel(ItemStack stack, UUID player) {
        // Non-temporal guns whose stored mode is not DUAL ignore any stored channel and use the
        // per-player derived one.
        if (!temporal() && mode(stack) != Mode.DUAL) return singleChannel(player);
        CompoundTag data = GameVersion.itemData(stack);
        // A stored channel wins. Without one, classic guns fall back to the player's UUID and
        // other palettes get null.
        if (data.read("PortalChannel", UUIDUtil.CODEC).isPresent()) return data.read("PortalChannel", UUIDUtil.CODEC).orElseThrow();
        return palette == PortalPalette.CLASSIC ? player : null;
    }
    /**
     * Builds a name-based UUID from a fixed prefix plus the player UUID, so a given player maps to
     * the same channel on every call.
     */
    public static UUID singleChannel(UUID player) { return java.util.UUID.nameUUIDFromBytes(("justify_portal_gun:single:" + player).getBytes(StandardCharsets.UTF_8)); }
}
