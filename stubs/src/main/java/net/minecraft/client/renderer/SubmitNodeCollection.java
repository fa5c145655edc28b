// Stand-in for Minecraft's SubmitNodeCollection: the submits of one order, in phases (here only models).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.phase.FeatureRenderPhase;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

public class SubmitNodeCollection {
    final FeatureRenderPhase<ModelSubmit> models = new FeatureRenderPhase<>(ModelSubmit::render);

    public List<FeatureRenderPhase<?>> allPhases() {
        return List.of(this.models);
    }

    public record ModelSubmit(Matrix4fc pose, RenderType renderType, float width, float height) {
        /**
         * Draws the box's six faces, two triangles each.
         */
        private void render(FeatureFrameContext context) {
            float w = this.width / 2.0F;
            float h = this.height;
            float[][] faces = {
                {-w, 0, -w, -w, 0, w, w, 0, w, w, 0, -w}, {-w, h, -w, w, h, -w, w, h, w, -w, h, w},
                {-w, 0, -w, w, 0, -w, w, h, -w, -w, h, -w}, {-w, 0, w, -w, h, w, w, h, w, w, 0, w},
                {-w, 0, -w, -w, h, -w, -w, h, w, -w, 0, w}, {w, 0, -w, w, 0, w, w, h, w, w, h, -w}};
            ByteBuffer vertices = ByteBuffer.allocateDirect(24 * 28).order(ByteOrder.nativeOrder());
            ByteBuffer indices = ByteBuffer.allocateDirect(36 * 4).order(ByteOrder.nativeOrder());
            Vector3f corner = new Vector3f();
            for (int face = 0; face < 6; face++) {
                for (int i = 0; i < 4; i++) {
                    this.pose.transformPosition(faces[face][i * 3], faces[face][i * 3 + 1], faces[face][i * 3 + 2], corner);
                    // Every vertex gets opaque white and full block and sky light, whatever lies
                    // around the entity, whereas Minecraft's model submits carry the light and
                    // colour the entity renderer supplied.
                    vertices.putFloat(corner.x).putFloat(corner.y).putFloat(corner.z).putInt(0xFFFFFFFF)
                        .putFloat(i / 2).putFloat((i + 1) / 2 % 2).putInt(0x00F000F0);
                }
                int first = face * 4;
                indices.putInt(first).putInt(first + 1).putInt(first + 2).putInt(first + 2).putInt(first + 3).putInt(first);
            }
            GpuBuffer vertexBuffer = context.renderBuffers().upload("Entity box vertices", GpuBuffer.USAGE_VERTEX, vertices.flip());
            GpuBuffer indexBuffer = context.renderBuffers().upload("Entity box indices", GpuBuffer.USAGE_INDEX, indices.flip());
            RenderTarget target = this.renderType.outputTarget().get();
            try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "Entity model", target.getColorTextureView(), OptionalInt.empty(),
                    target.getDepthTextureView(), OptionalDouble.empty())) {
                RenderSystem.bindDefaultUniforms(renderPass);
                renderPass.setPipeline(this.renderType.pipeline());
                this.renderType.uniforms().forEach((name, slice) -> renderPass.setUniform(name, slice.get()));
                renderPass.setVertexBuffer(0, vertexBuffer);
                renderPass.setIndexBuffer(indexBuffer, VertexFormat.IndexType.INT);
                renderPass.drawIndexed(0, 0, 36, 1);
            }
        }
    }
}
