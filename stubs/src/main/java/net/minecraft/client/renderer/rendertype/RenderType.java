// Stand-in for Minecraft's RenderType: the pipeline a submit draws with and the target it draws into.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.function.Supplier;

public record RenderType(RenderPipeline pipeline, Supplier<RenderTarget> outputTarget) {
}
