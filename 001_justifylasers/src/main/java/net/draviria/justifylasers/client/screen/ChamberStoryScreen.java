/*
 * Builds the solo menu on ChamberScreen's button and paint helpers, and fills the continue slot
 * from a library scan. build lays out three page buttons and a back button, then hands the scan to
 * ChamberClient.work. The scan keeps only one-player chambers and takes each one's resume save.
 * The most recently modified save becomes latest. paint reads latest every frame, so the continue
 * button and the title beside it come alive once the scan's callback has run.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Comparator;
import java.util.Objects;

import net.draviria.justifylasers.chambers.ChamberCollection;
import net.draviria.justifylasers.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * Solo play: continue the latest unfinished solo run, or pick a solo chamber from the library or
 * from the community catalog.
 */
public final class ChamberStoryScreen extends ChamberScreen {
    /**
     * Null until the scan's callback stores a save, and it stays null when no one-player chamber
     * has one; the continue button and the title label both depend on it.
     */
    private ChamberCollection.Save latest;
    /**
     * Set before the scan starts, so a later build of the same screen (as on a resize) does not
     * start a second scan.
     */
    private boolean requested;

    public ChamberStoryScreen(Screen parent) {
        super(parent, ChamberClient.text("main.solo"));
    }

    @Override
    protected void build() {
        // The continue button is active only while latest is non-null.
        button(104, 190, 390, 32, ChamberClient.text("library.continue"), 20, () -> false, () -> latest != null,
                () -> go(() -> ChamberClient.play(latest.entry(), this, false)));
        button(104, 230, 390, 32, ChamberClient.text("local.library"), 20, () -> false, () -> true,
                () -> page(new ChamberHubScreen(this, 1)));
        button(104, 270, 390, 32, ChamberClient.text("main.community"), 20, () -> false, () -> true,
                () -> page(new ChamberCatalogScreen(this, 1)));
        button(104, 428, 350, "back", this::onClose);
        // The library is scanned once, on the first build.
        if (!requested) {
            requested = true;
            ChamberClient.work("scanning", () -> ChamberCollection.group(ChamberClient.library().list()).stream()
                    .filter(chamber -> chamber.manifest().players() == 1)
                    .map(ChamberCollection.Chamber::resume)
                    .filter(Objects::nonNull)
                    .max(Comparator.comparingLong(ChamberCollection.Save::modified))
                    .orElse(null), save -> latest = save);
        }
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float delta) {
        header(c, "main.solo");
        if (latest != null) label(c, latest.entry().manifest().title(), 512, 198, 17, 0xFFC2C9D1, 340);
        back(c);
    }
}
