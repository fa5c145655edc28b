/*
 * Builds and hands out the entity shadow pipelines: three casters that share one shadow-caster
 * depth state and five receivers built on the factory's receiver core. ensureInitialized fills the
 * public static fields lazily, and close clears them so a later call rebuilds them.
 * getCasterPipeline and getReceiverPipeline map a vanilla entity or armour pipeline, matched by
 * identity or by location path, to one of these. When nothing matches or the set is not built,
 * receivers fall back to the given pipeline and casters to null.
 */
package com.selvilin.client.render.shadow;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.selvilin.client.render.SelvilinPipelineFactory;

import net.minecraft.client.renderer.RenderPipelines;

public final class EntityShadowPipelines {
    /**
     * These are the location paths of the vanilla pipelines. They let a pipeline that is a
     * different instance from the RenderPipelines constant still match when it carries the same
     * location.
     */
    private static final String ENTITY_SOLID_PATH = "pipeline/entity_solid";
    private static final String ENTITY_SOLID_Z_OFFSET_FORWARD_PATH = "pipeline/entity_solid_offset_forward";
    private static final String ENTITY_CUTOUT_PATH = "pipeline/entity_cutout";
    private static final String ENTITY_CUTOUT_CULL_PATH = "pipeline/entity_cutout_cull";
    private static final String ENTITY_CUTOUT_Z_OFFSET_PATH = "pipeline/entity_cutout_z_offset";
    private static final String ENTITY_CUTOUT_DISSOLVE_PATH = "pipeline/entity_cutout_dissolve";
    private static final String ARMOR_CUTOUT_NO_CULL_PATH = "pipeline/armor_cutout_no_cull";
    private static final String ARMOR_DECAL_CUTOUT_NO_CULL_PATH = "pipeline/armor_decal_cutout_no_cull";
    private static final String ENTITY_TRANSLUCENT_PATH = "pipeline/entity_translucent";
    private static final String ENTITY_TRANSLUCENT_CULL_PATH = "pipeline/entity_translucent_cull";
    private static final String ENTITY_TRANSLUCENT_EMISSIVE_PATH = "pipeline/entity_translucent_emissive";
    private static final String ARMOR_TRANSLUCENT_PATH = "pipeline/armor_translucent";
    // Depth bias is disabled for entity shadow casters.
    private static final float ENTITY_CASTER_DEPTH_BIAS_SCALE = 0.0F;
    private static final float ENTITY_CASTER_DEPTH_BIAS_CONSTANT = 0.0F;

    /**
     * These fields are null until ensureInitialized runs and null again after close. The lookups
     * test ENTITY_SOLID_CAST and ENTITY_SOLID_RECV to tell whether the set is built.
     */
    public static RenderPipeline ENTITY_SOLID_CAST;
    public static RenderPipeline ENTITY_CUTOUT_CAST;
    public static RenderPipeline ENTITY_TRANSLUCENT_CAST;
    public static RenderPipeline ENTITY_SOLID_RECV;
    public static RenderPipeline ENTITY_CUTOUT_RECV;
    public static RenderPipeline ENTITY_TRANSLUCENT_RECV;
    public static RenderPipeline ENTITY_TRANSLUCENT_CULL_RECV;
    public static RenderPipeline ENTITY_TRANSLUCENT_EMISSIVE_RECV;

    private EntityShadowPipelines() {
    }

    /**
     * Every caster shares the entity_shadow_depth shader, the default colour target, the shared
     * depth state and culling off, and the factory's caster core is applied after these settings.
     */
    private static RenderPipeline.Builder entityCasterBuilder(String location, DepthStencilState shadowCasterDepth) {
        RenderPipeline.Builder builder = SelvilinPipelineFactory.entity(location, "entity_shadow_depth")
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withDepthStencilState(shadowCasterDepth)
                .withCull(false);

        return SelvilinPipelineFactory.withEntityCasterCore(builder);
    }

    /**
     * Only the entity_shadow shader and the receiver core are set here, and each pipeline's
     * defines, blending and culling are added in ensureInitialized.
     */
    private static RenderPipeline.Builder entityReceiverBuilder(String location) {
        return SelvilinPipelineFactory.withEntityReceiverCore(SelvilinPipelineFactory.entity(location, "entity_shadow"));
    }

    /**
     * Entity receivers use the same cascade count as terrain, read from ShadowRenderer each time
     * this is called.
     */
    public static int getReceiverCascadeCount() {
        return ShadowRenderer.getMaxTerrainCascadeCount();
    }

    /**
     * Identity with the vanilla constant is tried first. Otherwise the location path must match
     * exactly, so a null pipeline or one without a location fails the path test. For example,
     * another instance whose path is pipeline/entity_cutout still matches ENTITY_CUTOUT_PATH.
     */
    private static boolean matchesPipeline(RenderPipeline pipeline, RenderPipeline vanillaPipeline, String locationPath) {
        if (pipeline == vanillaPipeline) {
            return true;
        }

        return pipeline != null
                && pipeline.getLocation() != null
                && locationPath.equals(pipeline.getLocation().getPath());
    }

    /**
     * Work is skipped only when all eight fields are set. If any one is null, every pipeline is
     * built again and all eight fields are reassigned.
     */
    public static void ensureInitialized() {
        if (ENTITY_SOLID_CAST != null
                && ENTITY_CUTOUT_CAST != null
                && ENTITY_TRANSLUCENT_CAST != null
                && ENTITY_SOLID_RECV != null
                && ENTITY_CUTOUT_RECV != null
                && ENTITY_TRANSLUCENT_RECV != null
                && ENTITY_TRANSLUCENT_CULL_RECV != null
                && ENTITY_TRANSLUCENT_EMISSIVE_RECV != null) {
            return;
        }

        // One depth state serves all three casters: the depth test passes on less-than-or-equal,
        // depth is written, and both bias values are zero.
        DepthStencilState shadowCasterDepth = new DepthStencilState(
                CompareOp.LESS_THAN_OR_EQUAL,
                true,
                ENTITY_CASTER_DEPTH_BIAS_CONSTANT,
                ENTITY_CASTER_DEPTH_BIAS_SCALE
        );

        ENTITY_SOLID_CAST = entityCasterBuilder("pipeline/entity_solid_cast", shadowCasterDepth)
                .build();

        // 0.1 is the threshold passed to the shader as ALPHA_CUTOUT, and every receiver except the
        // solid one uses the same value.
        ENTITY_CUTOUT_CAST = entityCasterBuilder("pipeline/entity_cutout_cast", shadowCasterDepth)
                .withShaderDefine("ALPHA_CUTOUT", 0.1F)
                .build();

        // Translucent casters use an alpha cutout, so anything above the threshold casts a solid shadow.
        ENTITY_TRANSLUCENT_CAST = entityCasterBuilder("pipeline/entity_translucent_cast", shadowCasterDepth)
                .withShaderDefine("ALPHA_CUTOUT", 0.1F)
                .withCull(false)
                .build();

        // The solid receiver adds no define and keeps the builder's colour target and culling.
        ENTITY_SOLID_RECV = entityReceiverBuilder("pipeline/entity_solid_recv")
                .build();

        // Culling is off, as in the no-cull entity and armour pipelines this receiver stands for,
        // so their back faces still show.
        ENTITY_CUTOUT_RECV = entityReceiverBuilder("pipeline/entity_cutout_recv")
                .withShaderDefine("ALPHA_CUTOUT", 0.1F)
                .withCull(false)
                .build();

        // This receiver blends with BlendFunction.TRANSLUCENT, turns culling off and adds
        // PER_FACE_LIGHTING. It serves both the entity and the armour translucent pipelines.
        ENTITY_TRANSLUCENT_RECV = entityReceiverBuilder("pipeline/entity_translucent_recv")
                .withShaderDefine("ALPHA_CUTOUT", 0.1F)
                .withShaderDefine("PER_FACE_LIGHTING")
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withCull(false)
                .build();

        // It is like the translucent receiver but without withCull(false) and without
        // PER_FACE_LIGHTING.
        ENTITY_TRANSLUCENT_CULL_RECV = entityReceiverBuilder("pipeline/entity_translucent_cull_recv")
                .withShaderDefine("ALPHA_CUTOUT", 0.1F)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .build();

        // It adds EMISSIVE to the translucent receiver's settings.
        ENTITY_TRANSLUCENT_EMISSIVE_RECV = entityReceiverBuilder("pipeline/entity_translucent_emissive_recv")
                .withShaderDefine("ALPHA_CUTOUT", 0.1F)
                .withShaderDefine("EMISSIVE")
                .withShaderDefine("PER_FACE_LIGHTING")
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withCull(false)
                .build();
    }

    public static void init() {
        ensureInitialized();
    }

    /**
     * Only the static references are cleared, and the next ensureInitialized call builds a fresh
     * set.
     */
    public static void close() {
        ENTITY_SOLID_CAST = null;
        ENTITY_CUTOUT_CAST = null;
        ENTITY_TRANSLUCENT_CAST = null;
        ENTITY_SOLID_RECV = null;
        ENTITY_CUTOUT_RECV = null;
        ENTITY_TRANSLUCENT_RECV = null;
        ENTITY_TRANSLUCENT_CULL_RECV = null;
        ENTITY_TRANSLUCENT_EMISSIVE_RECV = null;
    }

    /**
     * The input comes back unchanged before initialization. Each vanilla pipeline appears in only
     * one group, so the order of the checks does not change the result. For example,
     * RenderPipelines.ARMOR_TRANSLUCENT maps to ENTITY_TRANSLUCENT_RECV.
     */
    public static RenderPipeline getReceiverPipeline(RenderPipeline pipeline) {
        // ENTITY_SOLID_RECV is the marker that the receivers are built.
        if (ENTITY_SOLID_RECV == null) {
            return pipeline;
        }

        if (matchesPipeline(pipeline, RenderPipelines.ENTITY_SOLID, ENTITY_SOLID_PATH)
                || matchesPipeline(pipeline, RenderPipelines.ENTITY_SOLID_Z_OFFSET_FORWARD, ENTITY_SOLID_Z_OFFSET_FORWARD_PATH)) {
            return ENTITY_SOLID_RECV;
        }

        if (matchesPipeline(pipeline, RenderPipelines.ENTITY_CUTOUT, ENTITY_CUTOUT_PATH)
                || matchesPipeline(pipeline, RenderPipelines.ENTITY_CUTOUT_CULL, ENTITY_CUTOUT_CULL_PATH)
                || matchesPipeline(pipeline, RenderPipelines.ENTITY_CUTOUT_Z_OFFSET, ENTITY_CUTOUT_Z_OFFSET_PATH)
                || matchesPipeline(pipeline, RenderPipelines.ENTITY_CUTOUT_DISSOLVE, ENTITY_CUTOUT_DISSOLVE_PATH)
                || matchesPipeline(pipeline, RenderPipelines.ARMOR_CUTOUT_NO_CULL, ARMOR_CUTOUT_NO_CULL_PATH)
                || matchesPipeline(pipeline, RenderPipelines.ARMOR_DECAL_CUTOUT_NO_CULL, ARMOR_DECAL_CUTOUT_NO_CULL_PATH)) {
            // All supported cutout variants share the cutout receiver.
            return ENTITY_CUTOUT_RECV;
        }

        if (matchesPipeline(pipeline, RenderPipelines.ENTITY_TRANSLUCENT, ENTITY_TRANSLUCENT_PATH)
                || matchesPipeline(pipeline, RenderPipelines.ARMOR_TRANSLUCENT, ARMOR_TRANSLUCENT_PATH)) {
            return ENTITY_TRANSLUCENT_RECV;
        }

        if (matchesPipeline(pipeline, RenderPipelines.ENTITY_TRANSLUCENT_CULL, ENTITY_TRANSLUCENT_CULL_PATH)) {
            return ENTITY_TRANSLUCENT_CULL_RECV;
        }

        if (matchesPipeline(pipeline, RenderPipelines.ENTITY_TRANSLUCENT_EMISSIVE, ENTITY_TRANSLUCENT_EMISSIVE_PATH)) {
            return ENTITY_TRANSLUCENT_EMISSIVE_RECV;
        }

        // Unmapped entity pipelines are returned unchanged.
        return pipeline;
    }

    /**
     * Null comes back before initialization as well as for unmapped pipelines. Casters are coarser
     * than receivers: every translucent variant, the culled and emissive ones included, shares
     * ENTITY_TRANSLUCENT_CAST. For example, RenderPipelines.ENTITY_TRANSLUCENT_EMISSIVE gives
     * ENTITY_TRANSLUCENT_CAST here but ENTITY_TRANSLUCENT_EMISSIVE_RECV from getReceiverPipeline.
     */
    public static RenderPipeline getCasterPipeline(RenderPipeline pipeline) {
        if (ENTITY_SOLID_CAST == null) {
            return null;
        }

        if (matchesPipeline(pipeline, RenderPipelines.ENTITY_SOLID, ENTITY_SOLID_PATH)
                || matchesPipeline(pipeline, RenderPipelines.ENTITY_SOLID_Z_OFFSET_FORWARD, ENTITY_SOLID_Z_OFFSET_FORWARD_PATH)) {
            return ENTITY_SOLID_CAST;
        }

        if (matchesPipeline(pipeline, RenderPipelines.ENTITY_CUTOUT, ENTITY_CUTOUT_PATH)
                || matchesPipeline(pipeline, RenderPipelines.ENTITY_CUTOUT_CULL, ENTITY_CUTOUT_CULL_PATH)
                || matchesPipeline(pipeline, RenderPipelines.ENTITY_CUTOUT_Z_OFFSET, ENTITY_CUTOUT_Z_OFFSET_PATH)
                || matchesPipeline(pipeline, RenderPipelines.ENTITY_CUTOUT_DISSOLVE, ENTITY_CUTOUT_DISSOLVE_PATH)
                || matchesPipeline(pipeline, RenderPipelines.ARMOR_CUTOUT_NO_CULL, ARMOR_CUTOUT_NO_CULL_PATH)
                || matchesPipeline(pipeline, RenderPipelines.ARMOR_DECAL_CUTOUT_NO_CULL, ARMOR_DECAL_CUTOUT_NO_CULL_PATH)) {
            return ENTITY_CUTOUT_CAST;
        }

        if (matchesPipeline(pipeline, RenderPipelines.ENTITY_TRANSLUCENT, ENTITY_TRANSLUCENT_PATH)
                || matchesPipeline(pipeline, RenderPipelines.ENTITY_TRANSLUCENT_CULL, ENTITY_TRANSLUCENT_CULL_PATH)
                || matchesPipeline(pipeline, RenderPipelines.ENTITY_TRANSLUCENT_EMISSIVE, ENTITY_TRANSLUCENT_EMISSIVE_PATH)
                || matchesPipeline(pipeline, RenderPipelines.ARMOR_TRANSLUCENT, ARMOR_TRANSLUCENT_PATH)) {
            return ENTITY_TRANSLUCENT_CAST;
        }

        // Unmapped pipelines cast no shadow.
        return null;
    }
}
