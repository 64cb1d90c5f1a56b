/*
 * Shows every PortalConfig option to a player and lets permitted players save a complete new set.
 * Each 32-bit value is split into two 16-bit halves across a pair of data slots. After the options
 * come two extra pairs: an editable flag at index COUNT and a save revision at COUNT + 1. value
 * reassembles the halves on the client. setting takes all the options as one comma-separated list,
 * applies it through PortalConfig.apply, and bumps the revision.
 */
package net.draviria.justifylasers.loader.forge.screen;

import java.io.IOException;

import net.draviria.justifylasers.loader.forge.chambers.ChamberRuntime;
import net.draviria.justifylasers.loader.forge.config.PortalConfig;
import net.draviria.justifylasers.loader.forge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class PortalServerScreenHandler extends AbstractContainerMenu {
    public static final int OPEN = -780;
    public static final int COUNT = PortalConfig.Option.values().length;
    private final ContainerData values;
    /**
     * Save counter masked to 15 bits, so after 32767 it wraps to 0.
     */
    private int revision;

    public PortalServerScreenHandler(int id, Inventory inv, BlockPos ignored) {
        super(ModPortals.SERVER_SCREEN, id);
        // Two slots per option plus two for the editable flag and the revision.
        values = inv.player.level().isClientSide ? new SimpleContainerData((COUNT + 2) * 2) : new ContainerData() {
            @Override public int getCount() { return (COUNT + 2) * 2; }
            @Override public void set(int i, int value) {}
            @Override public int get(int key) {
                // key / 2 picks the value and key & 1 picks the half. For a value of 0x12345, key
                // 4 (index 2, low half) gives 0x2345 and key 5 gives 0x0001.
                int index = key / 2;
                int value = index == COUNT ? (editable(inv.player) ? 1 : 0)
                    : index == COUNT + 1 ? revision
                    : PortalConfig.Option.values()[index].value(PortalConfig.get(inv.player.level()));
                // The unsigned shift keeps negative values intact: -1 sends 0xffff in both halves,
                // and value rebuilds it as -1.
                return (value >>> ((key & 1) * 16)) & 0xffff;
            }
        };
        addDataSlots(values);
    }

    /** Whether the player may change the server settings. */
    public static boolean editable(Player player) {
        // Needs a running server whose chamber runtime allows edits. The player must also have
        // permission level 2 or be the owner of a single-player world.
        MinecraftServer server = player.getServer();
        return server != null && ChamberRuntime.settingsEditable(server)
            && (player.hasPermissions(2) || server.isSingleplayer() && server.isSingleplayerOwner(player.getGameProfile()));
    }

    /**
     * Joins the low and high halves of one entry; value(COUNT) is the editable flag and
     * value(COUNT + 1) is the revision.
     */
    public int value(int option) { return (values.get(option * 2) & 0xffff) | ((values.get(option * 2 + 1) & 0xffff) << 16); }
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return player.isAlive(); }

    public static boolean open(Player player) {
        // A null SERVER_SCREEN means the menu type is not registered, so nothing opens.
        if (!(player instanceof ServerPlayer) || ModPortals.SERVER_SCREEN == null || !player.isAlive()) return false;
        Platform.openScreen(player, new LaserScreenFactory() {
            @Override public BlockPos screenPosition() { return BlockPos.ZERO; }
            @Override public void writeScreenOpeningData(ServerPlayer serverPlayer, FriendlyByteBuf buffer) { buffer.writeBlockPos(BlockPos.ZERO); }
            @Override public Component getDisplayName() { return Component.translatable("gui.justify_portal_gun.server.title"); }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player opener) {
                return new PortalServerScreenHandler(id, inv, BlockPos.ZERO);
            }
        });
        return true;
    }

    public boolean setting(Player player, int id, String argument) {
        // Only action 0 is accepted, and the length cap allows about 12 characters per option.
        if (id != 0 || !editable(player) || !stillValid(player) || argument.length() > COUNT * 12) return false;
        try {
            // The limit of -1 keeps trailing empty fields, so "1,2," yields three parts and the
            // empty one fails parseInt.
            String[] parts = argument.split(",", -1);
            if (parts.length != COUNT) return false;
            int[] next = new int[COUNT];
            for (int i = 0; i < COUNT; ++i) next[i] = Integer.parseInt(parts[i]);
            // Every option must parse before apply runs, so a single bad field leaves the config
            // unchanged.
            PortalConfig.apply(player.getServer(), next);
            // Bump the revision so clients see a save even when no value changed.
            revision = (revision + 1) & 0x7fff;
            broadcastChanges();
            player.displayClientMessage(Component.translatable("gui.justify_portal_gun.server.saved"), true);
            return true;
        } catch (IOException | IllegalArgumentException failed) {
            player.displayClientMessage(Component.translatable("gui.justify_portal_gun.server.failed"), true);
            return false;
        }
    }
}
