// Stand-in for Minecraft's ObjectSelectionList: rows of equal height stacked from the top of the list, shifted by
// its scroll amount, which the wheel moves, and drawn clipped to it; a click goes to the row under the mouse inside
// the list, and one row may be selected.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    private final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private E selected;
    private double scrollAmount;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.itemHeight = itemHeight;
    }

    public int getRowWidth() {
        return 220;
    }

    /**
     * Nothing here draws a scroll bar, whereas the game's list draws one at this x when its rows
     * overflow.
     */
    protected int scrollBarX() {
        return getX() + width - 6;
    }

    protected boolean entriesCanBeSelected() {
        return true;
    }

    protected void extractListBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0x80000000);
    }

    protected void extractListSeparators(GuiGraphicsExtractor graphics) {
        graphics.fill(getX(), getY(), getX() + width, getY() + 1, 0xFF808080);
        graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, 0xFF808080);
    }

    public void replaceEntries(Collection<E> entries) {
        children.clear();
        children.addAll(entries);
        selected = null;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    public void updateSizeAndPosition(int width, int height, int x, int y) {
        setRectangle(width, height, x, y);
    }

    @Override
    protected void extractWidget(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        extractListBackground(graphics);
        graphics.enableScissor(getX(), getY(), getX() + width, getY() + height);
        int rowLeft = getX() + (width - getRowWidth()) / 2;
        scrollAmount = Math.min(scrollAmount, maxScroll());
        for (int i = 0; i < children.size(); i++) {
            E entry = children.get(i);
            entry.setRectangle(rowLeft, getY() + 4 + i * itemHeight - (int) scrollAmount, getRowWidth(), itemHeight - 4);
            if (entriesCanBeSelected() && entry == selected) {
                graphics.outline(entry.getX() - 1, entry.getY() - 1, entry.getWidth() + 2, entry.getHeight() + 2, 0xFFFFFFFF);
            }
            entry.extractContent(graphics, mouseX, mouseY, isMouseOver(mouseX, mouseY) && entry.contains(mouseX, mouseY), 0);
        }
        graphics.disableScissor();
        extractListSeparators(graphics);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        for (E entry : children) {
            if (entry.contains(event.x(), event.y())) {
                return entry.mouseClicked(event, doubleClick);
            }
        }
        return false;
    }

    // Positive rows (wheel up) scroll towards the first row, a row's height each.
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        scrollAmount = Math.max(0, Math.min(scrollAmount - scrollY * itemHeight, maxScroll()));
        return true;
    }

    private int maxScroll() {
        return Math.max(0, children.size() * itemHeight - height);
    }

    @Override
    public String describe() {
        StringBuilder out = new StringBuilder("list" + (active ? "" : " inactive"));
        children.forEach(entry -> out.append("\n  row ").append(entry.getNarration().getString()).append(entry == selected ? " (selected)" : ""));
        return out.toString();
    }

    public abstract static class Entry<E extends Entry<E>> {
        private int x;
        private int y;
        private int width;
        private int height;

        void setRectangle(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getContentX() {
            return x + 2;
        }

        public int getContentY() {
            return y + 2;
        }

        public int getContentWidth() {
            return width - 4;
        }

        public int getContentRight() {
            return x + width - 2;
        }

        public abstract Component getNarration();

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            return false;
        }
    }
}
