/*
 * Opens the running singleplayer world to LAN on a port the player types. The start button is
 * active only while an integrated server exists and is not yet published. host publishes it in
 * adventure mode and stores a message with the port, which paint draws below the help text. Any
 * failure is handed to ChamberClient.fail, and the previous result text is kept.
 */
package net.draviria.justifylasers.client.screen;

import java.net.ServerSocket;

import net.draviria.justifylasers.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

public final class ChamberCoopScreen extends ChamberScreen {
    private ChamberField port;
    private String result = "";

    public ChamberCoopScreen(ChamberScreen parent) { super(parent, ChamberClient.text("main.coop")); }

    @Override protected void build() {
        port = field(570, 274, 200, "25565", 5, true);
        // The filter allows at most five digits, so values up to 99999 can still reach host and
        // must be range-checked there.
        port.setFilter(s -> s.matches("[0-9]{0,5}"));
        button(104, 428, 355, 29, ChamberClient.text("coop.start"), 18, () -> false,
                () -> minecraft.getSingleplayerServer() != null && !minecraft.getSingleplayerServer().isPublished(), this::host);
        button(490, 428, 350, "back", this::onClose);
    }

    private void host() {
        try {
            // A blank field counts as 0; five digits such as 70000 pass the filter but fail the
            // range check below.
            int number = port.getValue().isBlank() ? 0 : Integer.parseInt(port.getValue());
            if (number < 0 || number > 65535) throw new IllegalArgumentException("Port: 0..65535");
            // Port 0 asks the system for a free port
            if (number == 0) try (ServerSocket socket = new ServerSocket(0)) { number = socket.getLocalPort(); }
            // A false return becomes an exception, so the success message is only written after
            // publishing worked.
            if (!minecraft.getSingleplayerServer().publishServer(MinecraftServer.MultiplayerScope.LAN, GameType.ADVENTURE, false, number))
                throw new IllegalStateException("Port is unavailable");
            result = ChamberClient.text("coop.open", number).getString();
        } catch (Exception e) { ChamberClient.fail(e); }
    }

    @Override protected void paint(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        header(graphics, "main.coop");
        paragraph(graphics, ChamberClient.text("help.coop"), 116, 181, 720, 20, 0xFFC2C9D1);
        label(graphics, ChamberClient.text("coop.port"), 116, 281, 20, 0xFFC2C9D1, 400);
        paragraph(graphics, Component.literal(result), 116, 338, 720, 21, 0xFFC5DAE2);
        back(graphics);
    }
}
