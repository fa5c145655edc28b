// Stand-in for Minecraft's RenderPipelines: the vanilla pipelines the frame draws with and the mod
// maps from, built from shared snippets (terrain, entity, post-processing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public class RenderPipelines {
    /** Position, colour, uv and light: 28 bytes, for blocks and the stand-in's entity boxes. */
    private static final VertexFormat BLOCK_FORMAT = new VertexFormat(28);

    private static final RenderPipeline.Snippet TERRAIN_SNIPPET = RenderPipeline.builder()
        .withVertexShader(id("core/terrain"))
        .withFragmentShader(id("core/terrain"))
        .withVertexFormat(BLOCK_FORMAT)
        .withBindGroupLayout(BindGroupLayout.builder()
            .withSampler("Sampler0")
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .withUniform("Fog", UniformType.UNIFORM_BUFFER)
            .withUniform("ChunkSection", UniformType.UNIFORM_BUFFER)
            .build())
        .buildSnippet();
    private static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder()
        .withVertexShader(id("core/entity"))
        .withFragmentShader(id("core/entity"))
        .withVertexFormat(BLOCK_FORMAT)
        .withBindGroupLayout(BindGroupLayout.builder()
            .withSampler("Sampler0")
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .withUniform("Fog", UniformType.UNIFORM_BUFFER)
            .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
            .build())
        .buildSnippet();
    /** Post passes draw one full-screen triangle without vertices. */
    public static final RenderPipeline.Snippet POST_PROCESSING_SNIPPET = RenderPipeline.builder()
        .withVertexFormat(new VertexFormat(0))
        .buildSnippet();

    /**
     * The three terrain pipelines here, like all the entity ones below, share one snippet and
     * differ only in location, so cutout, translucent, cull, z-offset and emissive variants draw
     * alike; in Minecraft these pipelines differ in blending, alpha cutout, face culling and depth
     * bias.
     */
    public static final RenderPipeline SOLID_TERRAIN = terrain("solid_terrain");
    public static final RenderPipeline CUTOUT_TERRAIN = terrain("cutout_terrain");
    public static final RenderPipeline TRANSLUCENT_TERRAIN = terrain("translucent_terrain");
    public static final RenderPipeline ENTITY_SOLID = entity("entity_solid");
    public static final RenderPipeline ENTITY_SOLID_Z_OFFSET_FORWARD = entity("entity_solid_offset_forward");
    public static final RenderPipeline ENTITY_CUTOUT = entity("entity_cutout");
    public static final RenderPipeline ENTITY_CUTOUT_CULL = entity("entity_cutout_cull");
    public static final RenderPipeline ENTITY_CUTOUT_Z_OFFSET = entity("entity_cutout_z_offset");
    public static final RenderPipeline ENTITY_CUTOUT_DISSOLVE = entity("entity_cutout_dissolve");
    public static final RenderPipeline ARMOR_CUTOUT_NO_CULL = entity("armor_cutout_no_cull");
    public static final RenderPipeline ARMOR_DECAL_CUTOUT_NO_CULL = entity("armor_decal_cutout_no_cull");
    public static final RenderPipeline ENTITY_TRANSLUCENT = entity("entity_translucent");
    public static final RenderPipeline ENTITY_TRANSLUCENT_CULL = entity("entity_translucent_cull");
    public static final RenderPipeline ENTITY_TRANSLUCENT_EMISSIVE = entity("entity_translucent_emissive");
    public static final RenderPipeline ARMOR_TRANSLUCENT = entity("armor_translucent");
    public static final RenderPipeline CLOUDS = RenderPipeline.builder()
        .withLocation(id("pipeline/clouds"))
        .withVertexShader(id("core/rendertype_clouds"))
        .withFragmentShader(id("core/rendertype_clouds"))
        .withBindGroupLayout(BindGroupLayout.builder()
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .withUniform("Fog", UniformType.UNIFORM_BUFFER)
            .withUniform("CloudInfo", UniformType.UNIFORM_BUFFER)
            .build())
        .build();

    private RenderPipelines() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }

    private static RenderPipeline terrain(String name) {
        return RenderPipeline.builder(TERRAIN_SNIPPET).withLocation(id("pipeline/" + name)).build();
    }

    private static RenderPipeline entity(String name) {
        return RenderPipeline.builder(ENTITY_SNIPPET).withLocation(id("pipeline/" + name)).build();
    }
}
