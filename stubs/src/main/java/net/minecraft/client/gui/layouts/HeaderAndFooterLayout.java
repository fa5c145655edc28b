// Stand-in for Minecraft's HeaderAndFooterLayout: a screen's footer row, centred 33 px from the bottom.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/**
 * Only the footer is modelled; the game's layout also places a header and contents.
 */
public class HeaderAndFooterLayout {
    private final Screen screen;
    private final LinearLayout footer = LinearLayout.horizontal().spacing(8);

    public HeaderAndFooterLayout(Screen screen) {
        this.screen = screen;
    }

    public <T extends LayoutElement> T addToFooter(T element) {
        return footer.addChild(element);
    }

    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        footer.visitWidgets(visitor);
    }

    public void arrangeElements() {
        footer.setPosition((screen.width - footer.getWidth()) / 2, screen.height - 33 + (33 - footer.getHeight()) / 2);
    }
}
