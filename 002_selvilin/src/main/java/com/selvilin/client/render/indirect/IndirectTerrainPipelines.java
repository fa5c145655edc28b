/*
 * Builds three indirect terrain pipelines once and keeps two identity-based records: a map from a
 * source pipeline to the pipeline the indirect path should use, and a set of every pipeline that
 * counts as an indirect variant. ensureInitialized must run before getIndirectVariant can find
 * anything for the vanilla solid, cutout and translucent terrain pipelines.
 * registerSelvilinPipelines adds Selvilin's own terrain, shadow and water pipelines, each mapped
 * to itself. All lookups compare by reference, so only the exact registered instances match.
 */
package com.selvilin.client.render.indirect;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.selvilin.client.mixin.RenderPipelinesAccessor;
import com.selvilin.client.render.SelvilinRenderBindings;
import com.selvilin.client.render.shadow.ShadowPipelines;
import com.selvilin.client.render.terrain.TerrainWindPipelines;
import com.selvilin.client.render.water.WaterPipelines;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.RenderPipelines;

/**
 * RenderPipeline variants that support Vulkan-side indirect terrain rendering.
 *
 * Each variant uses Minecraft's terrain snippet plus the Selvilin wave uniforms.
 */
public final class IndirectTerrainPipelines {
    /**
     * These stay null until ensureInitialized runs.
     */
    public static RenderPipeline INDIRECT_SOLID;
    public static RenderPipeline INDIRECT_CUTOUT;
    public static RenderPipeline INDIRECT_TRANSLUCENT;

    /**
     * Identity keys mean an equal but distinct pipeline object finds no variant.
     */
    private static final Map<RenderPipeline, RenderPipeline> VARIANT_MAP = new IdentityHashMap<>();
    private static final Set<RenderPipeline> INDIRECT_VARIANTS =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private static boolean initialized = false;

    private IndirectTerrainPipelines() {
    }

    public static void ensureInitialized() {
        // The flag is set before any build, so repeated calls return at once and the pipelines are
        // built only once.
        if (initialized) return;
        initialized = true;

        // All three variants share the terrain snippet and one vertex and fragment shader pair.
        // They differ only in location, ALPHA_CUTOUT define and blending: solid sets neither,
        // cutout passes 0.5, and translucent passes 0.01 and adds translucent blending.
        RenderPipeline.Builder solidBuilder = RenderPipeline.builder(RenderPipelinesAccessor.getTerrainSnippet())
                .withLocation(SelvilinRenderBindings.id("pipeline/indirect_solid_terrain"))
                .withVertexShader(SelvilinRenderBindings.id("core/indirect_terrain"))
                .withFragmentShader(SelvilinRenderBindings.id("core/indirect_terrain"));
        // withWaveUniforms is applied to each builder before build, so every variant carries the
        // wave uniforms.
        INDIRECT_SOLID = SelvilinRenderBindings.withWaveUniforms(solidBuilder).build();

        RenderPipeline.Builder cutoutBuilder = RenderPipeline.builder(RenderPipelinesAccessor.getTerrainSnippet())
                .withLocation(SelvilinRenderBindings.id("pipeline/indirect_cutout_terrain"))
                .withVertexShader(SelvilinRenderBindings.id("core/indirect_terrain"))
                .withFragmentShader(SelvilinRenderBindings.id("core/indirect_terrain"))
                .withShaderDefine("ALPHA_CUTOUT", 0.5f);
        INDIRECT_CUTOUT = SelvilinRenderBindings.withWaveUniforms(cutoutBuilder).build();

        RenderPipeline.Builder translucentBuilder = RenderPipeline.builder(RenderPipelinesAccessor.getTerrainSnippet())
                .withLocation(SelvilinRenderBindings.id("pipeline/indirect_translucent_terrain"))
                .withVertexShader(SelvilinRenderBindings.id("core/indirect_terrain"))
                .withFragmentShader(SelvilinRenderBindings.id("core/indirect_terrain"))
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withShaderDefine("ALPHA_CUTOUT", 0.01f);
        INDIRECT_TRANSLUCENT = SelvilinRenderBindings.withWaveUniforms(translucentBuilder).build();

        // Keys are the vanilla terrain pipelines. Any other pipeline finds a variant only if
        // registerSelvilinPipelines added it.
        VARIANT_MAP.put(RenderPipelines.SOLID_TERRAIN, INDIRECT_SOLID);
        VARIANT_MAP.put(RenderPipelines.CUTOUT_TERRAIN, INDIRECT_CUTOUT);
        VARIANT_MAP.put(RenderPipelines.TRANSLUCENT_TERRAIN, INDIRECT_TRANSLUCENT);
        // Recording the built variants lets isIndirectVariant recognise a pipeline that is already
        // indirect.
        INDIRECT_VARIANTS.add(INDIRECT_SOLID);
        INDIRECT_VARIANTS.add(INDIRECT_CUTOUT);
        INDIRECT_VARIANTS.add(INDIRECT_TRANSLUCENT);
    }

    /**
     * Marks existing Selvilin terrain pipelines as already compatible with indirect
     * rendering by registering each one as its own indirect variant.
     */
    public static void registerSelvilinPipelines() {
        // registerSelf skips nulls, so any pipeline not yet built when this runs is left out; it
        // must run after those pipelines exist.
        registerSelf(ShadowPipelines.TERRAIN_SOLID_RECV);
        registerSelf(ShadowPipelines.TERRAIN_CUTOUT_RECV);
        registerSelf(ShadowPipelines.SHADOW_SOLID);
        registerSelf(ShadowPipelines.SHADOW_CUTOUT);
        registerSelf(TerrainWindPipelines.SOLID);
        registerSelf(TerrainWindPipelines.CUTOUT);
        registerSelf(WaterPipelines.TAGGED_TRANSLUCENT_TERRAIN);
        registerSelf(WaterPipelines.TAGGED_TRANSLUCENT_TERRAIN_NO_SHADOWS);
    }

    private static void registerSelf(RenderPipeline pipeline) {
        if (pipeline == null) return;
        // With a self-mapping, getIndirectVariant hands back the same pipeline, so it is drawn
        // unchanged on the indirect path.
        VARIANT_MAP.put(pipeline, pipeline);
        INDIRECT_VARIANTS.add(pipeline);
    }

    public static RenderPipeline getIndirectVariant(RenderPipeline original) {
        // Returns null for any pipeline not registered, including the vanilla ones before
        // ensureInitialized.
        return VARIANT_MAP.get(original);
    }

    public static boolean isIndirectVariant(RenderPipeline pipeline) {
        // True for the three built variants and for every self-registered pipeline.
        return INDIRECT_VARIANTS.contains(pipeline);
    }
}
