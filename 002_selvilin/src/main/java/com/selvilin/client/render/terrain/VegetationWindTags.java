/*
 * Writes wind tag bits into the low bits of each quad vertex's light coordinates for the shader to
 * read. markQuad does nothing unless shaders are enabled. Otherwise, for each of the four
 * vertices, it clears the TAG_MASK bits and ORs in the bits that getTagBits picks from the block
 * state and the vertex's height in the quad.
 */
package com.selvilin.client.render.terrain;

import com.mojang.blaze3d.vertex.QuadInstance;
import com.selvilin.client.pack.ShaderPackManager;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DryVegetationBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class VegetationWindTags {
    public static final int WATER_BIT = 1;
    public static final int WIND_BIT = 2;
    public static final int WIND_ANCHORED_BIT = 4;
    public static final int WIND_TOP_BIT = 8;
    /**
     * TAG_MASK is 15, the four low bits. WATER_BIT is in the mask, so markQuad clears it too,
     * although getTagBits never sets it.
     */
    public static final int TAG_MASK = WATER_BIT | WIND_BIT | WIND_ANCHORED_BIT | WIND_TOP_BIT;

    private VegetationWindTags() {
    }

    public static void markQuad(BlockState state, BakedQuad quad, QuadInstance quadInstance) {
        if (!ShaderPackManager.areShadersEnabled()) {
            return;
        }

        // Every vertex is rewritten, including those that get 0, so tags left from an earlier pass
        // on the same instance are cleared.
        for (int vertexIndex = 0; vertexIndex < 4; vertexIndex++) {
            int tagBits = getTagBits(state, quad, vertexIndex);

            // The low bits of the light coords carry the tag bits to the shader.
            int cleanLightCoords = quadInstance.getLightCoords(vertexIndex) & ~TAG_MASK;
            quadInstance.setLightCoords(vertexIndex, cleanLightCoords | tagBits);
        }
    }

    private static int getTagBits(BlockState state, BakedQuad quad, int vertexIndex) {
        // Leaves are tested first and get only WIND_BIT, with no anchored or top flag, even when a
        // test below would also match.
        if (state.is(BlockTags.LEAVES)) {
            return WIND_BIT;
        }

        Block block = state.getBlock();
        if (block instanceof VegetationBlock
            || block instanceof DryVegetationBlock
            || block instanceof SugarCaneBlock
            || block instanceof BambooStalkBlock
            || block instanceof BambooSaplingBlock
            || block instanceof VineBlock
            || state.is(BlockTags.FLOWERS)
            || state.is(BlockTags.CROPS)
            || state.is(BlockTags.CAVE_VINES)) {
            int tagBits = WIND_BIT | WIND_ANCHORED_BIT;
            // Only vertices whose y is above 0.45 get WIND_TOP_BIT. For example, a quad with
            // vertices at y 0 and 1 tags its top pair 2|4|8 = 14 and its bottom pair 2|4 = 6.
            if (quad.position(vertexIndex).y() > 0.45f) {
                tagBits |= WIND_TOP_BIT;
            }
            return tagBits;
        }

        // All other blocks get 0, which after the masking in markQuad leaves no tag bits set.
        return 0;
    }
}
