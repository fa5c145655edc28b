// Stand-in for Minecraft's RotatingSectionStorage: the view area's render sections (fixed here, the world is small).
package net.minecraft.client;

import java.util.Iterator;
import java.util.List;

public class RotatingSectionStorage<T> implements Iterable<T> {
    private final List<T> sections;

    public RotatingSectionStorage(List<T> sections) {
        this.sections = sections;
    }

    @Override
    public Iterator<T> iterator() {
        return this.sections.iterator();
    }
}
