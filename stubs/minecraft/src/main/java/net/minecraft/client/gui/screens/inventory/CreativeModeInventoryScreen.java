// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen: only the members the stand-in path calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/**
 * The inventory as the inventory key opens it in creative, over the player's inventory menu: a panel of 195 by 136
 * with a tab for each entry of the creative mode tab registry, in its order, along its top edge (tab i at x
 * 27 * i to 27 * i + 26 and y -28 to 0 from the panel's corner), the first one selected. The tabs' items are built
 * through their displayItems when the screen opens; the selected tab's fill a grid of nine columns and five rows of
 * 18-pixel cells from (8, 17), scrolled by a row per step of the wheel. Clicking an item puts a stack of it in the
 * selected hotbar slot, on the client and, through the creative set-slot packet, on the server. The screen is titled
 * by its selected tab.
 */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private static final int COLUMNS = 9;
    private static final int ROWS = 5;
    private final List<CreativeModeTab> tabs = BuiltInRegistries.CREATIVE_MODE_TAB.stream().toList();
    private CreativeModeTab selectedTab;
    private int scrollRow;

    public CreativeModeInventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.empty(), 195, 136);
    }

    /** Builds every tab's items (the options' operator items tab is off, so without the operator entries). */
    @Override
    protected void init() {
        super.init();
        for (CreativeModeTab tab : tabs) tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        if (selectedTab == null && !tabs.isEmpty()) selectTab(tabs.getFirst());
    }

    @Override
    public Component getTitle() {
        return selectedTab == null ? title : selectedTab.getDisplayName();
    }

    public CreativeModeTab getSelectedTab() {
        return selectedTab;
    }

    private void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
        scrollRow = 0;
    }

    /** A click on a tab selects it; a click on an item of the grid gives a stack of it. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double x = event.x() - leftPos;
        double y = event.y() - topPos;
        for (int i = 0; i < tabs.size(); i++) {
            if (x >= 27 * i && x < 27 * i + 26 && y >= -28 && y < 0) {
                selectTab(tabs.get(i));
                return true;
            }
        }
        int column = Mth.floor((x - 8) / 18);
        int row = Mth.floor((y - 17) / 18);
        if (selectedTab == null || column < 0 || column >= COLUMNS || row < 0 || row >= ROWS) return super.mouseClicked(event, doubleClick);
        int index = (scrollRow + row) * COLUMNS + column;
        if (index < selectedTab.getDisplayItems().size()) give(selectedTab.getDisplayItems().get(index));
        return true;
    }

    /** A full stack of the item into the selected hotbar slot: the client's copy at once, the server's by packet. */
    private void give(ItemStack item) {
        ItemStack stack = item.copyWithCount(item.getMaxStackSize());
        int slot = InventoryMenu.USE_ROW_SLOT_START + minecraft.player.getInventory().getSelectedSlot();
        menu.getSlot(slot).set(stack);
        minecraft.gameMode.handleCreativeModeItemAdd(stack.copy(), slot);
    }

    /** The wheel scrolls the grid a row per step, within the selected tab's rows. */
    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (selectedTab == null) return false;
        int rows = (selectedTab.getDisplayItems().size() + COLUMNS - 1) / COLUMNS;
        scrollRow = Mth.clamp(scrollRow - (int) vertical, 0, Math.max(0, rows - ROWS));
        return true;
    }
}
