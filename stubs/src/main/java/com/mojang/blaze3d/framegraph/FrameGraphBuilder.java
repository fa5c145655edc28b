// Stand-in for Blaze3D's FrameGraphBuilder: runs the frame's passes in the order they were added, recording each on
// the device.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

public class FrameGraphBuilder {
    private final List<FramePass> passes = new ArrayList<>();

    public FramePass addPass(String name) {
        FramePass pass = new FramePass(name);
        this.passes.add(pass);
        return pass;
    }

    public void execute(GraphicsResourceAllocator allocator) {
        for (FramePass pass : this.passes) {
            RenderSystem.getDevice().record("frame pass " + pass.name);
            pass.task.run();
        }
    }
}
