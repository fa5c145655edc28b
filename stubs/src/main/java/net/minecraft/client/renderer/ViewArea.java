// Stand-in for Minecraft's ViewArea: the render sections around the camera; the small world fits
// whole, so they are all of the level's sections.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

public class ViewArea {
    final RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections;

    public ViewArea(SectionRenderDispatcher sectionRenderDispatcher) {
        List<SectionRenderDispatcher.RenderSection> list = new ArrayList<>();
        for (int x = 0; x < ClientLevel.SIZE; x += 16) {
            for (int y = 0; y < ClientLevel.HEIGHT; y += 16) {
                for (int z = 0; z < ClientLevel.SIZE; z += 16) {
                    list.add(sectionRenderDispatcher.new RenderSection(new BlockPos(x, y, z)));
                }
            }
        }
        this.sections = new RotatingSectionStorage<>(list);
    }
}
