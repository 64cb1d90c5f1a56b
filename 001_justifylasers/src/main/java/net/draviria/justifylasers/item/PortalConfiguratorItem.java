/*
 * Handles the configurator's clicks on blocks. Rail linking and faith targeting get each click
 * first, and only a click both pass on reaches the bridge logic. For an independent light bridge,
 * the stack's mode number picks one action: set facing, copy settings and orientation into the
 * item data, paste them back, set mount, step rotation, or toggle enabled. Copy and paste share
 * the "PortalBridge" tag, so a paste needs an earlier copy. Block-state edits are built up in a
 * local variable and written once at the end.
 */
package net.draviria.justifylasers.item;

import net.draviria.justifylasers.block.LightBridgeBlock;
import net.draviria.justifylasers.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.bridge.PortalBridgeSettings;
import net.draviria.justifylasers.faith.FaithTargeting;
import net.draviria.justifylasers.mover.RailLinking;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.ItemInteraction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Shared rail endpoint tool and copy/paste/configuration tool for portal bridges. */
public final class PortalConfiguratorItem extends Item {
    public PortalConfiguratorItem(Properties settings) { super(settings); }
    /**
     * Using the item in the air only shows the help overlay, and the message is sent from the
     * server side alone.
     */
    public InteractionResult use(Level world, Player player, InteractionHand hand) {
        if (!world.isClientSide()) player.sendOverlayMessage(Component.translatable("message.justify_portal_gun.configurator_help"));
        return ItemInteraction.sidedSuccess(player.getItemInHand(hand), world.isClientSide());
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        InteractionResult rail = RailLinking.use(context);
        if (rail != InteractionResult.PASS) return rail;
        InteractionResult faith = FaithTargeting.use(context);
        if (faith != InteractionResult.PASS) return faith;
        Player player = context.getPlayer();
        Level world = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // These checks come after the rail and faith handlers, so those handlers run even for a
        // player who may not build here. A null, dead or spectating player, or a position the
        // player may not touch, fails the click.
        if (player == null || !player.isAlive() || player.isSpectator() || !player.mayBuild() || !world.mayInteract(player, pos)) return InteractionResult.FAIL;
        // Any other block, or a bridge that is not independent, passes so other handlers can act.
        if (!(world.getBlockEntity(pos) instanceof LightBridgeBlockEntity bridge) || !bridge.independent()) return InteractionResult.PASS;
        // The client reports success without changing anything, and the server performs the edit.
        if (world.isClientSide()) return InteractionResult.SUCCESS;
        ItemStack stack = context.getItemInHand();
        CompoundTag data = GameVersion.itemData(stack);
        BlockState state = bridge.getBlockState();
        // Sneaking flips the clicked face, so facing and mount (modes 0 and 3) can point into the
        // block instead of out of it.
        Direction direction = player.isShiftKeyDown() ? context.getClickedFace().getOpposite() : context.getClickedFace();
        switch (LaserConfiguratorItem.mode(stack)) {
            case 0 -> state = state.setValue(LightBridgeBlock.FACING, direction);
            case 1 -> {
                // Copy stores the bridge settings plus facing, mount, rotation and rolled state,
                // with directions as their 3D index, replacing any earlier copy.
                CompoundTag copied = bridge.settings().write();
                copied.putInt("Facing", bridge.facing().get3DDataValue());
                copied.putInt("Mount", bridge.mount().get3DDataValue());
                copied.putInt("Rotation", bridge.rotation());
                copied.putBoolean("Rolled", bridge.rolled());
                data.put("PortalBridge", copied);
                GameVersion.setItemData(stack, data);
                player.getInventory().setChanged();
                player.sendOverlayMessage(Component.translatable("message.justifylasers.settings_copied"));
            }
            case 2 -> {
                // A paste with no earlier copy fails and leaves the bridge unchanged.
                if (!data.contains("PortalBridge")) { player.sendOverlayMessage(Component.translatable("message.justifylasers.no_copied_settings")); return InteractionResult.FAIL; }
                CompoundTag copied = data.getCompoundOrEmpty("PortalBridge");
                bridge.configure(PortalBridgeSettings.read(copied));
                // Missing keys fall back to index 0, and rotation is wrapped into 0..7, so a
                // stored 9 becomes 1 and the values stay valid for the state.
                state = state.setValue(LightBridgeBlock.FACING, Direction.from3DDataValue(copied.getIntOr("Facing", 0)))
                        .setValue(LightBridgeBlock.MOUNT, Direction.from3DDataValue(copied.getIntOr("Mount", 0)))
                        .setValue(LightBridgeBlock.ROTATION, Math.floorMod(copied.getIntOr("Rotation", 0), 8))
                        .setValue(LightBridgeBlock.ROLLED, copied.getBooleanOr("Rolled", false));
                player.sendOverlayMessage(Component.translatable("message.justifylasers.settings_pasted"));
            }
            case 3 -> state = state.setValue(LightBridgeBlock.MOUNT, direction);
            // Rotation steps forward, or back when sneaking, and wraps within 0..7: from 0 a
            // sneak-click gives floorMod(-1, 8) = 7.
            case 4 -> state = state.setValue(LightBridgeBlock.ROTATION, Math.floorMod(bridge.rotation() + (player.isShiftKeyDown() ? -1 : 1), 8));
            case 5 -> {
                PortalBridgeSettings old = bridge.settings();
                // The toggle rebuilds the settings with only enabled flipped, keeping length,
                // colour and redstone.
                bridge.configure(new PortalBridgeSettings(old.length(), old.rgb(), !old.enabled(), old.redstone()));
            }
            default -> {
            }
        }
        // The block is written only when the state changed, which modes 1 and 5 never do. Flag 3
        // updates neighbours and sends the change to clients.
        if (!state.equals(bridge.getBlockState())) world.setBlock(pos, state, 3);
        return InteractionResult.SUCCESS;
    }
}
