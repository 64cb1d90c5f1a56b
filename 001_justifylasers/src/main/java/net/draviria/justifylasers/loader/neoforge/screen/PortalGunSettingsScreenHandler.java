/*
 * Opens and runs a settings menu for a portal gun held in the main hand or the off hand. Only
 * living, non-spectator players in instant-build mode can use it. open runs on the server and
 * encodes the hand as the X of a BlockPos token; that token is written to the opening data so the
 * client builds the same handler from it. On the server the nine data slots read the gun's
 * settings live, while the client copy is prefilled from its own stack and then kept in sync.
 * setting applies one edit by rebuilding the whole settings record, and stillValid ties the menu
 * to the exact stack, hotbar slot and identity UUID seen at opening.
 */
package net.draviria.justifylasers.loader.neoforge.screen;

import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.portal.PortalGunSettings;
import net.draviria.justifylasers.loader.neoforge.portal.PortalPalette;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * Settings menu for the portal gun held in one hand. Each change replaces
 * the gun's complete settings record.
 */
public final class PortalGunSettingsScreenHandler extends AbstractContainerMenu {
    private final Player owner;
    private final net.minecraft.world.InteractionHand hand;
    /**
     * Hotbar slot selected when the menu opened; the server check in stillValid fails once the
     * selection moves away from it.
     */
    private final int slot;
    private final ItemStack stack;
    /**
     * UUID read from the stack's PortalIdentity entry; it can be null on the client when the stack
     * carries none yet.
     */
    private final UUID identity;
    private final ContainerData values;
    /**
     * Set once a server-side validity check fails and never cleared, so the menu cannot become
     * valid again.
     */
    private boolean invalidated;

    public PortalGunSettingsScreenHandler(int id, Inventory inventory, BlockPos token) {
        super(ModPortals.PORTAL_GUN_SETTINGS_SCREEN, id);
        owner = inventory.player;
        // A token X of 1 means the off hand and any other value means the main hand, matching the
        // encoding in open.
        hand = token.getX() == 1 ? net.minecraft.world.InteractionHand.OFF_HAND
                : net.minecraft.world.InteractionHand.MAIN_HAND;
        slot = inventory.getSelectedSlot();
        stack = owner.getItemInHand(hand);
        CompoundTag data = GameVersion.itemData(stack);
        // Only the server assigns a missing identity and writes it back to the stack, so later
        // checks compare against one stored value.
        if (!owner.level().isClientSide() && !data.read("PortalIdentity", UUIDUtil.CODEC).isPresent()) {
            data.store("PortalIdentity", UUIDUtil.CODEC, UUID.randomUUID());
            GameVersion.setItemData(stack, data);
        }
        identity = data.read("PortalIdentity", UUIDUtil.CODEC).isPresent()
                ? data.read("PortalIdentity", UUIDUtil.CODEC).orElseThrow() : null;
        // Server slots compute each value from the current stack on every read and ignore set; the
        // client keeps plain storage that sync fills.
        values = owner.level().isClientSide() ? new SimpleContainerData(9) : new ContainerData() {
            @Override public int getCount() { return 9; }
            @Override public void set(int key, int value) {}
            @Override public int get(int key) {
                return stack.getItem() instanceof PortalGunItem gun
                        ? property(gun.settings(stack), key) : 0;
            }
        };
        // The client prefills from its own stack so the screen shows real values before the first
        // sync arrives.
        if (owner.level().isClientSide() && stack.getItem() instanceof PortalGunItem gun) {
            for (int i = 0; i < 9; i++) {
                values.set(i, property(gun.settings(stack), i));
            }
        }
        addDataSlots(values);
    }

    /**
     * Maps a slot key to a value: keys 0 to 2 are the red, green and blue bytes of the first
     * colour and 3 to 5 those of the second. Key 6 is the mode ordinal, key 7 the width and any
     * higher key the height, both times 100 and rounded. For first 0x1A2B3C, key 1 shifts by (2 -
     * 1) * 8 = 8 and masks to 0x2B; a width of 1.25 gives 125.
     */
    private static int property(PortalGunSettings s, int key) {
        return key < 6 ? (key < 3 ? s.first() : s.second()) >> (2 - key % 3) * 8 & 0xff
                : key == 6 ? s.mode().ordinal()
                : (int) Math.round((key == 7 ? s.width() : s.height()) * 100.0);
    }

    public int value(int key) { return values.get(key); }
    /**
     * Rebuilds a 0xRRGGBB colour from three byte slots, starting at slot 3 for the second colour.
     */
    public int rgb(boolean second) {
        int start = second ? 3 : 0;
        return value(start) << 16 | value(start + 1) << 8 | value(start + 2);
    }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override
    public boolean stillValid(Player player) {
        // The client only checks that the player is alive and in instant-build mode; the stack and
        // identity checks run on the server.
        if (player.level().isClientSide()) {
            return player.isAlive() && player.getAbilities().instabuild;
        }
        if (invalidated) {
            return false;
        }
        CompoundTag data = GameVersion.itemData(stack);
        // The == test requires the very ItemStack object seen at opening, and its stored
        // PortalIdentity must still equal the one read then.
        boolean valid = player == owner && player.isAlive() && !player.isSpectator()
                && player.getAbilities().instabuild
                && player.getInventory().getSelectedSlot() == slot
                && player.getItemInHand(hand) == stack
                && stack.getItem() instanceof PortalGunItem && identity != null
                && data.read("PortalIdentity", UUIDUtil.CODEC).isPresent()
                && identity.equals(data.read("PortalIdentity", UUIDUtil.CODEC).orElseThrow());
        if (!valid) {
            invalidated = true;
        }
        return valid;
    }

    /**
     * Applies one edit and returns whether it was accepted. It works only on the server, for this
     * open and still valid menu, with an argument of at most 24 characters. Keys 0 and 1 set a
     * colour from six hex digits, 2 sets the mode by ordinal, 3 and 4 set width and height, 5
     * resets to defaults, and any other key is rejected.
     */
    public boolean setting(Player player, int key, String argument) {
        if (player.level().isClientSide() || player.containerMenu != this
                || !stillValid(player) || argument.length() > 24) {
            return false;
        }
        PortalGunItem gun = (PortalGunItem) stack.getItem();
        PortalGunSettings old = gun.settings(stack);
        try {
            int first = old.first(), second = old.second();
            PortalGunItem.Mode mode = old.mode();
            double width = old.width(), height = old.height();
            switch (key) {
                case 0, 1 -> {
                    if (!argument.matches("[0-9a-fA-F]{6}")) return false;
                    int color = Integer.parseInt(argument, 16);
                    if (key == 0) {
                        first = color;
                    } else {
                        second = color;
                    }
                }
                // An out-of-range ordinal throws an index exception and a non-number throws
                // NumberFormatException; both are caught below and return false.
                case 2 -> mode = PortalGunItem.Mode.values()[Integer.parseInt(argument)];
                // A comma is taken as the decimal mark, so "1,5" gives 1.5.
                case 3 -> width = Double.parseDouble(argument.replace(',', '.'));
                case 4 -> height = Double.parseDouble(argument.replace(',', '.'));
                case 5 -> {
                    first = PortalPalette.CLASSIC.color(false);
                    second = PortalPalette.CLASSIC.color(true);
                    mode = PortalGunItem.Mode.DUAL;
                    width = 1.0;
                    height = 2.0;
                }
                default -> { return false; }
            }
            PortalGunSettings settings = new PortalGunSettings(first, second, mode, width, height);
            // Unchanged settings return true without writing the stack or broadcasting.
            if (settings.equals(old)) {
                return true;
            }
            gun.configure(stack, settings);
            // Marks the inventory changed and broadcasts both the inventory menu and this menu, so
            // the new item data and the data slots reach the client.
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            broadcastChanges();
            return true;
        } catch (IllegalArgumentException | IndexOutOfBoundsException ignored) {
            return false;
        }
    }

    /**
     * Opens the menu for the gun in the given hand. It is refused unless a living, non-spectator
     * server player in instant-build mode holds a portal gun there and has no other menu open.
     */
    public static boolean open(Player player, net.minecraft.world.InteractionHand hand) {
        if (!(player instanceof ServerPlayer) || !player.isAlive() || player.isSpectator()
                || !player.getAbilities().instabuild
                || !(player.getItemInHand(hand).getItem() instanceof PortalGunItem)
                || player.containerMenu != player.inventoryMenu) {
            return false;
        }
        // The hand travels as the X coordinate, 1 for the off hand and 0 for the main hand, so the
        // client constructor can decode it.
        final BlockPos token = new BlockPos(hand == net.minecraft.world.InteractionHand.OFF_HAND ? 1 : 0, 0, 0);
        Platform.openScreen(player, new LaserScreenFactory() {
            @Override public BlockPos screenPosition() { return token; }
            @Override public void writeScreenOpeningData(ServerPlayer p, FriendlyByteBuf buffer) {
                buffer.writeBlockPos(token);
            }
            @Override public Component getDisplayName() {
                return Component.translatable("gui.justify_portal_gun.custom.title");
            }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player p) {
                return new PortalGunSettingsScreenHandler(id, inventory, token);
            }
        });
        return true;
    }
}
