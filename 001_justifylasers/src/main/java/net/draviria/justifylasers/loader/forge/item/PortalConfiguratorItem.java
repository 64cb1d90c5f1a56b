/*
 * Drives a configuration tool through right-clicks. Using it in the air only shows a help message.
 * Using it on a block first offers the click to RailLinking and then to FaithTargeting. Only if
 * both return PASS does it edit an independent light bridge. The stack's mode from
 * LaserConfiguratorItem picks one edit: set facing, copy settings into the stack's data, paste
 * them, set mount, step rotation, or toggle enabled. Block-state edits build up in a local state
 * that is written once at the end.
 */
package net.draviria.justifylasers.loader.forge.item;

import net.draviria.justifylasers.loader.forge.block.LightBridgeBlock;
import net.draviria.justifylasers.loader.forge.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.loader.forge.bridge.PortalBridgeSettings;
import net.draviria.justifylasers.loader.forge.faith.FaithTargeting;
import net.draviria.justifylasers.loader.forge.mover.RailLinking;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class PortalConfiguratorItem extends Item {
    public PortalConfiguratorItem(Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand) {
        if (!world.isClientSide) {
            player.displayClientMessage(Component.translatable("message.justify_portal_gun.configurator_help"), true);
        }
        // The message is sent only on the server, while the hand's stack is returned as a sided
        // success on both sides.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), world.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Rail linking and faith targeting come first even on bridge blocks; any result other than
        // PASS from either one ends the click here.
        InteractionResult rail = RailLinking.use(context);
        if (rail != InteractionResult.PASS) {
            return rail;
        }
        InteractionResult faith = FaithTargeting.use(context);
        if (faith != InteractionResult.PASS) {
            return faith;
        }
        Player player = context.getPlayer();
        Level world = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Permission checks come before the bridge test, so a player who may not build gets FAIL
        // even on a block that is not a bridge.
        if (player == null || !player.isAlive() || player.isSpectator() || !player.mayBuild() || !world.mayInteract(player, pos)) {
            return InteractionResult.FAIL;
        }
        // PASS leaves blocks that are not bridges, and bridges that are not independent, to normal
        // handling.
        if (!(world.getBlockEntity(pos) instanceof LightBridgeBlockEntity bridge) || !bridge.independent()) {
            return InteractionResult.PASS;
        }
        // The client only reports success; every edit below happens on the server.
        if (world.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = context.getItemInHand();
        CompoundTag data = GameVersion.itemData(stack);
        BlockState state = bridge.getBlockState();
        // Sneaking reverses the face, so sneaking on a north face gives south.
        Direction direction = player.isShiftKeyDown() ? context.getClickedFace().getOpposite() : context.getClickedFace();
        switch (LaserConfiguratorItem.mode(stack)) {
            case 0 -> state = state.setValue(LightBridgeBlock.FACING, direction);
            case 1 -> {
                // The copy holds the bridge settings plus facing, mount, rotation and rolled under
                // "PortalBridge", replacing any earlier copy on the stack.
                CompoundTag copied = bridge.settings().write();
                copied.putInt("Facing", bridge.facing().get3DDataValue());
                copied.putInt("Mount", bridge.mount().get3DDataValue());
                copied.putInt("Rotation", bridge.rotation());
                copied.putBoolean("Rolled", bridge.rolled());
                data.put("PortalBridge", copied);
                GameVersion.setItemData(stack, data);
                player.getInventory().setChanged();
                player.displayClientMessage(Component.translatable("message.justifylasers.settings_copied"), true);
            }
            case 2 -> {
                // Pasting before anything was copied fails with a message and changes nothing.
                if (!data.contains("PortalBridge")) {
                    player.displayClientMessage(Component.translatable("message.justifylasers.no_copied_settings"), true);
                    return InteractionResult.FAIL;
                }
                CompoundTag copied = data.getCompound("PortalBridge");
                bridge.configure(PortalBridgeSettings.read(copied));
                // floorMod keeps rotation in 0..7, so a stored -1 becomes 7. Settings are applied
                // to the block entity before the state is updated.
                state = state.setValue(LightBridgeBlock.FACING, Direction.from3DDataValue(copied.getInt("Facing")))
                        .setValue(LightBridgeBlock.MOUNT, Direction.from3DDataValue(copied.getInt("Mount")))
                        .setValue(LightBridgeBlock.ROTATION, Math.floorMod(copied.getInt("Rotation"), 8))
                        .setValue(LightBridgeBlock.ROLLED, copied.getBoolean("Rolled"));
                player.displayClientMessage(Component.translatable("message.justifylasers.settings_pasted"), true);
            }
            case 3 -> state = state.setValue(LightBridgeBlock.MOUNT, direction);
            // Rotation wraps in both directions: 7 + 1 gives 0, and sneaking at 0 gives 0 - 1,
            // which is 7.
            case 4 -> state = state.setValue(LightBridgeBlock.ROTATION, Math.floorMod(bridge.rotation()
                    + (player.isShiftKeyDown() ? -1 : 1), 8));
            case 5 -> {
                PortalBridgeSettings old = bridge.settings();
                // Only the enabled flag flips; length, colour and redstone are carried over.
                bridge.configure(new PortalBridgeSettings(old.length(), old.rgb(), !old.enabled(), old.redstone()));
            }
            default -> {
            }
        }
        // The block is written only when some property changed, with flag 3 (update neighbours and
        // send to clients).
        if (!state.equals(bridge.getBlockState())) {
            world.setBlock(pos, state, 3);
        }
        return InteractionResult.SUCCESS;
    }
}
