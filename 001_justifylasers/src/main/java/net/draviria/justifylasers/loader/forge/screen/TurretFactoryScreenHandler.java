/*
 * A menu with no item slots for a turret factory block entity, with four synced values and a
 * setting call that changes them. The server builds it with the device, and its data slots read
 * device.value live. The client constructor passes a null device and gets a plain four-slot store
 * filled by sync. setting checks the key, the argument and build permission on every block the
 * factory occupies, then passes the parsed number to the device.
 */
package net.draviria.justifylasers.loader.forge.screen;

import net.draviria.justifylasers.loader.forge.block.TurretFactoryBlock;
import net.draviria.justifylasers.loader.forge.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class TurretFactoryScreenHandler extends PortalAuthoringScreenHandler {
   private final TurretFactoryBlockEntity device;
   private final ContainerData values;

   public TurretFactoryScreenHandler(int id, Inventory inventory, BlockPos token) {
      // The token is ignored here; with a null device, canConfigure always returns true and
      // setting always returns false.
      this(id, inventory, (TurretFactoryBlockEntity)null);
   }

   public TurretFactoryScreenHandler(int id, Inventory inventory, TurretFactoryBlockEntity device) {
      super(ModPortals.TURRET_FACTORY_SCREEN, id);
      this.device = device;
      this.values = device == null ? new SimpleContainerData(4) : new ContainerData() {
         public int getCount() {
            return 4;
         }

         public int get(int key) {
            return device.value(key);
         }

         public void set(int key, int value) {
         }
      };
      this.addDataSlots(this.values);
   }

   public int value(int key) {
      return this.values.get(key);
   }

   protected boolean canConfigure(Player player) {
      // With a device, the player must be in the same level, within 10 blocks of the block's
      // centre (100 is 10 squared), and the block entity there must still be this one.
      return this.device == null || !this.device.isRemoved() && this.device.getLevel() == player.level() && player.distanceToSqr(Vec3.atCenterOf(this.device.getBlockPos())) <= 100.0D && player.level().getBlockEntity(this.device.getBlockPos()) == this.device;
   }

   public ItemStack quickMoveStack(Player player, int slot) {
      return ItemStack.EMPTY;
   }

   public boolean setting(Player player, int key, String argument) {
      // Only keys 0, 1 and 3 are accepted, and the argument must be one character, so parseInt
      // returns a single digit or throws.
      if (this.device != null && !player.level().isClientSide && this.stillValid(player) && player.containerMenu == this && (key == 0 || key == 1 || key == 3) && argument.length() == 1) {
         BlockState state = this.device.getBlockState();
         TurretFactoryBlock block = (TurretFactoryBlock)state.getBlock();

         // Each of the factory's parts, placed using the block position and FACING, must pass
         // mayInteract; one refusal rejects the whole change.
         for(int i = 0; i < block.parts(); ++i) {
            if (!player.level().mayInteract(player, block.part(this.device.getBlockPos(), (Direction)state.getValue(TurretFactoryBlock.FACING), i))) {
               return false;
            }
         }

         try {
            this.device.setting(key, Integer.parseInt(argument));
            this.broadcastChanges();
            return true;
         } catch (IllegalArgumentException invalid) {
            return false;
         }
      } else {
         return false;
      }
   }
}
