/*
 * Backs the tag gun's selection menu, which is tied to the gun stack in one hand rather than to a
 * block. open() packs the hand and the initial focus into a BlockPos token, and the client's
 * constructor reads it back to build the same menu. The server's data slots read the two gel kinds
 * and the focus straight from the stack, and the client keeps a synced copy. Button clicks go
 * through clickMenuButton, which writes the choice into the stack only while canConfigure still
 * ties the menu to that exact stack, slot and identity.
 */
package net.draviria.justifylasers.screen;

import java.util.UUID;

import net.draviria.justifylasers.gel.GelKind;
import net.draviria.justifylasers.item.TagGunItem;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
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

public final class TagGunScreenHandler extends PortalAuthoringScreenHandler {
    private final Player owner;
    private final InteractionHand hand;
    private final int slot;
    private final ItemStack stack;
    private final UUID identity;
    private final ContainerData values;
    private boolean invalidated;

    public TagGunScreenHandler(int id, Inventory inventory, BlockPos token) {
        super(ModPortals.TAG_GUN_SCREEN, id);
        this.owner = inventory.player;
        // The token's X is 1 for the off hand and anything else for the main hand; its Y is 1 when
        // the right side starts focused.
        this.hand = token.getX() == 1 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        this.slot = inventory.getSelectedSlot();
        this.stack = owner.getItemInHand(hand);
        // Only the server may give the stack an identity, so a client reading it cannot create one
        // that differs from the server's.
        this.identity = !owner.level().isClientSide() && stack.getItem() instanceof TagGunItem
                ? TagGunItem.initialize(stack)
                : TagGunItem.identity(stack);
        boolean focusRight = token.getY() == 1;
        if (owner.level().isClientSide()) {
            // The client copy has no stack to read, so it starts with placeholders that the synced
            // data slots overwrite: index 1 as 1 and index 2 as the focus.
            values = new SimpleContainerData(3);
            values.set(1, 1);
            values.set(2, focusRight ? 1 : 0);
        } else {
            values = new ContainerData() {
                @Override
                public int getCount() {
                    return 3;
                }

                @Override
                public void set(int key, int value) {}

                @Override
                public int get(int key) {
                    // Index 2 is the fixed focus, and indices 0 and 1 are the left and right kind
                    // ordinals, re-read from the stack on every sync.
                    return key == 2
                            ? (focusRight ? 1 : 0)
                            : TagGunItem.kind(stack, key == 1).ordinal();
                }
            };
        }
        // Registering the slots makes the server push these three values to the client whenever
        // broadcastChanges runs.
        addDataSlots(values);
    }

    public int value(int index) {
        return values.get(index);
    }

    public GelKind kind(boolean right) {
        return GelKind.byId(value(right ? 1 : 0));
    }

    public boolean focusRight() {
        return value(2) != 0;
    }

    /**
     * Encodes a side and kind as the id clickMenuButton decodes: right with ordinal 2 gives 4 + 2
     * = 6, which decodes as right (6 >= 4) and index 6 % 4 = 2.
     */
    public static int buttonId(boolean right, GelKind kind) {
        return (right ? 4 : 0) + kind.ordinal();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    protected boolean canConfigure(Player player) {
        if (player.level().isClientSide()) {
            return player.isAlive();
        }
        // Once any check fails on the server, the latch keeps the menu unusable even if the player
        // switches back to the same stack.
        if (invalidated) {
            return false;
        }
        // The reference comparison and the identity match together reject a stack that was
        // swapped, moved to another slot or replaced by a copy.
        boolean valid = player == owner
                && player.isAlive()
                && !player.isSpectator()
                && player.mayBuild()
                && player.getInventory().getSelectedSlot() == slot
                && player.getItemInHand(hand) == stack
                && stack.getItem() instanceof TagGunItem
                && identity != null
                && identity.equals(TagGunItem.identity(stack));
        if (!valid) {
            invalidated = true;
        }
        return valid;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only ids 0 to 7 on the server, from the player whose open menu is this one, reach the
        // stack.
        if (player.level().isClientSide()
                || player.containerMenu != this
                || !stillValid(player)
                || id < 0
                || id >= 8) {
            return false;
        }
        if (!TagGunItem.select(stack, id >= 4, id % 4)) {
            return false;
        }
        // Syncs the changed stack through the inventory menu and the new kinds through this menu's
        // data slots, so both client views update.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        broadcastChanges();
        return true;
    }

    public static boolean open(Player player, InteractionHand hand, boolean right) {
        if (!permitted(player)) {
            return false;
        }
        // Opening only from the plain inventory view keeps one menu from replacing another that is
        // already open.
        if (!(player instanceof ServerPlayer)
                || ModPortals.TAG_GUN_SCREEN == null
                || !player.isAlive()
                || player.isSpectator()
                || !player.mayBuild()
                || !(player.getItemInHand(hand).getItem() instanceof TagGunItem)
                || player.containerMenu != player.inventoryMenu) {
            return false;
        }
        BlockPos token = new BlockPos(hand == InteractionHand.OFF_HAND ? 1 : 0, right ? 1 : 0, 0);
        Platform.openScreen(player, new LaserScreenFactory() {
            @Override
            public BlockPos screenPosition() {
                return token;
            }

            @Override
            public void writeScreenOpeningData(ServerPlayer serverPlayer, FriendlyByteBuf buffer) {
                // Sends the same token the client constructor reads, so both sides agree on hand
                // and focus.
                buffer.writeBlockPos(token);
            }

            @Override
            public Component getDisplayName() {
                return Component.translatable("gui.justify_portal_gun.tag.title");
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inventory, Player menuPlayer) {
                return new TagGunScreenHandler(id, inventory, token);
            }
        });
        return true;
    }
}
