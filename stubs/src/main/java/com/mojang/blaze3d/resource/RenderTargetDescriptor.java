// Stand-in for Blaze3D's RenderTargetDescriptor: allocates a render target of a size and clears it.
package com.mojang.blaze3d.resource;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;

public record RenderTargetDescriptor(int width, int height, boolean useDepth, int clearColor) {
    public RenderTarget allocate() {
        return new RenderTarget("target " + this.width + "x" + this.height, this.width, this.height, this.useDepth);
    }

    public void prepare(RenderTarget target) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.clearColorTexture(target.getColorTexture(), this.clearColor);
        if (this.useDepth) {
            encoder.clearDepthTexture(target.getDepthTexture(), 1.0);
        }
        encoder.submit();
    }
}
