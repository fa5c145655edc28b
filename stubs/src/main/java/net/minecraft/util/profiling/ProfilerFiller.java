// Stand-in for Minecraft's ProfilerFiller: keeps the stack of named sections the frame pushes.
package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.Deque;

public class ProfilerFiller {
    private final Deque<String> sections = new ArrayDeque<>();

    public void push(String name) {
        this.sections.push(name);
    }

    public void pop() {
        this.sections.pop();
    }
}
