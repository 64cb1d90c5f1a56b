// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: only the members the program calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The local player's actions that the server carries out: each is sent on the play connection, which the server
 * handles at the player's next connection tick; the client answers the click at once from its own copy.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private int carriedIndex;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Each client tick: the server learns of a newly selected hotbar slot. */
    public void tick() {
        ensureHasSentCarriedItem();
    }

    /** Sends the server the selected hotbar slot when it is not the one last sent. */
    public void ensureHasSentCarriedItem() {
        int selected = minecraft.player.getInventory().getSelectedSlot();
        if (selected == carriedIndex) return;
        carriedIndex = selected;
        minecraft.getConnection().send(new ServerboundSetCarriedItemPacket(selected));
    }

    /** Stops using the held item; players of the stand-in never hold one in use, so there is nothing to stop. */
    public void releaseUsingItem(Player player) {
    }

    /** Punches the entity. */
    public void attack(Player player, Entity target) {
        minecraft.getConnection().send(ServerboundInteractPacket.createAttackPacket(target, player.isShiftKeyDown()));
        player.attack(target);
    }

    /** Right-clicks the entity with the hand. */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        minecraft.getConnection().send(ServerboundInteractPacket.createInteractionPacket(target, player.isShiftKeyDown(), hand));
        return player.interactOn(target, hand);
    }

    /** Right-clicks the entity at the point the ray hit it. */
    public InteractionResult interactAt(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        Vec3 location = hit.getLocation().subtract(target.getX(), target.getY(), target.getZ());
        minecraft.getConnection().send(ServerboundInteractPacket.createInteractionPacket(target, player.isShiftKeyDown(), hand, location));
        return target.interactAt(player, location, hand);
    }

    /** A creative player put the stack into the slot of its inventory menu: the server is told. */
    public void handleCreativeModeItemAdd(ItemStack stack, int slot) {
        if (minecraft.player.isCreative()) minecraft.getConnection().send(new ServerboundSetCreativeModeSlotPacket(slot, stack));
    }

    /** Clicks button id of the open container menu with that id on the server. */
    public void handleInventoryButtonClick(int containerId, int id) {
        minecraft.getConnection().send(new ServerboundContainerButtonClickPacket(containerId, id));
    }
}
