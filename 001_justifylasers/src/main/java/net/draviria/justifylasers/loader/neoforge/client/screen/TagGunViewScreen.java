/*
 * Builds a non-pausing client screen that edits the Tag Gun's first-person model choice, view
 * preset and pose. Every change is written straight into the shared ClientSettings instance. init
 * lays out a model toggle, one button per view preset, three page tabs, and the slider and text
 * rows of the current page. Any button that changes what is shown calls rebuild, which clears all
 * widgets and runs init again, so labels and rows are recreated from the settings and the page
 * field. Closing saves the settings and returns to the parent only once a save succeeds or has
 * already failed once.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.ToDoubleFunction;

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.client.render.GuiColors;
import net.draviria.justifylasers.loader.neoforge.item.TagGunItem;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Client-only adjustment of the Tag Gun's first-person model pose. */
public final class TagGunViewScreen extends Screen {
  private final Screen parent;
  private int page;
  private int panelWidth;
  private int panelBottom;
  /**
   * Set when a save in onClose returns false. From then on the status line shows the save error,
   * and the next close returns to the parent even if that save fails too.
   */
  private boolean saveFailed;

  public TagGunViewScreen(Screen parent) {
    super(Component.translatable("gui.justifylasers.client.tag_view.title"));
    this.parent = parent;
  }

  @Override
  protected void init() {
    // The panel is at most 248 pixels wide and shrinks on windows narrower than 264 pixels. Its
    // bottom stops at 276 or 4 pixels above the window edge, whichever is higher.
    panelWidth = Math.min(248, width - 16);
    panelBottom = Math.min(height - 4, 276);
    ClientSettings settings = ClientSettings.get();
    button(12, 26, panelWidth - 12, modelText(), () -> {
      // Flips between REALISTIC and DEFAULT, and any other model also becomes REALISTIC. rebuild
      // then refreshes the button text.
      settings.tagGunModel = settings.tagGunModel == ClientSettings.PortalGunModel.REALISTIC ? ClientSettings.PortalGunModel.DEFAULT : ClientSettings.PortalGunModel.REALISTIC;
      rebuild();
    });
    ClientSettings.PortalGunView[] views = ClientSettings.PortalGunView.values();
    // Width of one of three columns inside the panel. With panelWidth 248, third is 78, so buttons
    // start at x 12, 90 and 168 and are 76 wide, leaving a 2-pixel gap.
    int third = (panelWidth - 12) / 3;
    for (int i = 0; i < views.length; i++) {
      ClientSettings.PortalGunView view = views[i];
      ViewButton button = button(
        12 + i * third,
        47,
        third - 2,
        Component.translatable("gui.justifylasers.client.portal_view." + view.name().toLowerCase(Locale.ROOT)),
        () -> {
          settings.tagGunView(view);
          rebuild();
        });
      button.setTooltip(Tooltip.create(label("preset." + view.name().toLowerCase(Locale.ROOT))));
      // Evaluated on every draw, so the highlight reads the current setting rather than the one
      // present when the button was built.
      button.selected = () -> settings.tagGunView() == view;
    }
    String[] pages = {"lens", "position", "rotation"};
    for (int i = 0; i < pages.length; i++) {
      // Copied to an effectively final local so the lambdas capture this tab's index rather than
      // the loop counter.
      int selected = i;
      ViewButton tab = button(
        12 + i * third,
        69,
        third - 2,
        label(pages[i]),
        () -> {
          page = selected;
          rebuild();
        });
      tab.selected = () -> page == selected;
    }
    // page survives rebuild because it is a field, so only the rows of the selected tab are
    // created. Any page other than 0 or 1 shows the rotation rows.
    if (page == 0) {
      value(0, "fov", 30.0D, 110.0D, 1.0D, pose -> pose.fov, (pose, value) -> pose.fov = value);
      value(1, "scale", 0.35D, 2.0D, 0.01D, pose -> pose.scale, (pose, value) -> pose.scale = value);
    } else if (page == 1) {
      value(0, "x", -0.75D, 0.75D, 0.005D, pose -> pose.x, (pose, value) -> pose.x = value);
      value(1, "y", -0.75D, 0.75D, 0.005D, pose -> pose.y, (pose, value) -> pose.y = value);
      value(2, "z", -0.5D, 0.5D, 0.005D, pose -> pose.z, (pose, value) -> pose.z = value);
    } else {
      value(0, "pitch", -60.0D, 60.0D, 1.0D, pose -> pose.pitch, (pose, value) -> pose.pitch = value);
      value(1, "yaw", -60.0D, 60.0D, 1.0D, pose -> pose.yaw, (pose, value) -> pose.yaw = value);
      value(2, "roll", -60.0D, 60.0D, 1.0D, pose -> pose.roll, (pose, value) -> pose.roll = value);
    }
    // Restores the default pose, then rebuilds so every slider and text box rereads its value.
    button(12, panelBottom - 23, (panelWidth - 14) / 2, label("reset"), () -> {
      settings.resetTagGunPose();
      rebuild();
    });
    button(13 + (panelWidth - 14) / 2, panelBottom - 23, (panelWidth - 14) / 2, Component.translatable("gui.done"), this::onClose);
  }

  private Component modelText() {
    return Component.translatable("gui.justifylasers.client.tag_model").copy()
      .append(": ")
      .append(Component.translatable("gui.justifylasers.client.tag_model." + ClientSettings.get().tagGunModel.name().toLowerCase(Locale.ROOT)));
  }

  private ViewButton button(int x, int y, int width, Component text, Runnable action) {
    return (ViewButton) addRenderableWidget(new ViewButton(x, y, width, text, action));
  }

  private final class ViewButton extends Button {
    /**
     * Drives the selected look in extractContents. The default leaves a button unhighlighted until
     * a caller replaces it.
     */
    private BooleanSupplier selected = () -> false;

    ViewButton(int x, int y, int width, Component label, Runnable action) {
      super(x, y, width, 18, label, button -> action.run(), DEFAULT_NARRATION);
    }

    public void renderButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
      super.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the TechGui button frame from the active, hover, focus and selected state, then
     * centres the label 5 pixels down, dimmed when the button is inactive.
     */
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
      TechGui.button(graphics, getX(), getY(), getWidth(), getHeight(), TechGui.State.of(active, false, isHovered(), isFocused(), selected.getAsBoolean()), false);
      graphics.centeredText(font, getMessage(), getX() + getWidth() / 2, getY() + 5, GuiColors.text(active ? 0xe7f4fc : 0x6d8a98));
    }
  }

  private void rebuild() {
    // Widgets must be cleared first, otherwise init would add a second copy of every widget over
    // the old ones.
    clearWidgets();
    init();
  }

  private void value(int row, String id, double min, double max, double step, ToDoubleFunction<ClientSettings.PortalGunPose> read, BiConsumer<ClientSettings.PortalGunPose, Double> write) {
    // Rows sit 33 pixels apart from y 102, giving 102, 135 and 168.
    int y = 102 + row * 33;
    // The 53-pixel text box starts at panelWidth - 55 (193 for a 248 panel). The slider,
    // panelWidth - 71 wide, ends 4 pixels before it.
    EditBox input = new EditBox(font, 12 + panelWidth - 14 - 53, y, 53, 18, label(id));
    input.setMaxLength(12);
    double initial = read.applyAsDouble(ClientSettings.get().tagGunPose());
    input.setValue(format(initial, step));
    // The start fraction maps the stored value into 0..1. For example, fov 70 in 30..110 gives (70
    // - 30) / 80 = 0.5.
    AbstractSliderButton slider = new AbstractSliderButton(12, y, panelWidth - 18 - 53, 18, Component.empty(), (initial - min) / (max - min)) {
      // True while applyValue writes into the text box, so the responder skips that echo instead
      // of parsing it and writing the value back.
      private boolean synchronizing;

      { setMessage(TagGunViewScreen.label(id).copy().append(": " + format(initial, step))); input.setResponder(text -> {
        if (synchronizing) return;
        try {
          // Commas are accepted as decimal separators, so "0,25" reads as 0.25.
          double typed = Double.parseDouble(text.replace(',', '.'));
          // Non-finite or out-of-range input goes to the same catch as unparsable text. The pose
          // is left unchanged and the box turns red.
          if (!Double.isFinite(typed) || typed < min || typed > max) throw new NumberFormatException();
          write.accept(ClientSettings.get().editTagGunPose(), typed);
          // Moves the slider to the typed value directly, without snapping it to the step.
          value = (typed - min) / (max - min);
          setMessage(TagGunViewScreen.label(id).copy().append(": " + format(typed, step)));
          input.setTextColor(0xffe7f4fc);
        } catch (NumberFormatException ignored) {
          input.setTextColor(0xffff7878);
        }
      }); }

      // Snaps the fraction to the step grid counted from min, then clamps. For x in -0.75..0.75
      // with step 0.005 and fraction 0.5, round(150) gives -0.75 + 150 × 0.005 = 0.0.
      private double selected() { return Math.max(min, Math.min(max, min + Math.round(value * (max - min) / step) * step)); }
      @Override protected void updateMessage() { setMessage(TagGunViewScreen.label(id).copy().append(": " + format(selected(), step))); }
      @Override protected void applyValue() {
        // Stores the snapped value, then copies it into the text box inside the synchronizing
        // guard and clears any red error colour.
        write.accept(ClientSettings.get().editTagGunPose(), selected());
        synchronizing = true; input.setValue(format(selected(), step)); input.setTextColor(0xffe7f4fc); synchronizing = false;
      }
      public void renderButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { extractWidgetRenderState(graphics, mouseX, mouseY, partialTick); }
      public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        TechGui.slider(graphics, getX(), getY(), getWidth(), getHeight(), value, TechGui.State.of(active, false, isHovered(), isFocused(), false), false);
        graphics.centeredText(font, getMessage(), getX() + getWidth() / 2, getY() + 5, 0xffe7f4fc);
      }
    };
    Tooltip tooltip = Tooltip.create(label(id + ".tooltip"));
    slider.setTooltip(tooltip);
    input.setTooltip(tooltip);
    addRenderableWidget(slider);
    addRenderableWidget(input);
  }

  private static Component label(String id) { return Component.translatable("gui.justifylasers.client.gun_view." + id); }
  /**
   * Decimal places follow the step: steps of 1.0 show one, steps of 0.01 show two, and finer steps
   * such as 0.005 show three. Locale.ROOT keeps a dot separator, which the responder also parses.
   */
  private static String format(double value, double step) { return String.format(Locale.ROOT, step >= 1.0D ? "%.1f" : step >= 0.01D ? "%.2f" : "%.3f", value); }
  @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);
  }
  @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    graphics.fill(6, 4, panelWidth + 6, panelBottom, 0xec161c24);
    graphics.fill(6, 4, panelWidth + 6, 6, 0xff52c9df);
    graphics.centeredText(font, title, 6 + panelWidth / 2, 12, 0xffe7f4fc);
    ClientSettings.PortalGunView view = ClientSettings.get().tagGunView();
    int third = (panelWidth - 12) / 3;
    // Underlines the active preset and the active tab with the same column arithmetic as init,
    // spanning each button's third - 2 width.
    graphics.fill(12 + view.ordinal() * third, 66, 10 + (view.ordinal() + 1) * third, 68, 0xff52c9df);
    graphics.fill(12 + page * third, 88, 10 + (page + 1) * third, 90, 0xff52c9df);
    // The status line reports a live pose only when the local player holds a Tag Gun in either
    // hand and the camera is first person. A failed save overrides this message.
    boolean holding = minecraft.player != null
      && (minecraft.player.getMainHandItem().getItem() instanceof TagGunItem
        || minecraft.player.getOffhandItem().getItem() instanceof TagGunItem)
      && minecraft.options.getCameraType().isFirstPerson();
    graphics.text(font, saveFailed ? label("save_failed") : Component.translatable("gui.justifylasers.client.tag_view." + (holding ? "live" : "hold_gun")), 12, panelBottom - 39, GuiColors.text(saveFailed ? 0xff7878 : 0x91a2b0));
  }
  @Override public boolean isPauseScreen() { return false; }
  @Override public void onClose() {
    // save() runs on every close. A first failure keeps the screen open with the error shown,
    // while a later failure still returns to the parent.
    if (ClientSettings.save() || saveFailed) minecraft.gui.setScreen(parent);
    else saveFailed = true;
  }
}
