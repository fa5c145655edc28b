// Stand-in for Blaze3D's FramePass: a named step of the frame graph and the work it runs.
package com.mojang.blaze3d.framegraph;

public class FramePass {
    final String name;
    Runnable task = () -> {
    };

    FramePass(String name) {
        this.name = name;
    }

    public void executes(Runnable task) {
        this.task = task;
    }

    public void disableCulling() {
        // Passes here declare no resources and none is culled.
    }
}
