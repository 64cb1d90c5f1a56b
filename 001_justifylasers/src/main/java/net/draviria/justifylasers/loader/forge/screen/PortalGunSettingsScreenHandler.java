/*
 * Edits the colours, mode and size stored on a portal gun held by a creative-mode player. open
 * encodes the hand in the x coordinate of a BlockPos token. Each side rebuilds the hand from that
 * token and captures the held stack, the selected hotbar slot and a persistent identity UUID from
 * the item's data. Nine integer slots carry the settings: the client takes a snapshot once, while
 * the server computes them live from the stack. setting applies text edits on the server only
 * after stillValid confirms the same player still holds the same stack with the same identity;
 * once that check fails, the menu stays invalid.
 */
package net.draviria.justifylasers.loader.forge.screen;

import java.util.UUID;

import net.draviria.justifylasers.loader.forge.item.PortalGunItem;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.portal.PortalGunSettings;
import net.draviria.justifylasers.loader.forge.portal.PortalPalette;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class PortalGunSettingsScreenHandler extends AbstractContainerMenu {
    private final Player owner;
    private final InteractionHand hand;
    /**
     * Hotbar index selected at open time; stillValid fails if the player switches slots.
     */
    private final int slot;
    private final ItemStack stack;
    /**
     * On the client this is null when the stack had no UUID yet; the client branch of stillValid
     * never reads it.
     */
    private final UUID identity;
    private final ContainerData values;
    /**
     * Sticky flag: set on the first failed server check so later checks fail without re-testing.
     */
    private boolean invalidated;

    public PortalGunSettingsScreenHandler(int id, Inventory inventory, BlockPos token) {
        super(ModPortals.PORTAL_GUN_SETTINGS_SCREEN, id);
        owner = inventory.player;
        // An x of 1 means the off hand; any other value means the main hand.
        hand = token.getX() == 1 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        slot = inventory.selected;
        stack = owner.getItemInHand(hand);
        // On the server, give the gun a persistent identity the first time this menu opens.
        CompoundTag data = GameVersion.itemData(stack);
        if (!owner.level().isClientSide && !data.hasUUID("PortalIdentity")) {
            data.putUUID("PortalIdentity", UUID.randomUUID());
            GameVersion.setItemData(stack, data);
        }
        identity = data.hasUUID("PortalIdentity") ? data.getUUID("PortalIdentity") : null;
        if (owner.level().isClientSide) {
            values = new SimpleContainerData(9);
            if (stack.getItem() instanceof PortalGunItem gun) {
                // The client copy is filled once from its own stack; afterwards, synced values
                // overwrite these slots.
                for (int i = 0; i < 9; ++i) values.set(i, property(gun.settings(stack), i));
            }
        } else values = new ContainerData() {
            @Override public int getCount() { return 9; }
            @Override public void set(int i, int value) {}
            @Override public int get(int i) {
                return stack.getItem() instanceof PortalGunItem gun ? property(gun.settings(stack), i) : 0;
            }
        };
        addDataSlots(values);
    }

    /**
     * Slots 0 to 2 hold the red, green and blue bytes of the first colour, and slots 3 to 5 those
     * of the second. Slot 6 holds the mode ordinal, and slots 7 and 8 hold width and height times
     * 100, rounded. For example, i = 4 uses the second colour shifted by (2 - 1) * 8 = 8, which is
     * its green byte, and a width of 1.5 becomes 150.
     */
    private static int property(PortalGunSettings settings, int i) {
        return i < 6 ? ((i < 3 ? settings.first() : settings.second()) >> ((2 - i % 3) * 8)) & 0xff
            : i == 6 ? settings.mode().ordinal()
            : (int)Math.round((i == 7 ? settings.width() : settings.height()) * 100.0);
    }
    public int value(int key) { return values.get(key); }
    /**
     * second selects slots 3 to 5 instead of 0 to 2, rebuilding a 24-bit colour.
     */
    public int rgb(boolean second) { int offset = second ? 3 : 0; return (value(offset) << 16) | (value(offset + 1) << 8) | value(offset + 2); }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override public boolean stillValid(Player player) {
        if (player.level().isClientSide) {
            // The client only checks what it can see locally; the server does the full check.
            return player.isAlive() && player.getAbilities().instabuild;
        }
        if (invalidated) return false;
        CompoundTag data = GameVersion.itemData(stack);
        // Identity is checked by reference for the stack and by UUID for the item data, so a
        // swapped or replaced gun fails even if its settings match.
        boolean valid = player == owner && player.isAlive() && !player.isSpectator()
            && player.getAbilities().instabuild && player.getInventory().selected == slot
            && player.getItemInHand(hand) == stack && stack.getItem() instanceof PortalGunItem
            && identity != null && data.hasUUID("PortalIdentity")
            && identity.equals(data.getUUID("PortalIdentity"));
        if (!valid) invalidated = true;
        return valid;
    }

    public boolean setting(Player player, int key, String argument) {
        // Only the server edits, only through this open menu, and arguments longer than 24
        // characters are refused.
        if (player.level().isClientSide || player.containerMenu != this || !stillValid(player) || argument.length() > 24) return false;
        // stillValid has just confirmed that the stack holds a PortalGunItem.
        var gun = ((PortalGunItem)stack.getItem());
        var old = gun.settings(stack);
        try {
            int first = old.first(), second = old.second();
            var mode = old.mode();
            double width = old.width(), height = old.height();
            switch (key) {
                case 0, 1 -> {
                    if (!argument.matches("[0-9a-fA-F]{6}")) return false;
                    int color = Integer.parseInt(argument, 16);
                    if (key == 0) first = color; else second = color;
                }
                // An out-of-range or negative index throws ArrayIndexOutOfBoundsException, caught
                // below as IndexOutOfBoundsException.
                case 2 -> mode = PortalGunItem.Mode.values()[Integer.parseInt(argument)];
                // A comma is accepted as the decimal separator, so "1,5" parses as 1.5.
                case 3 -> width = Double.parseDouble(argument.replace(',', '.'));
                case 4 -> height = Double.parseDouble(argument.replace(',', '.'));
                // Resets to the classic palette colours, dual mode and a 1 by 2 size.
                case 5 -> { first = PortalPalette.CLASSIC.color(false); second = PortalPalette.CLASSIC.color(true); mode = PortalGunItem.Mode.DUAL; width = 1; height = 2; }
                default -> { return false; }
            }
            // Any IllegalArgumentException, whether from parsing or from building the record,
            // makes setting return false with the stack untouched.
            PortalGunSettings next = new PortalGunSettings(first, second, mode, width, height);
            // Unchanged settings count as success but skip writing and syncing.
            if (next.equals(old)) return true;
            gun.configure(stack, next);
            // Marks the inventory dirty and syncs both the player's inventory menu, which holds
            // the changed stack, and this menu's slots.
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            broadcastChanges();
            return true;
        } catch (IllegalArgumentException | IndexOutOfBoundsException invalid) { return false; }
    }

    public static boolean open(Player player, InteractionHand hand) {
        // Requires a living, non-spectating creative server player who is holding a portal gun in
        // that hand and has no other menu open.
        if (!(player instanceof ServerPlayer) || !player.isAlive() || player.isSpectator() || !player.getAbilities().instabuild
            || !(player.getItemInHand(hand).getItem() instanceof PortalGunItem) || player.containerMenu != player.inventoryMenu) return false;

        // The hand is sent to the client as the x coordinate of the screen-opening position.
        final var token = new BlockPos(hand == InteractionHand.OFF_HAND ? 1 : 0, 0, 0);
        Platform.openScreen(player, new LaserScreenFactory() {
            @Override public BlockPos screenPosition() { return token; }
            // The token is written to the opening data, so the client constructor rebuilds the
            // same hand from its x coordinate.
            @Override public void writeScreenOpeningData(ServerPlayer serverPlayer, FriendlyByteBuf buffer) { buffer.writeBlockPos(token); }
            @Override public Component getDisplayName() { return Component.translatable("gui.justify_portal_gun.custom.title"); }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player opener) {
                return new PortalGunSettingsScreenHandler(id, inventory, token);
            }
        });
        return true;
    }
}
