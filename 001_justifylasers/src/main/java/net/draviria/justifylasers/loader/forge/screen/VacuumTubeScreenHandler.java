/*
 * The same pattern for a vacuum tube block entity with six synced values. The server reads
 * tube.value live, and the client constructor keeps a plain six-slot store. kind reads value 0 as
 * a TubeKind. setting writes keys 1 to 4 only after build permission passes at every position in
 * the tube's shapes.
 */
package net.draviria.justifylasers.loader.forge.screen;

import net.draviria.justifylasers.loader.forge.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.tube.TubeKind;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class VacuumTubeScreenHandler extends PortalAuthoringScreenHandler {
   private final VacuumTubeBlockEntity tube;
   private final ContainerData values;

   public VacuumTubeScreenHandler(int id, Inventory inventory, BlockPos token) {
      // Client side: with a null tube, canConfigure always returns true and setting always returns
      // false.
      this(id, inventory, (VacuumTubeBlockEntity)null);
   }

   public VacuumTubeScreenHandler(int id, Inventory inventory, VacuumTubeBlockEntity tube) {
      super(ModPortals.VACUUM_TUBE_SCREEN, id);
      this.tube = tube;
      this.values = tube == null ? new SimpleContainerData(6) : new ContainerData() {
         public int getCount() {
            return 6;
         }

         public void set(int key, int value) {
         }

         public int get(int key) {
            return tube.value(key);
         }
      };
      this.addDataSlots(this.values);
   }

   public int value(int key) {
      return this.values.get(key);
   }

   public TubeKind kind() {
      // floorMod keeps the index in range even for negative values; with three kinds, for example,
      // -1 maps to 2 and 4 maps to 1.
      return TubeKind.values()[Math.floorMod(this.value(0), TubeKind.values().length)];
   }

   protected boolean canConfigure(Player player) {
      // The player must stand inside the tube's bounds grown by 8 blocks on every side.
      return this.tube == null || !this.tube.isRemoved() && this.tube.getLevel() == player.level() && this.tube.bounds().inflate(8.0D).contains(player.position()) && player.level().getBlockEntity(this.tube.getBlockPos()) == this.tube;
   }

   public ItemStack quickMoveStack(Player player, int slot) {
      return ItemStack.EMPTY;
   }

   public boolean setting(Player player, int key, String text) {
      // Keys 1 to 4 only, with at most 8 characters, so any number that parses fits in an int; an
      // empty string makes parseInt throw, and the call returns false.
      if (this.tube != null && !player.level().isClientSide && this.stillValid(player) && player.containerMenu == this && key >= 1 && key <= 4 && text.length() <= 8) {
         // The shapes keys are offsets from the tube's own position, and each covered block must
         // allow interaction.
         for (BlockPos relative : this.tube.shapes().keySet()) {
            if (!player.level().mayInteract(player, this.tube.getBlockPos().offset(relative))) {
               return false;
            }
         }

         try {
            this.tube.setting(key, Integer.parseInt(text));
            this.broadcastChanges();
            return true;
         } catch (IllegalArgumentException ignored) {
            return false;
         }
      } else {
         return false;
      }
   }
}
