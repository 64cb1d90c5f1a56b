/*
 * Holds a portal gun's two colors, firing mode and portal size, checked on construction, and turns
 * them into and out of an NBT compound. Reading starts from defaults built from a palette and the
 * given mode. An empty tag gets those defaults, and so does any stored data the constructor
 * rejects.
 */
package net.draviria.justifylasers.portal;

import net.draviria.justifylasers.item.PortalGunItem;
import net.minecraft.nbt.CompoundTag;

/** Colors, mode and portal size stored on a portal gun. */
public record PortalGunSettings(int first, int second, PortalGunItem.Mode mode, double width, double height) {
    public PortalGunSettings {
        // Colors must fit in 24 bits, so no alpha byte. Width and height share the 1 to 5 range
        // that PortalFrame also enforces.
        if ((first & 0xff000000) != 0 || (second & 0xff000000) != 0 || mode == null
                || !Double.isFinite(width) || !Double.isFinite(height)
                || width < 1.0D || width > 5.0D || height < 1.0D || height > 5.0D) {
            throw new IllegalArgumentException("Invalid portal gun settings");
        }
    }

    public int color(boolean orange) {
        return orange ? second : first;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("First", first);
        tag.putInt("Second", second);
        // The mode is stored as its ordinal, so reordering the enum constants changes what saved
        // tags decode to.
        tag.putInt("Mode", mode.ordinal());
        tag.putDouble("Width", width);
        tag.putDouble("Height", height);
        return tag;
    }

    public static PortalGunSettings read(CompoundTag tag, PortalPalette fallback, PortalGunItem.Mode defaultMode) {
        PortalGunSettings defaults = new PortalGunSettings(fallback.color(false), fallback.color(true), defaultMode, 1.0D, 2.0D);
        if (tag.isEmpty()) {
            return defaults;
        }
        try {
            // Missing keys read as 0, so a tag lacking Width or Height fails the size check and
            // yields the defaults. A negative or too-large Mode index throws
            // ArrayIndexOutOfBoundsException, which the catch below handles.
            int mode = tag.getIntOr("Mode", 0);
            return new PortalGunSettings(
                    tag.getIntOr("First", 0), tag.getIntOr("Second", 0),
                    PortalGunItem.Mode.values()[mode],
                    tag.getDoubleOr("Width", 0.0D), tag.getDoubleOr("Height", 0.0D));
        } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
            // Invalid stored values fall back to the defaults.
            return defaults;
        }
    }
}
