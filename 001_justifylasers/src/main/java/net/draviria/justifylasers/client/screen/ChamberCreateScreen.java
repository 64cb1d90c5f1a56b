/*
 * Replaces the vanilla world-creation form with a chamber form: a name, a solo or coop player
 * count, and three chamber sizes. The sizes come from three presets or, in advanced mode, from a
 * text field, step buttons and a slider per axis. Every size input writes into sizes, clamped to
 * 8..512 for the first two axes and 4..192 for the third. create checks the form, then writes the
 * name and a TestChamberGenerator built from sizes into the delegate's UI state. The generator
 * keeps the current overworld generator's biome, and create then starts level creation through the
 * mixin accessor.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Arrays;

import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.mixin.client.ChamberCreateAccess;
import net.draviria.justifylasers.world.ChamberGenerator;
import net.draviria.justifylasers.world.TestChamberGenerator;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class ChamberCreateScreen extends ChamberScreen {
    public final CreateWorldScreen delegate;
    /**
     * Each preset lists the three sizes in the same order as sizes; the middle preset equals the
     * starting values, so it shows as selected on first open.
     */
    private static final int[][] PRESETS = {{16, 16, 8}, {32, 32, 12}, {64, 64, 20}};
    private ChamberField name;
    private final ChamberField[] dimensions = new ChamberField[3];
    private final int[] sizes = {32, 32, 12};
    private boolean advanced;
    private int players = 1;

    public ChamberCreateScreen(Screen parent, CreateWorldScreen delegate) {
        super(parent, ChamberClient.text("create"));
        this.delegate = delegate;
    }

    /**
     * Clamps n and mirrors it into the axis field when one has been built; for example, set(2,
     * 200) stores 192 and set(0, 3) stores 8.
     */
    private void set(int i, int n) {
        sizes[i] = Math.max(i == 2 ? 4 : 8, Math.min(i == 2 ? 192 : 512, n));
        if (dimensions[i] != null) dimensions[i].setValue(Integer.toString(sizes[i]));
    }

    /**
     * Every widget is dropped before building again, otherwise the preset buttons and size rows of
     * the previous mode would both stay on screen.
     */
    private void rebuild() {
        clearWidgets();
        build();
    }

    private boolean valid() {
        if (name.getValue().isBlank()) return false;
        // Size fields are only read in advanced mode; in preset mode sizes is filled through set
        // and is already in range.
        if (advanced) for (int i = 0; i < 3; i++) try {
            int n = Integer.parseInt(dimensions[i].getValue());
            if (n < (i == 2 ? 4 : 8) || n > (i == 2 ? 192 : 512)) return false;
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    @Override protected void build() {
        // Keeps the typed name across rebuilds; only the first build takes the delegate's default
        // name.
        name = field(300, 166, 532, name == null ? delegate.getUiState().getName() : name.getValue(), 80, true);
        for (int i = 1; i <= 2; i++) {
            // The per-iteration copy gives each lambda its own count: 1 for the solo button, 2 for
            // coop.
            int count = i;
            button(300 + (i - 1) * 265, 209, 260, 30, ChamberClient.text(i == 1 ? "community.solo" : "community.coop"), 18,
                    () -> players == count, () -> true, () -> players = count);
        }
        if (advanced) for (int i = 0; i < 3; i++) {
            int dimension = i, y = 261 + i * 42;
            dimensions[i] = field(758, y, 74, Integer.toString(sizes[i]), 3, true);
            dimensions[i].setFilter(s -> s.matches("[0-9]{0,3}"));
            // Only in-range numbers reach sizes, so a partial entry such as "5" on the first axis
            // leaves the stored size unchanged while valid rejects the form.
            dimensions[i].setResponder(s -> {
                try {
                    int n = Integer.parseInt(s);
                    if (n >= (dimension == 2 ? 4 : 8) && n <= (dimension == 2 ? 192 : 512)) sizes[dimension] = n;
                } catch (NumberFormatException ignored) {}
            });
            button(290, y, 28, "previous", () -> set(dimension, sizes[dimension] - 1));
            // Slider values are rounded and then sent through set, which clamps them and rewrites
            // the field text.
            slider(326, y + 3, 380, i == 2 ? 4.0 : 8.0, i == 2 ? 192.0 : 512.0, () -> sizes[dimension], v -> set(dimension, (int) Math.round(v)));
            button(718, y, 28, "next", () -> set(dimension, sizes[dimension] + 1));
        }
        else for (int i = 0; i < PRESETS.length; i++) {
            int preset = i;
            // A preset lights up only while all three sizes match it exactly, so changing one axis
            // in advanced mode clears the highlight.
            button(104 + i * 250, 274, 242, 38, ChamberClient.text("preset." + i), 22, () -> Arrays.equals(sizes, PRESETS[preset]),
                    () -> true, () -> { for (int axis = 0; axis < 3; axis++) set(axis, PRESETS[preset][axis]); });
        }
        button(104, 390, 430, 29, ChamberClient.text(advanced ? "create.presets" : "create.dimensions"), 17, () -> false, () -> true, () -> {
            advanced = !advanced;
            rebuild();
        });
        // The button is enabled only while valid passes, and create repeats the check itself.
        button(105, 440, 358, 29, ChamberClient.text("create"), 20, () -> false, this::valid, () -> go(this::create));
        button(490, 440, 350, "back", this::onClose);
    }

    public void create() {
        if (!valid()) return;
        WorldCreationUiState creator = delegate.getUiState();
        // The cast expects the selected overworld generator to be a ChamberGenerator; its biome
        // carries into the new generator.
        ChamberGenerator generator = (ChamberGenerator) creator.getSettings().selectedDimensions().overworld();
        creator.setName(name.getValue().trim());
        ChamberClient.createPlayers(players);
        creator.updateDimensions((RegistryAccess.Frozen registry, WorldDimensions worldDimensions) -> worldDimensions.replaceOverworldGenerator(registry,
                new TestChamberGenerator(generator.biome(), sizes[0], sizes[1], sizes[2])));
        ((ChamberCreateAccess) delegate).chamberCreateLevel();
    }

    @Override public void onClose() {
        ChamberClient.cancelCreate();
        super.onClose();
    }

    @Override protected void paint(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        header(graphics, "main.create");
        label(graphics, ChamberClient.text("name"), 116, 173, 19, 0xFFC2C7CE, 170);
        label(graphics, ChamberClient.text("create.mode"), 116, 216, 19, 0xFFC2C7CE, 170);
        if (advanced) for (int i = 0; i < 3; i++) label(graphics, ChamberClient.text("size." + i), 116, 268 + i * 42, 18, 0xFFC2C7CE, 170);
        else for (int i = 0; i < 3; i++) {
            int[] s = PRESETS[i];
            label(graphics, s[0] + " × " + s[1] + " × " + s[2], 116 + i * 250, 327, 18, 0xFFC2C7CE, 220);
        }
        back(graphics);
    }
}
