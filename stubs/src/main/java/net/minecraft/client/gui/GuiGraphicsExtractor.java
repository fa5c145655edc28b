// Stand-in for Minecraft's GuiGraphicsExtractor: instead of drawing, it records each text, fill and tooltip as a
// line, leaving out what falls outside the scissor, so the console's `show` can print the screen.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private final List<String> drawn = new ArrayList<>();
    private final List<Text> texts = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public List<String> drawn() {
        return drawn;
    }

    // Where the n-th text (counting from 1) equal to the label, or else starting with it, was drawn.
    public int[] find(String label, int occurrence) {
        for (boolean exact : new boolean[] {true, false}) {
            int seen = 0;
            for (Text text : texts) {
                if ((exact ? text.text.equals(label) : text.text.startsWith(label)) && ++seen == occurrence) {
                    return new int[] {text.x + 1, text.y + 1};
                }
            }
        }
        return null;
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // Text is kept or dropped whole by its start point, where the game clips drawn text to the
        // scissor pixel by pixel; colour and shadow are ignored.
        if (inScissor(x, y)) {
            texts.add(new Text(text, x, y));
            drawn.add("text " + x + "," + y + " " + text);
        }
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, false);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color, false);
    }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color) {
        for (String line : font.split(text, width)) {
            text(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        rectangle("fill", x1, y1, x2, y2, color);
    }

    public void outline(int x, int y, int width, int height, int color) {
        rectangle("outline", x, y, x + width, y + height, color);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    public void disableScissor() {
        scissors.pop();
    }

    /**
     * The mouse position is ignored and only the text is recorded, where the game draws the
     * tooltip beside the mouse.
     */
    public void setTooltipForNextFrame(Font font, Component text, int mouseX, int mouseY) {
        drawn.add("tooltip " + text.getString());
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int mouseX, int mouseY) {
        lines.forEach(line -> drawn.add("tooltip " + line.getString()));
    }

    private void rectangle(String kind, int x1, int y1, int x2, int y2, int color) {
        int[] clip = scissors.isEmpty() ? new int[] {x1, y1, x2, y2} : scissors.peek();
        x1 = Math.max(x1, clip[0]);
        y1 = Math.max(y1, clip[1]);
        x2 = Math.min(x2, clip[2]);
        y2 = Math.min(y2, clip[3]);
        if (x1 < x2 && y1 < y2) {
            drawn.add(String.format("%s %d,%d %dx%d #%08X", kind, x1, y1, x2 - x1, y2 - y1, color));
        }
    }

    private boolean inScissor(int x, int y) {
        int[] clip = scissors.peek();
        return clip == null || (x >= clip[0] && y >= clip[1] && x < clip[2] && y < clip[3]);
    }

    private record Text(String text, int x, int y) {
    }
}
