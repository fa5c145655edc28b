package com.selvilin.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shared base of the shader screens. It remembers the screen each one was opened from and holds the
 * panel, text-height and hit-test helpers their layouts use.
 */
public abstract class ShaderScreenBase extends Screen {
    private static final int PANEL_BACKGROUND = 0xE0101820;
    private static final int PANEL_BORDER = 0xFF3A4A5C;

    private final Screen lastScreen;

    protected ShaderScreenBase(Screen lastScreen, Component title) {
        super(title);
        this.lastScreen = lastScreen;
    }

    /**
     * Closing goes back to the screen this one was opened from, which then runs init again.
     */
    @Override
    public void onClose() {
        this.minecraft.setScreenAndShow(this.lastScreen);
    }

    /**
     * A dark, mostly opaque panel with a 1 px border, drawn behind a group of text and widgets.
     */
    protected void fillPanel(GuiGraphicsExtractor guiGraphicsExtractor, int x, int y, int width, int height) {
        guiGraphicsExtractor.fill(x, y, x + width, y + height, PANEL_BACKGROUND);
        guiGraphicsExtractor.outline(x, y, width, height, PANEL_BORDER);
    }

    /**
     * The height the text takes when word-wrapped to the width, as textWithWordWrap draws it.
     */
    protected int wrappedHeight(Component text, int width) {
        return this.font.wordWrapHeight(text, width);
    }

    /**
     * The left and top edges are inside, the right and bottom edges are not. Example: x 10 and
     * width 20 hold points 10 to 29.
     */
    protected static boolean containsPoint(int x, int y, int width, int height, int pointX, int pointY) {
        return pointX >= x && pointX < x + width && pointY >= y && pointY < y + height;
    }
}
