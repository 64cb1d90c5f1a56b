// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: only the members the program calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The local player's actions that the server carries out: each is sent on the play connection, which the server
 * handles at the player's next connection tick; the client answers the click at once from its own copy. Breaking a
 * block takes the ticks its destroy progress needs (none in creative), and the server is told of each step.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private int carriedIndex;
    private BlockPos destroyBlockPos;
    private float destroyProgress;
    private int destroyDelay;
    private boolean isDestroying;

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

    /**
     * Breaks the block on the client as the server will: the block is told, then replaced by its fluid (or air). The
     * item in the main hand may refuse to break it.
     */
    public boolean destroyBlock(BlockPos pos) {
        LocalPlayer player = minecraft.player;
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        ItemStack tool = player.getMainHandItem();
        if (state.isAir() || !tool.getItem().canDestroyBlock(tool, state, level, pos, player)) return false;
        state.getBlock().playerWillDestroy(level, pos, state, player);
        return level.setBlock(pos, level.getFluidState(pos).createLegacyBlock(), 11);
    }

    /**
     * A left click on the block: in creative it breaks at once; otherwise digging moves there (the block dug before is
     * given up), and a block that one tick's progress breaks goes at once.
     */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        LocalPlayer player = minecraft.player;
        if (player.isCreative()) {
            destroyBlock(pos);
            send(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face);
            destroyDelay = 5;
        } else if (!isDestroying || !pos.equals(destroyBlockPos)) {
            if (isDestroying) send(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, destroyBlockPos, face);
            BlockState state = player.level().getBlockState(pos);
            if (!state.isAir() && state.getDestroyProgress(player, player.level(), pos) >= 1.0F) {
                destroyBlock(pos);
            } else {
                isDestroying = true;
                destroyBlockPos = pos.immutable();
                destroyProgress = 0.0F;
            }
            send(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face);
        }
        return true;
    }

    /**
     * One tick of the attack key held on the block, 5 ticks after the last block broke: creative breaks it at once; on
     * the block being dug the progress grows by the block's destroy progress and breaks it on reaching 1; another
     * block starts being dug. False when the block dug is gone.
     */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        LocalPlayer player = minecraft.player;
        if (player.isCreative()) {
            destroyDelay = 5;
            destroyBlock(pos);
            send(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face);
            return true;
        }
        if (!isDestroying || !pos.equals(destroyBlockPos)) return startDestroyBlock(pos, face);
        BlockState state = player.level().getBlockState(pos);
        if (state.isAir()) {
            isDestroying = false;
            return false;
        }
        destroyProgress += state.getDestroyProgress(player, player.level(), pos);
        if (destroyProgress >= 1.0F) {
            isDestroying = false;
            destroyBlock(pos);
            send(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos, face);
            destroyProgress = 0.0F;
            destroyDelay = 5;
        }
        return true;
    }

    /** The attack key let go, or off the block: digging is given up. */
    public void stopDestroyBlock() {
        if (!isDestroying) return;
        send(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, destroyBlockPos, Direction.DOWN);
        isDestroying = false;
        destroyProgress = 0.0F;
    }

    public boolean isDestroying() {
        return isDestroying;
    }

    private void send(ServerboundPlayerActionPacket.Action action, BlockPos pos, Direction face) {
        minecraft.getConnection().send(new ServerboundPlayerActionPacket(action, pos, face));
    }

    /**
     * Right-clicks the block with the hand: the client answers at once as the server's game mode will (the block
     * first, unless sneaking with an item in hand, then the item), and the server is sent the click with the hit.
     */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = performUseItemOn(player, hand, hit);
        minecraft.getConnection().send(new ServerboundUseItemOnPacket(hand, hit));
        return result;
    }

    private InteractionResult performUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        Level level = player.level();
        ItemStack stack = player.getItemInHand(hand);
        boolean skipBlock = player.isShiftKeyDown()
                && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!skipBlock) {
            BlockState state = level.getBlockState(hit.getBlockPos());
            InteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.consumesAction()) return result;
            if (result instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
                result = state.useWithoutItem(level, player, hit);
                if (result.consumesAction()) return result;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (!player.isCreative()) return stack.useOn(context);
        int count = stack.getCount();
        InteractionResult result = stack.useOn(context);
        stack.setCount(count);
        return result;
    }

    /**
     * Uses the hand's item at no block or entity: the client uses it at once (the hand then holds what the use turned
     * the item into), and the server is sent the use and where the player looks.
     */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        InteractionResult result = player.getItemInHand(hand).getItem().use(player.level(), player, hand);
        if (result instanceof InteractionResult.Success success && success.heldItemTransformedTo() != null) {
            player.setItemInHand(hand, success.heldItemTransformedTo());
        }
        minecraft.getConnection().send(new ServerboundUseItemPacket(hand, player.getYRot(), player.getXRot()));
        return result;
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
