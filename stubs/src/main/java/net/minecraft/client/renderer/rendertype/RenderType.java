// Stand-in for Minecraft's RenderType: the pipeline a submit draws with, the target it draws into and the uniforms
// it binds.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.Map;
import java.util.function.Supplier;

public record RenderType(RenderPipeline pipeline, Supplier<RenderTarget> outputTarget,
                         Map<String, Supplier<GpuBufferSlice>> uniforms) {
}
