/*
 * Holds a fixed palette and a mode for each portal gun item, and reads per-stack settings from the
 * "PortalSettings" tag together with them. The stack's mode decides which portal side a shot
 * takes. The side and the palette give the display colour, and the palette and mode choose the
 * channel UUID that links a gun's portals.
 */
package net.draviria.justifylasers.loader.forge.item;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.draviria.justifylasers.loader.forge.block.PortalPedestalBlock;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.portal.PortalGunSettings;
import net.draviria.justifylasers.loader.forge.portal.PortalPalette;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

public final class PortalGunItem extends Item {
    private final PortalPalette palette;
    private final Mode mode;

    public enum Mode { DUAL, BLUE_ONLY, ORANGE_ONLY }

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
     * If the stack has no "PortalSettings" tag, getCompound yields an empty compound, so read
     * works from the palette and mode alone.
     */
    public net.draviria.justifylasers.loader.forge.portal.PortalGunSettings settings(ItemStack stack) {
        return net.draviria.justifylasers.loader.forge.portal.PortalGunSettings.read(
                GameVersion.itemData(stack).getCompound("PortalSettings"),
                palette,
                mode);
    }

    public Mode mode(ItemStack stack) {
        return settings(stack).mode();
    }

    /**
     * true means the orange side. && binds tighter than ||, so ORANGE_ONLY is always orange,
     * BLUE_ONLY is never orange, and DUAL follows requested.
     */
    public boolean side(ItemStack stack, boolean requested) {
        Mode itemMode = mode(stack);
        return itemMode == Mode.ORANGE_ONLY || itemMode == Mode.DUAL && requested;
    }

    /**
     * The whole settings tag is replaced, then the modified data is written back through
     * setItemData.
     */
    public void configure(ItemStack stack, net.draviria.justifylasers.loader.forge.portal.PortalGunSettings settings) {
        CompoundTag data = GameVersion.itemData(stack);
        data.put("PortalSettings", settings.write());
        GameVersion.setItemData(stack, data);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Only pedestal clicks made by a player are forwarded; every other click gets default item
        // behaviour.
        if (context.getPlayer() != null
                && context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof PortalPedestalBlock pedestal) {
            return pedestal.interact(
                    context.getLevel(),
                    context.getClickedPos(),
                    context.getPlayer(),
                    context.getHand()
            );
        }
        return super.useOn(context);
    }

    /**
     * Unlike side(stack, ...), this uses the mode fixed at construction and ignores any mode
     * stored on the stack.
     */
    public boolean side(boolean requested) {
        return mode == Mode.ORANGE_ONLY || mode == Mode.DUAL && requested;
    }

    /**
     * A temporal gun shows the TIME colour while "PortalTime" is set or until "PortalHasFired" is
     * set. Otherwise the colour comes from the settings for the side picked by "PortalOrange".
     */
    public int color(ItemStack stack) {
        return temporal() && (GameVersion.itemData(stack).getBoolean("PortalTime")
                || !GameVersion.itemData(stack).getBoolean("PortalHasFired"))
                ? PortalPalette.TIME.color(false)
                : settings(stack).color(
                        side(stack, GameVersion.itemData(stack).getBoolean("PortalOrange")));
    }

    /**
     * Temporal and dual guns use a stored "PortalChannel" when present. Without one, only the
     * CLASSIC palette falls back to the player's UUID; other palettes return null.
     */
    public UUID channel(ItemStack stack, UUID player) {
        if (temporal() || mode(stack) == Mode.DUAL) {
            CompoundTag data = GameVersion.itemData(stack);
            if (data.hasUUID("PortalChannel")) {
                return data.getUUID("PortalChannel");
            }
            return palette == PortalPalette.CLASSIC ? player : null;
        }
        return singleChannel(player);
    }

    // Stable per-player channel shared by single-color guns.
    public static UUID singleChannel(UUID player) {
        // nameUUIDFromBytes is a type-3 MD5 name UUID, so the same player UUID always maps to the
        // same channel.
        return UUID.nameUUIDFromBytes(
                ("justify_portal_gun:single:" + player).getBytes(StandardCharsets.UTF_8)
        );
    }
}
