/*
 * Builds the render pipelines for entity shadows: caster pipelines draw entity depth into the
 * shadow map, and receiver pipelines draw entities while sampling shadow depth. Both kinds start
 * from the game's entity snippet and add shaders and bindings through SelvilinRenderBindings. init
 * must run first and fills every static field at once; until then the lookups leave rendering as
 * it was. The two lookups map a game entity or armour pipeline, matched by reference, to its
 * caster or receiver replacement.
 */
package com.selvilin.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.selvilin.client.mixin.RenderPipelinesAccessor;

import net.minecraft.client.renderer.RenderPipelines;

public final class EntityShadowPipelines {
    /**
     * Reported to callers through getReceiverCascadeCount; the builders here do not read it.
     */
    private static final int RECEIVER_CASCADE_COUNT = 3;
    /**
     * Both bias values are zero, so the shared caster depth state adds no depth offset.
     */
    private static final float ENTITY_CASTER_DEPTH_BIAS_SCALE = 0.0f;
    private static final float ENTITY_CASTER_DEPTH_BIAS_CONSTANT = 0.0f;

    /**
     * These stay null until init runs, and the lookups treat a null field as "not initialised".
     */
    public static RenderPipeline ENTITY_SOLID_CAST;
    public static RenderPipeline ENTITY_CUTOUT_CAST;
    public static RenderPipeline ENTITY_TRANSLUCENT_CAST;
    public static RenderPipeline ENTITY_SOLID_RECV;
    public static RenderPipeline ENTITY_CUTOUT_RECV;
    public static RenderPipeline ENTITY_TRANSLUCENT_RECV;
    public static RenderPipeline ENTITY_TRANSLUCENT_CULL_RECV;

    private EntityShadowPipelines() {
    }

    /**
     * Culling is turned off so that every triangle writes depth whichever way it faces the light.
     * Only the entity shadow matrices are attached, since a caster needs no samplers.
     */
    private static RenderPipeline.Builder entityCasterBuilder(String location, DepthStencilState shadowCasterDepth) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelinesAccessor.getEntitySnippet())
                .withLocation(SelvilinRenderBindings.id(location))
                .withVertexShader(SelvilinRenderBindings.id("core/entity_shadow_depth"))
                .withFragmentShader(SelvilinRenderBindings.id("core/entity_shadow_depth"))
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withDepthStencilState(shadowCasterDepth)
                .withCull(false);
        return SelvilinRenderBindings.withEntityShadowMatrices(builder);
    }

    /**
     * Each SelvilinRenderBindings call returns the builder it extends, so the result must be
     * reassigned at every step or that binding is lost. A receiver gets the overlay sampler,
     * shadow depth samplers, terrain cascade splits and entity shadow matrices.
     */
    private static RenderPipeline.Builder entityReceiverBuilder(String location) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelinesAccessor.getEntitySnippet())
                .withLocation(SelvilinRenderBindings.id(location))
                .withVertexShader(SelvilinRenderBindings.id("core/entity_shadow"))
                .withFragmentShader(SelvilinRenderBindings.id("core/entity_shadow"));
        builder = SelvilinRenderBindings.withOverlaySampler(builder);
        builder = SelvilinRenderBindings.withEntityShadowDepthSamplers(builder);
        builder = SelvilinRenderBindings.withEntityShadowDepthSampler(builder);
        builder = SelvilinRenderBindings.withTerrainShadowSplits(builder);
        return SelvilinRenderBindings.withEntityShadowMatrices(builder);
    }

    public static int getReceiverCascadeCount() {
        return RECEIVER_CASCADE_COUNT;
    }

    public static void init() {
        // One depth state is shared by all three casters: it passes fragments at less than or
        // equal depth, and the flag is set to true.
        DepthStencilState shadowCasterDepth = new DepthStencilState(
                CompareOp.LESS_THAN_OR_EQUAL,
                true,
                ENTITY_CASTER_DEPTH_BIAS_CONSTANT,
                ENTITY_CASTER_DEPTH_BIAS_SCALE
        );

        ENTITY_SOLID_CAST = entityCasterBuilder("pipeline/entity_solid_cast", shadowCasterDepth).build();
        ENTITY_CUTOUT_CAST = entityCasterBuilder("pipeline/entity_cutout_cast", shadowCasterDepth)
                .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                .build();
        // Translucent entities cast like cutouts, with the same 0.1 alpha threshold as the cutout
        // caster, so a single caster covers both translucent variants.
        ENTITY_TRANSLUCENT_CAST = entityCasterBuilder("pipeline/entity_translucent_cast", shadowCasterDepth)
                .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                .withCull(false)
                .build();

        ENTITY_SOLID_RECV = entityReceiverBuilder("pipeline/entity_solid_recv").build();
        // Culling is off, as in the no-cull entity and armour pipelines this receiver stands for,
        // so their back faces still show.
        ENTITY_CUTOUT_RECV = entityReceiverBuilder("pipeline/entity_cutout_recv")
                .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                .withCull(false)
                .build();
        // Blends with the translucent function and adds the PER_FACE_LIGHTING define. Culling is
        // off so back faces of translucent models also render.
        ENTITY_TRANSLUCENT_RECV = entityReceiverBuilder("pipeline/entity_translucent_recv")
                .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                .withShaderDefine("PER_FACE_LIGHTING")
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withCull(false)
                .build();
        // Identical to the translucent receiver except that it does not call withCull and has no
        // per-face lighting define, so it keeps the culling that the entity snippet sets.
        ENTITY_TRANSLUCENT_CULL_RECV = entityReceiverBuilder("pipeline/entity_translucent_cull_recv")
                .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .build();
    }

    /**
     * Only ENTITY_SOLID_RECV is checked, because init assigns every receiver together. An
     * unmatched or pre-init pipeline is returned unchanged, so the caller draws as normal. For
     * example, ENTITY_CUTOUT_CULL maps to the non-culling cutout receiver, while
     * ENTITY_TRANSLUCENT_CULL keeps its own culled receiver.
     */
    public static RenderPipeline getReceiverPipeline(RenderPipeline pipeline) {
        if (ENTITY_SOLID_RECV == null) {
            return pipeline;
        }

        if (pipeline == RenderPipelines.ENTITY_SOLID) {
            return ENTITY_SOLID_RECV;
        }
        if (pipeline == RenderPipelines.ENTITY_SOLID_Z_OFFSET_FORWARD) {
            return ENTITY_SOLID_RECV;
        }
        if (pipeline == RenderPipelines.ENTITY_CUTOUT) {
            return ENTITY_CUTOUT_RECV;
        }
        if (pipeline == RenderPipelines.ENTITY_CUTOUT_CULL) {
            return ENTITY_CUTOUT_RECV;
        }
        if (pipeline == RenderPipelines.ENTITY_CUTOUT_Z_OFFSET) {
            return ENTITY_CUTOUT_RECV;
        }
        if (pipeline == RenderPipelines.ENTITY_CUTOUT_DISSOLVE) {
            return ENTITY_CUTOUT_RECV;
        }
        if (pipeline == RenderPipelines.ARMOR_CUTOUT_NO_CULL) {
            return ENTITY_CUTOUT_RECV;
        }
        if (pipeline == RenderPipelines.ARMOR_DECAL_CUTOUT_NO_CULL) {
            return ENTITY_CUTOUT_RECV;
        }
        if (pipeline == RenderPipelines.ENTITY_TRANSLUCENT) {
            return ENTITY_TRANSLUCENT_RECV;
        }
        if (pipeline == RenderPipelines.ENTITY_TRANSLUCENT_CULL) {
            return ENTITY_TRANSLUCENT_CULL_RECV;
        }
        if (pipeline == RenderPipelines.ARMOR_TRANSLUCENT) {
            return ENTITY_TRANSLUCENT_RECV;
        }

        return pipeline;
    }

    /**
     * Returns null before init and for any pipeline not listed, which tells the caller to draw
     * nothing into the shadow map. Every cutout and armour cutout variant shares
     * ENTITY_CUTOUT_CAST, and both translucent variants and armour translucent share
     * ENTITY_TRANSLUCENT_CAST.
     */
    public static RenderPipeline getCasterPipeline(RenderPipeline pipeline) {
        if (ENTITY_SOLID_CAST == null) {
            return null;
        }

        if (pipeline == RenderPipelines.ENTITY_SOLID) {
            return ENTITY_SOLID_CAST;
        }
        if (pipeline == RenderPipelines.ENTITY_SOLID_Z_OFFSET_FORWARD) {
            return ENTITY_SOLID_CAST;
        }
        if (pipeline == RenderPipelines.ENTITY_CUTOUT) {
            return ENTITY_CUTOUT_CAST;
        }
        if (pipeline == RenderPipelines.ENTITY_CUTOUT_CULL) {
            return ENTITY_CUTOUT_CAST;
        }
        if (pipeline == RenderPipelines.ENTITY_CUTOUT_Z_OFFSET) {
            return ENTITY_CUTOUT_CAST;
        }
        if (pipeline == RenderPipelines.ENTITY_CUTOUT_DISSOLVE) {
            return ENTITY_CUTOUT_CAST;
        }
        if (pipeline == RenderPipelines.ARMOR_CUTOUT_NO_CULL) {
            return ENTITY_CUTOUT_CAST;
        }
        if (pipeline == RenderPipelines.ARMOR_DECAL_CUTOUT_NO_CULL) {
            return ENTITY_CUTOUT_CAST;
        }
        if (pipeline == RenderPipelines.ENTITY_TRANSLUCENT) {
            return ENTITY_TRANSLUCENT_CAST;
        }
        if (pipeline == RenderPipelines.ENTITY_TRANSLUCENT_CULL) {
            return ENTITY_TRANSLUCENT_CAST;
        }
        if (pipeline == RenderPipelines.ARMOR_TRANSLUCENT) {
            return ENTITY_TRANSLUCENT_CAST;
        }

        return null;
    }
}
