/*
 * A page with one path field and an import button; pressing the button first returns to the hub,
 * then asks the client to import the stripped path, handing it the hub's display of added chambers
 * as the callback.
 */
package net.draviria.justifylasers.client.screen;

import java.nio.file.Path;

import net.draviria.justifylasers.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Imports one chamber file, named by its path, into the library; dropping the file on the hub does the same. */
public final class ChamberImportScreen extends ChamberScreen {
    private final ChamberHubScreen hub;
    private ChamberField path;

    public ChamberImportScreen(ChamberHubScreen hub) {
        super(hub, ChamberClient.text("import"));
        this.hub = hub;
    }

    @Override
    protected void build() {
        // Keeps the earlier field text when build runs again, so a re-layout does not lose what
        // was typed.
        path = field(115, 282, 720, path == null ? "" : path.getValue(), 1000, true);
        // The button is enabled only while the field holds some non-whitespace text.
        button(115, 432, 350, 29, ChamberClient.text("import"), 18, () -> false,
                () -> !path.getValue().isBlank(), () -> {
                    minecraft.gui.setScreen(hub);
                    ChamberClient.importFile(Path.of(path.getValue().strip()), hub::showAddedChambers);
                });
        button(490, 432, 345, "back", this::onClose);
    }

    @Override
    protected void paint(GuiGraphicsExtractor c, int x, int y, float delta) {
        header(c, "import");
        label(c, ChamberClient.text("one_file"), 115, 251, 18, -5131849, 720);
        back(c);
    }
}
