/*
 * A square menu button drawn as a framed box around a 56×56 icon bitmap, built once from eight
 * rotated quadrilateral blades and scaled to the button's size. Its colours brighten when the
 * button is hovered or focused. On the pause screen, placeInPause tries positions derived from the
 * screen edges and the other visible widgets. It keeps the free spot closest to a target right of
 * centre, level with the top wide button, and hides the button when no spot fits. On the title
 * screen, each render realigns its Y with the nearest wide button in the left column.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public final class ApertureMenuButton extends Button {
	private static final int SIZE = 56;
	private static final boolean[][] MARK = mark();

	public ApertureMenuButton(int x, int y, Runnable action) {
		// Default size is 20 by 20.
		this(x, y, 20, Component.literal("Justify Test Chambers"), action);
	}

	public ApertureMenuButton(int x, int y, int size, Component label, Runnable action) {
		super(x, y, size, size, label, button -> action.run(), DEFAULT_NARRATION);
		setTooltip(Tooltip.create(label));
	}

	public void placeInPause(PauseScreen screen) {
		List<AbstractWidget> controls = screen.children().stream()
				.filter(AbstractWidget.class::isInstance)
				.map(AbstractWidget.class::cast)
				.filter(widget -> widget != this && widget.visible)
				.toList();
		// Top edge of the highest widget at least 80 wide, or height / 4 + 8 when there is none.
		int reportTop = controls.stream()
				.filter(widget -> widget.getWidth() >= 80)
				.mapToInt(AbstractWidget::getY)
				.min()
				.orElse(screen.height / 4 + 8);
		int bestX = 0;
		int bestY = 0;
		int bestScore = Integer.MAX_VALUE;
		// Candidate columns are the two 6-pixel margins, 108 pixels either side of centre, and 8
		// pixels beside each widget; rows are built the same way around each widget.
		List<Integer> candidateXs = new ArrayList<>(List.of(
				6,
				screen.width - width - 6,
				screen.width / 2 + 108,
				screen.width / 2 - 108 - width));
		List<Integer> candidateYs = new ArrayList<>(List.of(Math.max(58, reportTop - 2), screen.height - height - 6));
		for (AbstractWidget widget : controls) {
			candidateXs.add(widget.getX() + widget.getWidth() + 8);
			candidateXs.add(widget.getX() - width - 8);
			candidateYs.add(widget.getY() - 2);
			candidateYs.add(widget.getY() + widget.getHeight() + 8);
			candidateYs.add(widget.getY() - height - 8);
		}
		for (int y : candidateYs) {
			for (int x : candidateXs) {
				// Keeps a 6-pixel margin on three sides and leaves the top 58 pixels clear.
				if (x < 6 || y < 58 || x + width > screen.width - 6 || y + height > screen.height - 6)
					continue;
				int left = x;
				int top = y;
				// Rejects a spot that touches any widget's rectangle grown by 5 pixels on every
				// side.
				if (controls.stream().anyMatch(widget -> left < widget.getX() + widget.getWidth() + 5
						&& left + width > widget.getX() - 5 && top < widget.getY() + widget.getHeight() + 5
						&& top + height > widget.getY() - 5))
					continue;
				// Vertical distance weighs four times as much: on a 320-wide screen, x = 278 at
				// the target row scores 10, and x = 268 ten pixels below it scores 40.
				int score = Math.abs(x - (screen.width / 2 + 108)) + Math.abs(y - (reportTop - 2)) * 4;
				if (score < bestScore) {
					bestScore = score;
					bestX = x;
					bestY = y;
				}
			}
		}
		// bestScore stays at MAX_VALUE only when every candidate was rejected, which hides the
		// button.
		this.visible = bestScore < Integer.MAX_VALUE;
		if (visible) {
			setX(bestX);
			setY(bestY);
		}
	}

	public void renderButton(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		renderWidget(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		Screen screen = Minecraft.getInstance().screen;
		// Considers buttons at least 80 wide whose X lies between centre − 101 and centre, and
		// keeps height / 4 + 96 if none qualifies; only Y changes.
		if (screen instanceof TitleScreen) {
			int preferredY = screen.height / 4 + 96;
			int bestY = preferredY;
			int distance = Integer.MAX_VALUE;
			for (GuiEventListener child : screen.children()) {
				if (!(child instanceof Button button) || button == this || button.getWidth() < 80
						|| button.getX() < screen.width / 2 - 101 || button.getX() > screen.width / 2)
					continue;
				int y = button.getY();
				int candidateDistance = Math.abs(y - preferredY);
				if (candidateDistance < distance) {
					distance = candidateDistance;
					bestY = y;
				}
			}
			setY(bestY);
		}
		int x = getX();
		int y = getY();
		boolean active = isHovered() || isFocused();
		graphics.fill(x, y, x + width, y + height, 0xff141a20);
		graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, active ? 0xff407b94 : 0xff38454d);
		graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, active ? 0xff253b46 : 0xff242d34);
		PoseStack pose = graphics.pose();
		pose.pushPose();
		pose.translate(x + 3, y + 3, 0);
		// A 3-pixel inset on each side; for size 20, the scale is 14 / 56 = 0.25 per bitmap pixel.
		float scale = (width - 6) / (float) SIZE;
		pose.scale(scale, scale, 1);
		// Each run of set pixels in a row is drawn as one fill instead of one per pixel.
		for (int row = 0; row < SIZE; row++) {
			int column = 0;
			while (column < SIZE) {
				if (!MARK[row][column]) {
					column++;
					continue;
				}
				int start = column;
				while (column < SIZE && MARK[row][column])
					column++;
				graphics.fill(start, row, column, row + 1, active ? 0xffffffff : 0xffdcecf1);
			}
		}
		pose.popPose();
	}

	/**
	 * Each blade is a quadrilateral around centre (28, 28) with corners at radii 27, 27, 11.5 and
	 * 11.5, at fixed angle offsets, rotated by 45° per blade; pixel centres inside any blade are
	 * set.
	 */
	private static boolean[][] mark() {
		boolean[][] pixels = new boolean[SIZE][SIZE];
		for (int blade = 0; blade < 8; ++blade) {
			double base = blade * Math.PI / 4;
			double[] scale = {27, 27, 11.5, 11.5};
			double[] angle = {base + 0.06, base + 0.73, base + 1.22, base + 0.55};
			double[] px = new double[4];
			double[] py = new double[4];
			for (int i = 0; i < 4; ++i) {
				px[i] = 28 + Math.cos(angle[i]) * scale[i];
				py[i] = 28 + Math.sin(angle[i]) * scale[i];
			}
			for (int y = 0; y < SIZE; ++y)
				for (int x = 0; x < SIZE; ++x) {
					boolean inside = false;
					// Even-odd rule: a horizontal ray from the pixel centre toggles inside at each
					// edge it crosses to the right.
					for (int i = 0, j = 3; i < 4; j = i++) {
						boolean sideI = py[i] > y + 0.5;
						boolean sideJ = py[j] > y + 0.5;
						if (sideI != sideJ && x + 0.5 < (px[j] - px[i]) * (y + 0.5 - py[i]) / (py[j] - py[i]) + px[i])
							inside = !inside;
					}
					pixels[y][x] |= inside;
				}
		}
		return pixels;
	}
}
