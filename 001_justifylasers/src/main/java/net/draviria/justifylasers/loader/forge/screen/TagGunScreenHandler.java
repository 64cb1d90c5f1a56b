/*
 * A menu with no item slots that lets a player choose a left and a right gel kind stored on the
 * tag gun in one hand. Only open creates it on the server, packing the hand and the focused side
 * into a BlockPos token. That token is written to the client, so both sides build the menu from
 * the same token. Server data slots read the kinds live from the stack and sync them into the
 * client's SimpleContainerData. On the server, canConfigure ties the menu to the first holder,
 * hotbar slot, stack instance and identity, and once it fails it keeps failing.
 */
package net.draviria.justifylasers.loader.forge.screen;

import java.util.UUID;

import net.draviria.justifylasers.loader.forge.gel.GelKind;
import net.draviria.justifylasers.loader.forge.item.TagGunItem;
import net.draviria.justifylasers.loader.forge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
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
   /**
    * Set on the first failed server check, so canConfigure returns false from then on, even if the
    * player puts the same gun back.
    */
   private boolean invalidated;

   public TagGunScreenHandler(int id, Inventory inventory, BlockPos token) {
      super(ModPortals.TAG_GUN_SCREEN, id);
      this.owner = inventory.player;
      // A token x of 1 means the off hand and any other value the main hand; a y of 1 (read below)
      // means the right side has focus.
      this.hand = token.getX() == 1 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
      // The hotbar slot is recorded so that scrolling to another slot fails the server check.
      this.slot = inventory.selected;
      this.stack = this.owner.getItemInHand(this.hand);
      // On the server, with a tag gun in hand, the result of initialize is kept; otherwise the
      // identity already on the stack is read. canConfigure later compares it with the stack's
      // current identity.
      this.identity = !this.owner.level().isClientSide && this.stack.getItem() instanceof TagGunItem ? TagGunItem.initialize(this.stack) : TagGunItem.identity(this.stack);
      boolean focusRight = token.getY() == 1;
      if (this.owner.level().isClientSide) {
         // The client copy starts with slot 1 at 1 and slot 2 from the token, and keeps these
         // until the server values arrive; slot 0 stays 0.
         this.values = new SimpleContainerData(3);
         this.values.set(1, 1);
         this.values.set(2, focusRight ? 1 : 0);
      } else {
         this.values = new ContainerData() {
            public int getCount() {
               return 3;
            }

            // Writes are dropped because every value comes from the stack or the token.
            public void set(int key, int value) {
            }

            public int get(int key) {
               // Key 2 is the focus flag and key 1 the right kind's ordinal; key 0, and any other
               // key, gives the left kind's ordinal.
               return key == 2 ? (focusRight ? 1 : 0) : TagGunItem.kind(TagGunScreenHandler.this.stack, key == 1).ordinal();
            }
         };
      }

      this.addDataSlots(this.values);
   }

   public int value(int index) {
      return this.values.get(index);
   }

   public GelKind kind(boolean right) {
      return GelKind.byId(this.value(right ? 1 : 0));
   }

   public boolean focusRight() {
      return this.value(2) != 0;
   }

   /**
    * Ids 0 to 3 are left and 4 to 7 right; for example, right with ordinal 2 gives 6, which
    * clickMenuButton reads back as right (6 >= 4) and index 2 (6 % 4). The encoding only works for
    * ordinals 0 to 3.
    */
   public static int buttonId(boolean right, GelKind kind) {
      return (right ? 4 : 0) + kind.ordinal();
   }

   public ItemStack quickMoveStack(Player player, int index) {
      return ItemStack.EMPTY;
   }

   protected boolean canConfigure(Player player) {
      // The client only checks that the player is alive; the server does the full check.
      if (player.level().isClientSide) {
         return player.isAlive();
      } else if (this.invalidated) {
         return false;
      } else {
         // The stack check uses ==, so any other stack in the same hand fails it, even an equal
         // one.
         boolean valid = player == this.owner && player.isAlive() && !player.isSpectator() && player.mayBuild() && player.getInventory().selected == this.slot && player.getItemInHand(this.hand) == this.stack && this.stack.getItem() instanceof TagGunItem && this.identity != null && this.identity.equals(TagGunItem.identity(this.stack));
         if (!valid) {
            this.invalidated = true;
         }

         return valid;
      }
   }

   public boolean clickMenuButton(Player player, int id) {
      // Works only on the server, only while this is the player's open menu, and only for ids 0 to
      // 7.
      if (!player.level().isClientSide && player.containerMenu == this && this.stillValid(player) && id >= 0 && id < 8) {
         if (!TagGunItem.select(this.stack, id >= 4, id % 4)) {
            return false;
         } else {
            // The inventory and both menus are marked and broadcast so the changed held stack and
            // the kind data slots reach the client.
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            this.broadcastChanges();
            return true;
         }
      } else {
         return false;
      }
   }

   public static boolean open(Player player, InteractionHand hand, boolean right) {
      if (!permitted(player)) {
         return false;
      } else if (player instanceof ServerPlayer && ModPortals.TAG_GUN_SCREEN != null && player.isAlive() && !player.isSpectator() && player.mayBuild() && player.getItemInHand(hand).getItem() instanceof TagGunItem && player.containerMenu == player.inventoryMenu) {
         // For example, the off hand with right focus gives the token (1, 1, 0).
         BlockPos token = new BlockPos(hand == InteractionHand.OFF_HAND ? 1 : 0, right ? 1 : 0, 0);
         Platform.openScreen(player, new LaserScreenFactory() {
            public BlockPos screenPosition() {
               return token;
            }

            public void writeScreenOpeningData(ServerPlayer p, FriendlyByteBuf buffer) {
               // The client reads this token into the BlockPos constructor to rebuild the same
               // hand and focus.
               buffer.writeBlockPos(token);
            }

            public Component getDisplayName() {
               return Component.translatable("gui.justify_portal_gun.tag.title");
            }

            public AbstractContainerMenu createMenu(int id, Inventory inventory, Player p) {
               return new TagGunScreenHandler(id, inventory, token);
            }
         });
         return true;
      } else {
         return false;
      }
   }
}
