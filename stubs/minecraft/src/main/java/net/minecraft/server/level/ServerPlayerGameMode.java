// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: only the members the program calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A player's game mode and its block actions: digging at and breaking blocks, and using items on them. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private BlockPos destroyPos;
    private long destroyProgressStart;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean isCreative() {
        return gameModeForPlayer == GameType.CREATIVE;
    }

    /** Sets the mode and the abilities that come with it; false when it is already the mode. */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        Abilities abilities = player.getAbilities();
        abilities.instabuild = type == GameType.CREATIVE;
        abilities.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        abilities.flying = type == GameType.SPECTATOR || type == GameType.CREATIVE && abilities.flying;
        abilities.mayBuild = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
        return true;
    }

    /**
     * The client's digging at a block within the player's reach (with a buffer of 1 block). A start breaks it at once
     * in creative, or when one tick's destroy progress reaches 1; otherwise digging there begins. A stop there breaks
     * it when the progress of the ticks since the start, and the one the client counted on starting, reaches 0.7. An
     * abort leaves nothing to undo (the stand-in shows no cracks).
     */
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action) {
        ServerLevel level = player.level();
        if (!player.isWithinBlockInteractionRange(pos, 1.0)) return;
        BlockState state = level.getBlockState(pos);
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            if (!level.mayInteract(player, pos)) return;
            if (isCreative()) {
                destroyBlock(pos);
                return;
            }
            destroyProgressStart = level.getGameTime();
            if (!state.isAir() && state.getDestroyProgress(player, level, pos) >= 1.0F) destroyBlock(pos);
            else destroyPos = pos.immutable();
        } else if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK && pos.equals(destroyPos)
                && !state.isAir()) {
            long ticks = level.getGameTime() - destroyProgressStart;
            if (state.getDestroyProgress(player, level, pos) * (ticks + 1) >= 0.7F) destroyBlock(pos);
        }
    }

    /**
     * Breaks the block at pos as this player: the block is told, then replaced by its fluid (or air); outside creative,
     * once it is removed, it drops what its loot table yields for the state the block answered.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        ItemStack tool = player.getMainHandItem();
        if (!tool.getItem().canDestroyBlock(tool, state, level, pos, player)
                || gameModeForPlayer == GameType.ADVENTURE || gameModeForPlayer == GameType.SPECTATOR) {
            return false;
        }
        BlockState broken = state.getBlock().playerWillDestroy(level, pos, state, player);
        boolean removed = level.setBlock(pos, level.getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
        if (removed && !isCreative()) Block.dropResources(broken, level, pos);
        return true;
    }

    /** A right click on a block: the block acts first, then the item in hand. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        boolean skipBlock = player.isShiftKeyDown()
                && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!skipBlock) {
            InteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.consumesAction()) return result;
            if (result instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
                result = state.useWithoutItem(level, player, hit);
                if (result.consumesAction()) return result;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (!isCreative()) return stack.useOn(context);
        int count = stack.getCount();
        InteractionResult result = stack.useOn(context);
        stack.setCount(count);
        return result;
    }

    /** A right click in the air with the item in hand; the hand then holds what the use turned the item into. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        InteractionResult result = stack.getItem().use(level, player, hand);
        if (result instanceof InteractionResult.Success success && success.heldItemTransformedTo() != null) {
            player.setItemInHand(hand, success.heldItemTransformedTo());
        }
        return result;
    }
}
