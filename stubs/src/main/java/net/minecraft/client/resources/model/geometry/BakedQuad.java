// Stand-in for Minecraft's BakedQuad: four corner positions in block space (0..1), and the
// neighbour offset that hides the face when solid (null for faces never hidden).
package net.minecraft.client.resources.model.geometry;

import net.minecraft.core.BlockPos;

import org.joml.Vector3fc;

public record BakedQuad(Vector3fc[] positions, BlockPos cullFace) {
    public Vector3fc position(int vertexIndex) {
        return this.positions[vertexIndex];
    }
}
