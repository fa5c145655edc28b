// Stand-in for Blaze3D's RenderPipeline: a named description (shaders, defines, bind group layouts, vertex format);
// the device compiles it on first use. Blend, depth and cull state are taken but not drawn by the stand-in.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class RenderPipeline {
    private final Builder description;

    private RenderPipeline(Builder description) {
        this.description = description;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.apply(snippet.description);
        }
        return builder;
    }

    public @Nullable Identifier getLocation() {
        return this.description.location;
    }

    public @Nullable Identifier getVertexShader() {
        return this.description.vertexShader;
    }

    public @Nullable Identifier getFragmentShader() {
        return this.description.fragmentShader;
    }

    public Map<String, String> getShaderDefines() {
        return this.description.defines;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return this.description.layouts;
    }

    public @Nullable VertexFormat getVertexFormat() {
        return this.description.vertexFormat;
    }

    @Override
    public String toString() {
        return String.valueOf(this.description.location);
    }

    public record Snippet(Builder description) {
    }

    public static class Builder {
        private @Nullable Identifier location;
        private @Nullable Identifier vertexShader;
        private @Nullable Identifier fragmentShader;
        private @Nullable VertexFormat vertexFormat;
        private final List<BindGroupLayout> layouts = new ArrayList<>();
        private final Map<String, String> defines = new LinkedHashMap<>();

        private Builder apply(Builder other) {
            this.location = other.location != null ? other.location : this.location;
            this.vertexShader = other.vertexShader != null ? other.vertexShader : this.vertexShader;
            this.fragmentShader = other.fragmentShader != null ? other.fragmentShader : this.fragmentShader;
            this.vertexFormat = other.vertexFormat != null ? other.vertexFormat : this.vertexFormat;
            this.layouts.addAll(other.layouts);
            this.defines.putAll(other.defines);
            return this;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withVertexFormat(VertexFormat format) {
            this.vertexFormat = format;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            this.layouts.add(layout);
            return this;
        }

        public Builder withShaderDefine(String name) {
            this.defines.put(name, "");
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            this.defines.put(name, String.valueOf(value));
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            return this;
        }

        /**
         * The flag is dropped in this stub, while the game's builder keeps it for the built
         * pipeline.
         */
        public Builder withCull(boolean cull) {
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(new Builder().apply(this));
        }

        public RenderPipeline build() {
            return new RenderPipeline(new Builder().apply(this));
        }
    }
}
