/*
 * A tool item that edits independent light bridge blocks according to a mode index read from the
 * stack. A click on a block goes first to rail linking and then to faith targeting, and bridge
 * editing only runs when both return PASS. On the server it then sets facing or mount, steps
 * rotation, toggles enabled, or copies and pastes settings and orientation through the stack's
 * "PortalBridge" tag. It writes a new block state only when the state has changed.
 */
package net.draviria.justifylasers.loader.neoforge.item;

import net.draviria.justifylasers.loader.neoforge.block.LightBridgeBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.loader.neoforge.bridge.PortalBridgeSettings;
import net.draviria.justifylasers.loader.neoforge.faith.FaithTargeting;
import net.draviria.justifylasers.loader.neoforge.mover.RailLinking;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.ItemInteraction;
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

public final class PortalConfiguratorItem extends Item {
    public PortalConfiguratorItem(Properties settings) { super(settings); }
    /**
     * Using it in the air only shows a help message, which is sent on the server side only.
     */
    @Override public InteractionResult use(Level world, Player player, InteractionHand hand) { if (!world.isClientSide()) player.sendOverlayMessage(Component.translatable("message.justify_portal_gun.configurator_help")); return ItemInteraction.sidedSuccess(player.getItemInHand(hand), world.isClientSide()); }
    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Any result other than PASS from rail linking, and then from faith targeting, ends the
        // click there, so those handlers take priority over bridge editing.
        var rail = RailLinking.use(context); if (rail != InteractionResult.PASS) return rail;
        var faith = FaithTargeting.use(context); if (faith != InteractionResult.PASS) return faith;
        var player = context.getPlayer();
        var world = context.getLevel();
        var pos = context.getClickedPos();
        if (player == null || !player.isAlive() || player.isSpectator() || !player.mayBuild() || !world.mayInteract(player, pos)) return InteractionResult.FAIL;
        // Returning PASS rather than FAIL leaves other blocks and non-independent bridges to other
        // handling.
        if (!(world.getBlockEntity(pos) instanceof LightBridgeBlockEntity bridge) || !bridge.independent()) return InteractionResult.PASS;
        // The client reports success at once, so every edit below runs only on the server.
        if (world.isClientSide()) return InteractionResult.SUCCESS;
        ItemStack stack = context.getItemInHand();
        var data = GameVersion.itemData(stack);
        BlockState state = bridge.getBlockState();
        // Sneaking uses the opposite face: clicking a block's top face normally gives UP, and
        // sneaking gives DOWN.
        Direction direction = player.isShiftKeyDown() ? context.getClickedFace().getOpposite() : context.getClickedFace();
        // Mode values outside 0 to 5 change nothing but still return SUCCESS.
        switch (LaserConfiguratorItem.mode(stack)) {
            case 0 -> state = state.setValue(LightBridgeBlock.FACING, direction);
            case 1 -> {
                // Copies the bridge settings together with its facing, mount, rotation and rolled
                // flag into one tag, stored on the stack for a later paste.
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
                if (!data.contains("PortalBridge")) {
                    player.sendOverlayMessage(Component.translatable("message.justifylasers.no_copied_settings"));
                    return InteractionResult.FAIL;
                }
                CompoundTag copied = data.getCompoundOrEmpty("PortalBridge");
                bridge.configure(PortalBridgeSettings.read(copied));
                // Keys missing from the copied tag default to index 0 and false. Rotation is
                // wrapped into 0 to 7 with floorMod, so a stored 9 becomes 1 and -1 becomes 7.
                state = state.setValue(LightBridgeBlock.FACING, Direction.from3DDataValue(copied.getIntOr("Facing", 0)))
                    .setValue(LightBridgeBlock.MOUNT, Direction.from3DDataValue(copied.getIntOr("Mount", 0)))
                    .setValue(LightBridgeBlock.ROTATION, Math.floorMod(copied.getIntOr("Rotation", 0), 8))
                    .setValue(LightBridgeBlock.ROLLED, copied.getBooleanOr("Rolled", false));
                player.sendOverlayMessage(Component.translatable("message.justifylasers.settings_pasted"));
            }
            case 3 -> state = state.setValue(LightBridgeBlock.MOUNT, direction);
            // Steps rotation through eight positions: stepping forward from 7 wraps to 0, and
            // sneaking from 0 gives floorMod(-1, 8) = 7.
            case 4 -> state = state.setValue(LightBridgeBlock.ROTATION, Math.floorMod(bridge.rotation() + (player.isShiftKeyDown() ? -1 : 1), 8));
            case 5 -> {
                // Toggles only the enabled flag and keeps length, colour and redstone. The block
                // state is left untouched.
                PortalBridgeSettings current = bridge.settings();
                bridge.configure(new PortalBridgeSettings(current.length(), current.rgb(), !current.enabled(), current.redstone()));
            }
        }
        // The comparison skips the block update when the mode left the state unchanged, as copying
        // and toggling do.
        if (!state.equals(bridge.getBlockState())) world.setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_CLIENTS | net.minecraft.world.level.block.Block.UPDATE_NEIGHBORS);
        return InteractionResult.SUCCESS;
    }
}
