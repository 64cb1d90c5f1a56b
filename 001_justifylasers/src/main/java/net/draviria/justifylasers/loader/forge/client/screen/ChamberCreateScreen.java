/*
 * Builds a world-creation screen on top of the vanilla `CreateWorldScreen` held in `delegate`. The
 * player types a world name, picks solo or co-op, and sets chamber sizes either from three presets
 * or from per-axis controls. Every control writes into the `sizes` array through `set` or a field
 * responder, and `build` reads it back whenever the widgets are recreated after a mode toggle. The
 * create button passes `create` to `go`. `create` validates the input, writes the name into the
 * delegate's UI state, swaps the overworld generator for a `TestChamberGenerator` of the chosen
 * sizes, and then asks the delegate to create the level.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.Arrays;

import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.draviria.justifylasers.loader.forge.mixin.client.ChamberCreateAccess;
import net.draviria.justifylasers.loader.forge.world.ChamberGenerator;
import net.draviria.justifylasers.loader.forge.world.TestChamberGenerator;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class ChamberCreateScreen extends ChamberScreen {

    public final CreateWorldScreen delegate;

    /**
     * Each row holds one value per axis, in the same order as `sizes`. A preset button shows as
     * selected when `Arrays.equals` finds `sizes` identical to its row.
     */
    private static final int[][] PRESETS = new int[][]{{16, 16, 8}, {32, 32, 12}, {64, 64, 20}};

    private ChamberField name;

    /**
     * Stays null until advanced mode builds its fields, so `set` checks for null before mirroring
     * a value into it.
     */
    private final ChamberField[] dimensions = new ChamberField[3];

    /**
     * Starts equal to the middle preset, so that preset shows as selected when the screen first
     * opens.
     */
    private final int[] sizes = {32, 32, 12};

    private boolean advanced;

    /**
     * Holds 1 for solo and 2 for co-op, matching the loop index of the two mode buttons.
     */
    private int players = 1;

    public ChamberCreateScreen(final Screen parent, final CreateWorldScreen delegate) {
        super(parent, ChamberClient.text("create"));

        this.delegate = delegate;
    }

    private void set(final int axis, final int value) {
        // Clamps axis 2 to 4..192 and the other axes to 8..512; for example `set(2, 3)` stores 4
        // and `set(0, 600)` stores 512. The stored value is then copied into the text field when
        // one exists, so arrow and slider changes show there too.
        this.sizes[axis] = Math.max(axis == 2 ? 4 : 8, Math.min(axis == 2 ? 192 : 512, value));

        if (this.dimensions[axis] != null) {
            this.dimensions[axis].setValue(Integer.toString(this.sizes[axis]));
        }
    }

    /**
     * Used when the advanced toggle flips, because the two modes lay out different widgets.
     */
    private void rebuild() {
        this.clearWidgets();
        this.build();
    }

    /**
     * Requires a non-blank name. In preset mode the sizes only ever arrive through `set`, so they
     * are already in range.
     */
    private boolean valid() {
        if (this.name.getValue().isBlank()) {
            return false;
        }

        if (this.advanced) {
            for (int i = 0; i < 3; i++) {
                try {
                    final int value = Integer.parseInt(this.dimensions[i].getValue());

                    // Re-checks the text itself, because the responder leaves `sizes` unchanged
                    // for out-of-range input, so the field can differ from the stored size.
                    if (value < (i == 2 ? 4 : 8) || value > (i == 2 ? 192 : 512)) {
                        return false;
                    }
                } catch (final NumberFormatException e) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected void build() {
        // Keeps the typed name across rebuilds; only the first build takes the name from the
        // delegate's UI state.
        this.name = this.field(300, 166, 532, this.name == null ? this.delegate.getUiState().getName() : this.name.getValue(), 80, true);

        for (int i = 1; i <= 2; i++) {
            final int option = i;
            this.button(300 + (i - 1) * 265, 209, 260, 30, ChamberClient.text(i == 1 ? "community.solo" : "community.coop"), 18, () -> this.players == option, () -> true, () -> this.players = option);
        }

        if (this.advanced) {
            for (int i = 0; i < 3; i++) {
                final int axis = i;
                final int y = 261 + i * 42;
                this.dimensions[i] = this.field(758, y, 74, Integer.toString(this.sizes[i]), 3, true);
                // Accepts zero to three digits, so an empty field and values such as 2 or 900 can
                // be typed; `valid` rejects those.
                this.dimensions[i].setFilter(value -> value.matches("[0-9]{0,3}"));
                // Copies only in-range numbers into `sizes`. Empty or out-of-range text keeps the
                // previous size, so `sizes` itself stays within bounds.
                this.dimensions[i].setResponder(value -> {
                    try {
                        final int number = Integer.parseInt(value);

                        if (number >= (axis == 2 ? 4 : 8) && number <= (axis == 2 ? 192 : 512)) {
                            this.sizes[axis] = number;
                        }
                    } catch (final NumberFormatException ignored) {
                    }
                });

                this.button(290, y, 28, "previous", () -> this.set(axis, this.sizes[axis] - 1));
                // The slider spans the same bounds as `set`, and its double value is rounded
                // before clamping.
                this.slider(326, y + 3, 380, i == 2 ? 4.0D : 8.0D, i == 2 ? 192.0D : 512.0D, () -> this.sizes[axis], value -> this.set(axis, (int) Math.round(value)));
                this.button(718, y, 28, "next", () -> this.set(axis, this.sizes[axis] + 1));
            }
        } else {
            for (int i = 0; i < PRESETS.length; i++) {
                final int level = i;
                // After a manual edit to, say, 33, no row matches and no preset lights up.
                this.button(104 + i * 250, 274, 242, 38, ChamberClient.text("preset." + i), 22, () -> Arrays.equals(this.sizes, PRESETS[level]), () -> true, () -> {
                    for (int axis = 0; axis < 3; axis++) {
                        this.set(axis, PRESETS[level][axis]);
                    }
                });
            }
        }

        this.button(104, 390, 430, 29, ChamberClient.text(this.advanced ? "create.presets" : "create.dimensions"), 17, () -> false, () -> true, () -> {
            this.advanced = !this.advanced;
            this.rebuild();
        });
        // Enabled only while `valid` holds, and `create` checks `valid` again before acting.
        this.button(105, 440, 358, 29, ChamberClient.text("create"), 20, () -> false, this::valid, () -> this.go(this::create));
        this.button(490, 440, 350, "back", this::onClose);
    }

    public void create() {
        if (!this.valid()) {
            return;
        }

        final WorldCreationUiState creator = this.delegate.getUiState();
        // The cast throws `ClassCastException` if the selected overworld generator is not a
        // `ChamberGenerator`. Only its biome is carried into the new generator.
        final ChamberGenerator generator = (ChamberGenerator) creator.getSettings().selectedDimensions().overworld();

        // Surrounding spaces are trimmed, so "  Lab " becomes "Lab".
        creator.setName(this.name.getValue().trim());
        ChamberClient.createPlayers(this.players);
        // Replaces only the overworld generator, passing the biome and the three sizes in axis
        // order.
        creator.updateDimensions((RegistryAccess.Frozen registry, WorldDimensions dimensions) -> dimensions.replaceOverworldGenerator(registry, new TestChamberGenerator(generator.biome(), this.sizes[0], this.sizes[1], this.sizes[2])));
        ((ChamberCreateAccess) this.delegate).chamberCreateLevel();
    }

    @Override
    public void onClose() {
        // `cancelCreate` runs before the parent close logic.
        ChamberClient.cancelCreate();
        super.onClose();
    }

    @Override
    protected void paint(final GuiGraphics graphics, final int mouseX, final int mouseY, final float delta) {
        this.header(graphics, "main.create");
        label(graphics, ChamberClient.text("name"), 116, 173, 19, -4012082, 170);
        label(graphics, ChamberClient.text("create.mode"), 116, 216, 19, -4012082, 170);

        if (this.advanced) {
            for (int i = 0; i < 3; i++) {
                label(graphics, ChamberClient.text("size." + i), 116, 268 + i * 42, 18, -4012082, 170);
            }
        } else {
            for (int i = 0; i < 3; i++) {
                final int[] preset = PRESETS[i];
                // Writes each preset's three numbers under its button, at the same 250-pixel
                // spacing as the buttons.
                label(graphics, preset[0] + " × " + preset[1] + " × " + preset[2], 116 + i * 250, 327, 18, -4012082, 220);
            }
        }

        this.back(graphics);
    }
}
