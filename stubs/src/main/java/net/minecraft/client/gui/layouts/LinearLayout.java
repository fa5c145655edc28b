// Stand-in for Minecraft's LinearLayout: a row of elements placed left to right with a gap.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;

public class LinearLayout implements LayoutElement {
    private final List<LayoutElement> children = new ArrayList<>();
    private int spacing;

    /**
     * Vertical layouts are not modelled; the game's LinearLayout also offers vertical().
     */
    public static LinearLayout horizontal() {
        return new LinearLayout();
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public <T extends LayoutElement> T addChild(T child) {
        children.add(child);
        return child;
    }

    @Override
    public void setPosition(int x, int y) {
        for (LayoutElement child : children) {
            child.setPosition(x, y + (getHeight() - child.getHeight()) / 2);
            x += child.getWidth() + spacing;
        }
    }

    @Override
    public int getWidth() {
        return children.stream().mapToInt(LayoutElement::getWidth).sum() + spacing * Math.max(0, children.size() - 1);
    }

    @Override
    public int getHeight() {
        return children.stream().mapToInt(LayoutElement::getHeight).max().orElse(0);
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        children.forEach(child -> child.visitWidgets(visitor));
    }
}
