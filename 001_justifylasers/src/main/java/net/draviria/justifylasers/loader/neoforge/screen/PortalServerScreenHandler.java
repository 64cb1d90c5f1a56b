/*
 * Shows and edits the server-wide portal options through a menu. Each 32-bit value is carried in
 * two 16-bit data slots, low half first. The slots hold every option, followed by whether the
 * viewer may edit and a save revision. open builds the menu on the server; setting takes all
 * options as one comma-separated list, applies them through PortalConfig, and bumps the revision
 * so clients see the save.
 */
package net.draviria.justifylasers.loader.neoforge.screen;

import java.io.IOException;

import net.draviria.justifylasers.loader.neoforge.chambers.ChamberRuntime;
import net.draviria.justifylasers.loader.neoforge.config.PortalConfig;
import net.draviria.justifylasers.loader.neoforge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** Server-wide portal options, editable by operators or the singleplayer owner. */
public final class PortalServerScreenHandler extends AbstractContainerMenu {
    public static final int OPEN = -780;
    public static final int COUNT = PortalConfig.Option.values().length;
    private final ContainerData values;
    /**
     * Save counter kept in the range 0 to 32767 and advanced by each successful setting.
     */
    private int revision;

    public PortalServerScreenHandler(int id, Inventory inv, BlockPos ignored) {
        super(ModPortals.SERVER_SCREEN, id);
        values = inv.player.level().isClientSide() ? new SimpleContainerData((COUNT + 2) * 2)
                : new ContainerData() {
            @Override public int getCount() { return (COUNT + 2) * 2; }
            @Override public void set(int k, int v) {}
            @Override public int get(int k) {
                // Slot k carries half of value k / 2: for 70000 (0x11170), the even slot gives
                // 0x1170 and the odd slot gives 1.
                int index = k / 2;
                int value = index == COUNT ? editable(inv.player) ? 1 : 0
                        : index == COUNT + 1 ? revision
                        : PortalConfig.Option.values()[index].value(PortalConfig.get(inv.player.level()));
                return value >>> (k & 1) * 16 & 0xffff;
            }
        };
        addDataSlots(values);
    }

    /**
     * Requires a running server that allows settings edits, plus either gamemaster command
     * permission or ownership of a singleplayer game.
     */
    public static boolean editable(Player p) {
        MinecraftServer server = p.level().getServer();
        return server != null && ChamberRuntime.settingsEditable(server)
                && (p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
                || server.isSingleplayer() && server.isSingleplayerOwner(new NameAndId(p.getGameProfile())));
    }

    /**
     * Rejoins the two halves: 0x1170 | 1 << 16 gives 70000, and a high half of 0xffff restores a
     * negative value.
     */
    public int value(int k) { return (values.get(k * 2) & 0xffff) | ((values.get(k * 2 + 1) & 0xffff) << 16); }
    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player p) { return p.isAlive(); }

    public static boolean open(Player p) {
        if (!(p instanceof ServerPlayer) || ModPortals.SERVER_SCREEN == null || !p.isAlive()) return false;
        Platform.openScreen(p, new LaserScreenFactory() {
            // The position carries no information; the constructor ignores it.
            @Override public BlockPos screenPosition() { return BlockPos.ZERO; }
            @Override public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf b) { b.writeBlockPos(BlockPos.ZERO); }
            @Override public Component getDisplayName() { return Component.translatable("gui.justify_portal_gun.server.title"); }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
                return new PortalServerScreenHandler(id, inv, BlockPos.ZERO);
            }
        });
        return true;
    }

    public boolean setting(Player p, int id, String argument) {
        // The length cap allows 12 characters per option, enough for "-2147483648" and its comma.
        if (id != 0 || !editable(p) || !stillValid(p) || argument.length() > COUNT * 12) {
            return false;
        }
        try {
            // The -1 limit keeps trailing empty fields, so a list ending in a comma has either too
            // many parts or an empty one and is rejected.
            String[] parts = argument.split(",", -1);
            if (parts.length != COUNT) {
                return false;
            }
            // All fields are parsed before apply, so one bad number leaves the configuration
            // untouched.
            int[] next = new int[COUNT];
            for (int i = 0; i < COUNT; i++) {
                next[i] = Integer.parseInt(parts[i]);
            }
            PortalConfig.apply(p.level().getServer(), next);
            // Masked to 15 bits so it fits the low half of its data slot, wrapping from 32767 to
            // 0.
            revision = revision + 1 & 0x7fff;
            broadcastChanges();
            p.sendOverlayMessage(Component.translatable("gui.justify_portal_gun.server.saved"));
            return true;
        } catch (IOException | IllegalArgumentException failed) {
            p.sendOverlayMessage(Component.translatable("gui.justify_portal_gun.server.failed"));
            return false;
        }
    }
}
