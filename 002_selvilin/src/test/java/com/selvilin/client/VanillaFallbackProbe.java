package com.selvilin.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.selvilin.client.render.DrawStats;
import com.selvilin.client.render.fxaa.FXAAPipelines;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.concurrent.Callable;
import net.minecraft.client.Minecraft;

/**
 * Loaded inside a run (by the run's class loader): one multi-draw of two draws whose dynamic uniform names no
 * uniform buffer of the pipeline (FXAA has only a sampler), through the mixin's draw path. Returns the vanilla
 * draws DrawStats counted for it.
 */
public final class VanillaFallbackProbe implements Callable<Integer> {
    @Override
    public Integer call() {
        GpuDevice device = RenderSystem.getDevice();
        GpuBuffer vertices = device.createBuffer(() -> "probe vertices", 32, ByteBuffer.allocateDirect(84));
        GpuBuffer indices = device.createBuffer(() -> "probe indices", 64, ByteBuffer.allocateDirect(12));
        RenderPass.Draw<Object> draw = new RenderPass.Draw<>(0, vertices, indices, VertexFormat.IndexType.SHORT, 0, 3, 0, null);
        DrawStats.beginFrameStats();
        try (RenderPass pass = device.createCommandEncoder().createRenderPass(() -> "probe",
                Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTextureView(), OptionalInt.empty(),
                null, OptionalDouble.empty())) {
            pass.setPipeline(FXAAPipelines.FXAA_APPLY);
            pass.drawMultipleIndexed(List.of(draw, draw), null, null, List.of("ChunkSection"), null);
        }
        DrawStats.publishFrameStats();
        return DrawStats.getLastVanillaDraws();
    }
}
