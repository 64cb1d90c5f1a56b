/*
 * Edits a draft copy of every portal config option, showing four per page as either a cycling
 * button or a text field with −/+ buttons and a slider. With no handler and no world loaded, Apply
 * writes the draft locally through PortalConfig.apply. With a handler, Apply sends the draft as a
 * comma-joined packet, and tick copies the handler's synced values back into the draft. With a
 * world loaded but no handler, build sends one request packet and stores the parent in
 * awaitingParent. Changing pages or resetting rebuilds every widget through refresh.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.config.PortalConfig;
import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.PortalServerScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;

public final class ChamberServerSettingsScreen extends ChamberScreen {
	public static ChamberScreen awaitingParent;
	private final PortalServerScreenHandler handler;
	/**
	 * One scaled integer per option, indexed by ordinal; a value is shown divided by the option's
	 * scale.
	 */
	private final int[] draft = new int[PortalConfig.Option.values().length];
	/**
	 * Maps an option index to its text field, holding only numeric options on the current page;
	 * build clears it.
	 */
	private final Map<Integer, ChamberField> fields = new HashMap<>();
	private int page;
	/**
	 * Starts at -1 so it matches no revision the handler has sent yet.
	 */
	private int revision = -1;
	/**
	 * dirty marks unapplied edits, requested stops a second request packet, and updating mutes
	 * field responders while code sets field text.
	 */
	private boolean dirty, requested, updating;

	public ChamberServerSettingsScreen(ChamberScreen parent) {
		this(parent, null);
	}

	public ChamberServerSettingsScreen(ChamberScreen parent, PortalServerScreenHandler handler) {
		super(parent, ChamberClient.text("options.server"));
		this.handler = handler;
		System.arraycopy(PortalConfig.get().snapshot(), 0, draft, 0, draft.length);
	}

	private Component t(String key, Object... args) {
		return Component.translatable("gui.justify_portal_gun.server." + key, args);
	}

	private boolean editable() {
		// With a handler, slot COUNT decides; without one, editing is allowed only when no level
		// is loaded.
		return handler != null
				? handler.value(PortalServerScreenHandler.COUNT) != 0
				: minecraft.level == null;
	}

	private String format(int i) {
		PortalConfig.Option o = PortalConfig.Option.values()[i];
		// For example, scale 100 and a draft of 150 give "1.50"; Locale.ROOT keeps the dot as
		// decimal separator.
		return o.scale == 1 ? Integer.toString(draft[i]) : String.format(Locale.ROOT, "%.2f", draft[i] / (double) o.scale);
	}

	private void change(int i, double v) {
		PortalConfig.Option o = PortalConfig.Option.values()[i];
		// Rounds first, then clamps: with min 0, v = -3.6 rounds to -4 and is clamped to 0.
		draft[i] = (int) Math.max(o.min, Math.min(o.max, Math.round(v)));
		dirty = true;
		updating = true;
		if (fields.containsKey(i)) fields.get(i).setValue(format(i));
		updating = false;
	}

	@Override
	protected void build() {
		if (minecraft.level != null && handler == null && !requested) {
			requested = true;
			awaitingParent = (ChamberScreen) parent;
			ClientPlatform.sendSettings(
					new LaserSettingsPacket(minecraft.player.containerMenu.containerId, -780, ""));
		}
		fields.clear();
		for (int r = 0; r < 4; r++) {
			// Row r of page p shows option p*4+r, so page 2 row 1 is option 9.
			int k = page * 4 + r;
			if (k >= draft.length) break;
			PortalConfig.Option o = PortalConfig.Option.values()[k];
			int y = 169 + r * 60;
			if (o.toggle() || o.choice()) {
				addRenderableWidget(new ChamberButton(548, y, 270, 30,
						() -> o.choice() ? t("surface." + draft[k]) : t(draft[k] != 0 ? "on" : "off"),
						18, () -> false, this::editable, () -> change(k, (draft[k] + 1) % (o.choice() ? 3 : 2))).tile());
				continue;
			}
			button(551, y, 30, 29, Component.literal("\u2212"), 18, () -> false, this::editable, () -> change(k, draft[k] - 1)).tile();
			ChamberField field = field(590, y, 178, format(k), 12, editable());
			fields.put(k, field);
			field.setResponder(value -> {
				if (updating) return;
				try {
					// A comma is read as a decimal point, so "1,25" with scale 100 becomes 125.
					double n = Double.parseDouble(value.replace(',', '.')) * o.scale;
					// The value must be in range and within 0.0001 of a whole step;
					// NumberFormatException is an IllegalArgumentException, so bad text leaves the
					// draft unchanged.
					if (!Double.isFinite(n) || n < o.min || n > o.max || Math.abs(n - Math.rint(n)) > 0.0001) throw new IllegalArgumentException();
					draft[k] = (int) Math.round(n);
					dirty = true;
				} catch (IllegalArgumentException ignored) {
				}
			});
			button(782, y, 30, 29, Component.literal("+"), 18, () -> false, this::editable, () -> change(k, draft[k] + 1)).tile();
			// Ranges wider than 1000 use a log scale: with min 0, max 10000 and a draft of 100,
			// the slider sits at ln 101 / ln 10001 ≈ 0.50, and expm1 maps a position back.
			boolean log = o.max - o.min > 1000;
			ChamberSlider slider = new ChamberSlider(121, y + 24, 410, 0, 1,
					() -> log ? Math.log1p(draft[k] - o.min) / Math.log1p(o.max - o.min) : (double) (draft[k] - o.min) / (o.max - o.min),
					v -> change(k, o.min + (log ? Math.expm1(v * Math.log1p(o.max - o.min)) : v * (o.max - o.min))));
			slider.active = editable();
			addRenderableWidget(slider);
		}
		// Paging is blocked while any visible field holds invalid text.
		button(112, 438, 70, 28, Component.literal("<"), 19, () -> false, () -> page > 0 && valid(), () -> { page--; refresh(); }).tile();
		button(185, 438, 70, 28, Component.literal(">"), 19, () -> false, () -> (page + 1) * 4 < draft.length && valid(), () -> { page++; refresh(); }).tile();
		// Resets every option on all pages, not just the visible ones.
		button(280, 438, 180, 28, t("reset"), 18, () -> false, this::editable, () -> { for (PortalConfig.Option o : PortalConfig.Option.values()) draft[o.ordinal()] = o.defaults; dirty = true; refresh(); }).tile();
		button(476, 438, 174, 28, t("apply"), 18, () -> false, () -> editable() && dirty && valid(), this::apply).tile();
		button(666, 438, 151, "back", this::onClose).tile();
	}

	/**
	 * Uses the same checks as the field responder, but only on the current page's fields.
	 */
	private boolean valid() {
		for (Map.Entry<Integer, ChamberField> e : fields.entrySet()) {
			try {
				PortalConfig.Option o = PortalConfig.Option.values()[e.getKey()];
				double v = Double.parseDouble(e.getValue().getValue().replace(',', '.')) * o.scale;
				if (!Double.isFinite(v) || v < o.min || v > o.max || Math.abs(v - Math.rint(v)) > 0.0001) return false;
			} catch (IllegalArgumentException ex) {
				return false;
			}
		}
		return true;
	}

	private void apply() {
		if (!valid() || !editable()) return;
		try {
			if (handler == null) {
				// No world is loaded here, so there is no server and the global config is written.
				PortalConfig.apply(minecraft.getSingleplayerServer(), draft);
				dirty = false;
				ChamberClient.status = ChamberClient.text("saved");
			} else {
				ClientPlatform.sendSettings(new LaserSettingsPacket(handler.containerId, 0,
						Arrays.stream(draft).mapToObj(Integer::toString).collect(Collectors.joining(","))));
			}
		} catch (Exception e) {
			ChamberClient.fail(e);
		}
	}

	private void refresh() {
		clearWidgets();
		build();
	}

	@Override
	public void tick() {
		super.tick();
		if (handler != null) {
			// Slots 0 to length-1 carry the option values, and slot COUNT+1 carries the revision.
			int r = handler.value(PortalServerScreenHandler.COUNT + 1);
			// A new revision replaces the draft even when local edits are pending.
			if (!dirty || r != revision) {
				for (int i = 0; i < draft.length; i++) draft[i] = handler.value(i);
				dirty = false;
				revision = r;
				updating = true;
				fields.forEach((i, f) -> {
					// A focused field keeps its text so the user's typing is not overwritten.
					if (!f.isFocused()) f.setValue(format(i));
					f.active = editable();
					f.setEditable(editable());
				});
				updating = false;
			}
		}
		for (GuiEventListener child : children()) {
			// Sliders are refreshed every tick because editable() can change while the screen is
			// open.
			if (child instanceof ChamberSlider slider) slider.active = editable();
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void removed() {
		// Closes the container only if it is still the open menu, and then falls back to the
		// inventory menu.
		if (handler != null && minecraft.player != null && minecraft.player.containerMenu == handler) {
			minecraft.getConnection().getConnection().send(new ServerboundContainerClosePacket(handler.containerId));
			minecraft.player.containerMenu = minecraft.player.inventoryMenu;
		}
	}

	@Override
	protected void paint(GuiGraphicsExtractor graphics, int x, int y, float delta) {
		ChamberOptionsScreen.panel(graphics, 100, 85, 746, 395);
		label(graphics, title, 120, 106, 27, 0xFF151A1D, 700);
		label(graphics, ChamberClient.text(handler == null ? minecraft.level == null ? "server.local" : "server.wait" : editable() ? "server.live" : "server.readonly"),
				123, 140, 15, 0xFF515B63, 696);
		for (int r = 0; r < 4; r++) {
			int k = page * 4 + r;
			if (k < draft.length) label(graphics, t(PortalConfig.Option.values()[k].key), 123, 175 + r * 60, 18, 0xFF242A2E, 410);
		}
		// The warning appears whenever text on the current page fails the range or step check.
		if (!valid()) label(graphics, ChamberClient.text("server.invalid"), 123, 413, 15, 0xFFB12921, 696);
		back(graphics);
	}
}
