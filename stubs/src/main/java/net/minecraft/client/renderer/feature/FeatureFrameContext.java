// Stand-in for Minecraft's FeatureFrameContext: what drawing the submits of one frame uses.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.RenderBuffers;

public record FeatureFrameContext(RenderBuffers renderBuffers) {
}
