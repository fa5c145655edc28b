/*
 * Helpers for building render pipelines. terrain and entity start from the vanilla terrain or
 * entity snippet, taken through an accessor, and set the location and shaders under the mod's id
 * namespace, with a "core/" prefix on each shader. Each with...Core method then adds one of the
 * prebuilt bind group layouts. The layouts are static finals built once when the class loads and
 * shared by every pipeline that uses them.
 */
package com.selvilin.client.render;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.selvilin.client.mixin.RenderPipelinesAccessor;

public final class SelvilinPipelineFactory {
	/**
	 * Terrain without shadows gets only the wave uniforms.
	 */
	private static final BindGroupLayout TERRAIN_CORE_LAYOUT = BindGroupLayout.builder()
		.withUniform(SelvilinRenderBindings.WAVE_UNIFORMS, UniformType.UNIFORM_BUFFER)
		.build();
	/**
	 * Shadow-casting terrain needs the shadow matrices and the wave uniforms.
	 */
	private static final BindGroupLayout TERRAIN_SHADOW_CASTER_CORE_LAYOUT = BindGroupLayout.builder()
		.withUniform(SelvilinRenderBindings.SHADOW_MATRICES, UniformType.UNIFORM_BUFFER)
		.withUniform(SelvilinRenderBindings.WAVE_UNIFORMS, UniformType.UNIFORM_BUFFER)
		.build();
	/**
	 * Shadow-receiving terrain samples the three cascade depth maps, the held-light and entity
	 * shadow depth maps, and reads the cascade splits, the scene light block and the wave
	 * uniforms.
	 */
	private static final BindGroupLayout TERRAIN_SHADOW_RECEIVER_CORE_LAYOUT = BindGroupLayout.builder()
		.withSampler(SelvilinRenderBindings.TERRAIN_SHADOW_DEPTH_SAMPLER_0)
		.withSampler(SelvilinRenderBindings.TERRAIN_SHADOW_DEPTH_SAMPLER_1)
		.withSampler(SelvilinRenderBindings.TERRAIN_SHADOW_DEPTH_SAMPLER_2)
		.withSampler(SelvilinRenderBindings.HELD_LIGHT_SHADOW_DEPTH_SAMPLER)
		.withSampler(SelvilinRenderBindings.ENTITY_SHADOW_DEPTH_SAMPLER)
		.withUniform(SelvilinRenderBindings.TERRAIN_SHADOW_SPLITS, UniformType.UNIFORM_BUFFER)
		.withUniform(SelvilinRenderBindings.SCENE_LIGHT_UNIFORMS, UniformType.UNIFORM_BUFFER)
		.withUniform(SelvilinRenderBindings.WAVE_UNIFORMS, UniformType.UNIFORM_BUFFER)
		.build();
	/**
	 * Water without shadows reads the scene color and depth behind it, plus the wave and scene
	 * light uniforms.
	 */
	private static final BindGroupLayout WATER_TERRAIN_CORE_LAYOUT = BindGroupLayout.builder()
		.withSampler(SelvilinRenderBindings.WATER_SCENE_COLOR_SAMPLER)
		.withSampler(SelvilinRenderBindings.WATER_SCENE_DEPTH_SAMPLER)
		.withUniform(SelvilinRenderBindings.WAVE_UNIFORMS, UniformType.UNIFORM_BUFFER)
		.withUniform(SelvilinRenderBindings.SCENE_LIGHT_UNIFORMS, UniformType.UNIFORM_BUFFER)
		.build();
	/**
	 * Starts with the same four entries as the plain water layout, then adds the five shadow
	 * samplers and the cascade splits.
	 */
	private static final BindGroupLayout WATER_TERRAIN_SHADOWED_CORE_LAYOUT = BindGroupLayout.builder()
		.withSampler(SelvilinRenderBindings.WATER_SCENE_COLOR_SAMPLER)
		.withSampler(SelvilinRenderBindings.WATER_SCENE_DEPTH_SAMPLER)
		.withUniform(SelvilinRenderBindings.WAVE_UNIFORMS, UniformType.UNIFORM_BUFFER)
		.withUniform(SelvilinRenderBindings.SCENE_LIGHT_UNIFORMS, UniformType.UNIFORM_BUFFER)
		.withSampler(SelvilinRenderBindings.TERRAIN_SHADOW_DEPTH_SAMPLER_0)
		.withSampler(SelvilinRenderBindings.TERRAIN_SHADOW_DEPTH_SAMPLER_1)
		.withSampler(SelvilinRenderBindings.TERRAIN_SHADOW_DEPTH_SAMPLER_2)
		.withSampler(SelvilinRenderBindings.HELD_LIGHT_SHADOW_DEPTH_SAMPLER)
		.withSampler(SelvilinRenderBindings.ENTITY_SHADOW_DEPTH_SAMPLER)
		.withUniform(SelvilinRenderBindings.TERRAIN_SHADOW_SPLITS, UniformType.UNIFORM_BUFFER)
		.build();
	/**
	 * Entity shadow casting binds only the entity shadow matrices.
	 */
	private static final BindGroupLayout ENTITY_CASTER_CORE_LAYOUT = BindGroupLayout.builder()
		.withUniform(SelvilinRenderBindings.ENTITY_SHADOW_MATRICES, UniformType.UNIFORM_BUFFER)
		.build();
	/**
	 * Adds the overlay sampler and entity shadow matrices to the shadow inputs. Unlike the terrain
	 * receiver layout, it has no wave uniforms.
	 */
	private static final BindGroupLayout ENTITY_RECEIVER_CORE_LAYOUT = BindGroupLayout.builder()
		.withSampler(SelvilinRenderBindings.OVERLAY_SAMPLER)
		.withSampler(SelvilinRenderBindings.TERRAIN_SHADOW_DEPTH_SAMPLER_0)
		.withSampler(SelvilinRenderBindings.TERRAIN_SHADOW_DEPTH_SAMPLER_1)
		.withSampler(SelvilinRenderBindings.TERRAIN_SHADOW_DEPTH_SAMPLER_2)
		.withSampler(SelvilinRenderBindings.HELD_LIGHT_SHADOW_DEPTH_SAMPLER)
		.withSampler(SelvilinRenderBindings.ENTITY_SHADOW_DEPTH_SAMPLER)
		.withUniform(SelvilinRenderBindings.TERRAIN_SHADOW_SPLITS, UniformType.UNIFORM_BUFFER)
		.withUniform(SelvilinRenderBindings.ENTITY_SHADOW_MATRICES, UniformType.UNIFORM_BUFFER)
		.withUniform(SelvilinRenderBindings.SCENE_LIGHT_UNIFORMS, UniformType.UNIFORM_BUFFER)
		.build();

	private SelvilinPipelineFactory() {
	}

	/**
	 * The same shader name is used for both stages, so terrain("x", "water") uses core/water for
	 * vertex and fragment.
	 */
	public static RenderPipeline.Builder terrain(String location, String shader) {
		return terrain(location, shader, shader);
	}

	public static RenderPipeline.Builder terrain(String location, String vertexShader, String fragmentShader) {
		return RenderPipeline.builder(RenderPipelinesAccessor.getTerrainSnippet())
			.withLocation(SelvilinRenderBindings.id(location))
			.withVertexShader(SelvilinRenderBindings.id("core/" + vertexShader))
			.withFragmentShader(SelvilinRenderBindings.id("core/" + fragmentShader));
	}

	public static RenderPipeline.Builder entity(String location, String shader) {
		return entity(location, shader, shader);
	}

	public static RenderPipeline.Builder entity(String location, String vertexShader, String fragmentShader) {
		return RenderPipeline.builder(RenderPipelinesAccessor.getEntitySnippet())
			.withLocation(SelvilinRenderBindings.id(location))
			.withVertexShader(SelvilinRenderBindings.id("core/" + vertexShader))
			.withFragmentShader(SelvilinRenderBindings.id("core/" + fragmentShader));
	}

	public static RenderPipeline.Builder withTerrainCore(RenderPipeline.Builder builder) {
		return builder.withBindGroupLayout(TERRAIN_CORE_LAYOUT);
	}

	public static RenderPipeline.Builder withTerrainShadowCasterCore(RenderPipeline.Builder builder) {
		return builder.withBindGroupLayout(TERRAIN_SHADOW_CASTER_CORE_LAYOUT);
	}

	public static RenderPipeline.Builder withTerrainShadowReceiverCore(RenderPipeline.Builder builder) {
		return builder.withBindGroupLayout(TERRAIN_SHADOW_RECEIVER_CORE_LAYOUT);
	}

	/**
	 * The flag picks the shadowed or unshadowed water layout, so the water shader must match the
	 * flag given.
	 */
	public static RenderPipeline.Builder withWaterTerrainCore(RenderPipeline.Builder builder, boolean shadows) {
		return builder.withBindGroupLayout(shadows ? WATER_TERRAIN_SHADOWED_CORE_LAYOUT : WATER_TERRAIN_CORE_LAYOUT);
	}

	public static RenderPipeline.Builder withEntityCasterCore(RenderPipeline.Builder builder) {
		return builder.withBindGroupLayout(ENTITY_CASTER_CORE_LAYOUT);
	}

	/**
	 * Use this with builders started by entity, since the layout includes the entity shadow
	 * matrices and overlay sampler.
	 */
	public static RenderPipeline.Builder withEntityReceiverCore(RenderPipeline.Builder builder) {
		return builder.withBindGroupLayout(ENTITY_RECEIVER_CORE_LAYOUT);
	}
}
