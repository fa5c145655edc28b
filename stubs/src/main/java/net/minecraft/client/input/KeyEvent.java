// Stand-in for Minecraft's KeyEvent: a key press with GLFW modifier bits (1 shift, 2 control).
package net.minecraft.client.input;

public record KeyEvent(int key, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers & 2) != 0;
    }
}
