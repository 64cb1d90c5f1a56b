/*
 * A portal gun item whose palette and default mode are fixed when it is constructed. Per-stack
 * settings in the "PortalSettings" tag can override the mode and supply colours. Side choice,
 * display colour and channel lookup all read this stack data, along with flags such as
 * PortalOrange, PortalTime and PortalChannel.
 */
package net.draviria.justifylasers.loader.neoforge.item;

import net.draviria.justifylasers.loader.neoforge.block.PortalPedestalBlock;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalGunSettings;
import net.draviria.justifylasers.loader.neoforge.portal.PortalPalette;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PortalGunItem extends Item {
    private final PortalPalette palette;
    private final Mode mode;

    public enum Mode {
        DUAL,
        BLUE_ONLY,
        ORANGE_ONLY
    }

    public PortalGunItem(Properties settings) {
        this(settings, PortalPalette.CLASSIC, Mode.DUAL);
    }

    public PortalGunItem(Properties settings, PortalPalette palette, Mode mode) {
        super(settings);
        this.palette = palette;
        this.mode = mode;
    }

    public boolean temporal() {
        return palette == PortalPalette.TEMPORAL;
    }

    public PortalPalette palette() {
        return palette;
    }

    public Mode mode() {
        return mode;
    }

    /**
     * An absent "PortalSettings" tag gives an empty compound, and read receives this item's
     * palette and mode along with it.
     */
    public PortalGunSettings settings(ItemStack stack) {
        return PortalGunSettings.read(GameVersion.itemData(stack).getCompoundOrEmpty("PortalSettings"), palette, mode);
    }

    public Mode mode(ItemStack stack) {
        return settings(stack).mode();
    }

    /**
     * True only for ORANGE_ONLY, or for DUAL when requested is true. Because && binds before ||,
     * BLUE_ONLY always gives false.
     */
    public boolean side(ItemStack stack, boolean requested) {
        Mode stackMode = mode(stack);
        return stackMode == Mode.ORANGE_ONLY || stackMode == Mode.DUAL && requested;
    }

    public void configure(ItemStack stack, PortalGunSettings settings) {
        CompoundTag data = GameVersion.itemData(stack);
        data.put("PortalSettings", settings.write());
        GameVersion.setItemData(stack, data);
    }

    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        if (context.getPlayer() != null && context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof PortalPedestalBlock pedestal) {
            return pedestal.interact(context.getLevel(), context.getClickedPos(), context.getPlayer(), context.getHand());
        }
        return super.useOn(context);
    }

    /**
     * Applies the same rule as side(stack, requested) but uses the item's built-in mode and
     * ignores any mode stored on the stack.
     */
    public boolean side(boolean requested) {
        return mode == Mode.ORANGE_ONLY || mode == Mode.DUAL && requested;
    }

    /**
     * A temporal gun shows the TIME colour while PortalTime is set or PortalHasFired is not yet
     * set. Otherwise the colour comes from the stack settings for the side picked by PortalOrange.
     */
    public int color(ItemStack stack) {
        return temporal() && (GameVersion.itemData(stack).getBooleanOr("PortalTime", false)
            || !GameVersion.itemData(stack).getBooleanOr("PortalHasFired", false)) ? PortalPalette.TIME.color(false) : settings(stack).color(side(stack, GameVersion.itemData(stack).getBooleanOr("PortalOrange", false)));
    }

    public java.util.UUID channel(ItemStack stack, java.util.UUID player) {
        // Non-temporal guns in a single-colour mode use a channel derived from the player.
        // Temporal and dual guns use the stored PortalChannel if there is one, and otherwise the
        // player's own UUID for CLASSIC and null for other palettes.
        if (!temporal() && mode(stack) != Mode.DUAL) return singleChannel(player);
        CompoundTag data = GameVersion.itemData(stack);
        if (data.read("PortalChannel", UUIDUtil.CODEC).isPresent()) return data.read("PortalChannel", UUIDUtil.CODEC).orElseThrow();
        return palette == PortalPalette.CLASSIC ? player : null;
    }

    public static java.util.UUID singleChannel(java.util.UUID player) {
        // Builds a name-based UUID from the prefixed player UUID string, so the same player always
        // maps to the same single channel.
        return java.util.UUID.nameUUIDFromBytes(("justify_portal_gun:single:" + player).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
