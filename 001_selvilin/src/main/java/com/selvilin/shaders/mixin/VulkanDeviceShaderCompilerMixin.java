/*
 * Sends pipelines whose vertex or fragment shader lives in the selvilin namespace through a
 * separate build inside VulkanDevice. Source text comes from the device's default source, the
 * shader manager or the classpath, and includes are resolved from the classpath. Defines are
 * injected, NativeShaderCompiler turns each stage into an intermediary module, and the device's
 * GlslCompiler and VulkanRenderPipeline.compile finish the build. Results go into the device's own
 * pipeline cache. A missing source or a thrown exception yields a placeholder pipeline with zero
 * handles instead of null or an error.
 */
package com.selvilin.shaders.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.blaze3d.shaders.ShaderSource;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.vulkan.VulkanBindGroupLayout;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;
import com.mojang.blaze3d.vulkan.glsl.GlslCompiler;
import com.mojang.blaze3d.vulkan.glsl.IntermediaryShaderModule;
import com.mojang.logging.LogUtils;
import com.selvilin.shaders.runtime.NativeShaderCompiler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VulkanDevice.class)
public abstract class VulkanDeviceShaderCompilerMixin {
    @Unique
    private static final Logger SELVILIN_LOGGER = LogUtils.getLogger();

    /**
     * The device's cache keyed by RenderPipeline; this code reads it and writes it directly.
     */
    @Shadow @Final private Map<RenderPipeline, VulkanRenderPipeline> pipelineCache;
    @Shadow @Final private ShaderSource defaultShaderSource;
    @Shadow @Final private GlslCompiler glslCompiler;

    // Pipelines using a shader from the "selvilin" namespace are compiled here instead of the vanilla path.
    @Inject(
            method = "getOrCompilePipeline",
            at = @At("HEAD"),
            cancellable = true)
    private void selvilin$compileSelvilinPipeline(RenderPipeline pipeline, CallbackInfoReturnable<VulkanRenderPipeline> cir) {
        // A single shader in the selvilin namespace, vertex or fragment, is enough to take over.
        // Vanilla compilation runs only when neither shader is in that namespace.
        if (!"selvilin".equals(pipeline.getVertexShader().getNamespace())
                && !"selvilin".equals(pipeline.getFragmentShader().getNamespace())) {
            return;
        }

        // A hit is returned as it is, including a placeholder stored after an earlier failure, so
        // a pipeline that failed once is not compiled again while it stays cached.
        VulkanRenderPipeline cached = this.pipelineCache.get(pipeline);
        if (cached != null) {
            cir.setReturnValue(cached);
            return;
        }

        // The double cast is needed because the mixin class is not declared as a VulkanDevice;
        // once the mixin is applied, this instance is one.
        VulkanDevice device = (VulkanDevice) (Object) this;
        VulkanRenderPipeline compiled = this.selvilin$compile(device, pipeline);
        // The result is stored whether the build succeeded or produced the placeholder, then
        // returned in place of the vanilla result.
        this.pipelineCache.put(pipeline, compiled);
        cir.setReturnValue(compiled);
    }

    @Unique
    private VulkanRenderPipeline selvilin$compile(VulkanDevice device, RenderPipeline pipeline) {
        // The native compiler lives only for this build; try-with-resources closes it on success,
        // on early return and on exception alike.
        try (NativeShaderCompiler compiler = new NativeShaderCompiler()) {
            String vertexSource = this.selvilin$shaderSource(pipeline.getVertexShader(), ShaderType.VERTEX);
            String fragmentSource = this.selvilin$shaderSource(pipeline.getFragmentShader(), ShaderType.FRAGMENT);
            // A shader found nowhere gives a placeholder without a log entry, unlike the exception
            // path below.
            if (vertexSource == null || fragmentSource == null) {
                return selvilin$invalidPipeline(device, pipeline);
            }

            // Both stages get the same defines, and the text is left untouched when the pipeline
            // declares none.
            if (!pipeline.getShaderDefines().isEmpty()) {
                vertexSource = GlslPreprocessor.injectDefines(vertexSource, pipeline.getShaderDefines());
                fragmentSource = GlslPreprocessor.injectDefines(fragmentSource, pipeline.getShaderDefines());
            }

            IntermediaryShaderModule vertexModule = compiler.compile(
                    pipeline.getVertexShader().toDebugFileName(),
                    vertexSource,
                    ShaderType.VERTEX);
            IntermediaryShaderModule fragmentModule = compiler.compile(
                    pipeline.getFragmentShader().toDebugFileName(),
                    fragmentSource,
                    ShaderType.FRAGMENT);

            // The device's compiler turns the two intermediary modules into final stage modules
            // and a layout, which VulkanRenderPipeline.compile consumes.
            GlslCompiler.CompiledModules modules = this.glslCompiler.compile(device, pipeline, vertexModule, fragmentModule);
            return VulkanRenderPipeline.compile(device, modules.layout(), pipeline, modules.vertex(), modules.fragment());
        } catch (Exception exception) {
            SELVILIN_LOGGER.error("Failed to compile Selvilin pipeline {}", pipeline.getLocation(), exception);
            return selvilin$invalidPipeline(device, pipeline);
        }
    }

    // Looks the shader up in the default source, then the shader manager, then the classpath.
    @Unique
    private String selvilin$shaderSource(Identifier shaderId, ShaderType shaderType) {
        String source = this.defaultShaderSource.get(shaderId, shaderType);
        if (source != null) {
            return source;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Covers the case of no client instance or no shader manager yet; either one falls through
        // to the classpath lookup.
        ShaderManager shaderManager = minecraft == null ? null : minecraft.getShaderManager();
        if (shaderManager != null) {
            source = shaderManager.getShader(shaderId, shaderType);
            if (source != null) {
                return source;
            }
        }

        return selvilin$classpathShader(shaderId, shaderType);
    }

    @Unique
    private static String selvilin$classpathShader(Identifier shaderId, ShaderType shaderType) {
        // Every type other than FRAGMENT uses .vsh. For example, selvilin:sky as a fragment shader
        // resolves to assets/selvilin/shaders/sky.fsh.
        String extension = shaderType == ShaderType.FRAGMENT ? ".fsh" : ".vsh";
        String resourcePath = "assets/" + shaderId.getNamespace() + "/shaders/" + shaderId.getPath() + extension;
        String source = selvilin$classpathText(resourcePath);
        if (source == null) {
            return null;
        }

        // Imports are resolved only from the classpath include folder, and one that cannot be
        // found contributes an empty string, so its line drops out and preprocessing goes on. The
        // processed pieces are then joined with no separator.
        GlslPreprocessor preprocessor = new GlslPreprocessor() {
            @Override
            public String applyImport(boolean local, String name) {
                String include = selvilin$classpathInclude(name);
                return include == null ? "" : include;
            }
        };
        return String.join("", preprocessor.process(source));
    }

    @Unique
    private static String selvilin$classpathInclude(String name) {
        // An import must have the form namespace:path with both parts non-empty, split at the
        // first colon. For example, selvilin:fog.glsl maps to
        // assets/selvilin/shaders/include/fog.glsl.
        int separator = name.indexOf(':');
        // Rejects a name with no colon (index -1), a leading colon such as ":fog.glsl" (index 0)
        // or a trailing one such as "selvilin:"; the path part may itself contain further colons.
        if (separator <= 0 || separator == name.length() - 1) {
            return null;
        }

        String namespace = name.substring(0, separator);
        String path = name.substring(separator + 1);
        return selvilin$classpathText("assets/" + namespace + "/shaders/include/" + path);
    }

    @Unique
    private static String selvilin$classpathText(String resourcePath) {
        // Prefers the thread's context loader and falls back to the loader of this class when the
        // thread has none.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = VulkanDeviceShaderCompilerMixin.class.getClassLoader();
        }

        // A missing resource yields a null stream, which try-with-resources accepts without
        // closing it; that case and a read error both return null, and the text is decoded as
        // UTF-8.
        try (InputStream stream = classLoader.getResourceAsStream(resourcePath)) {
            return stream == null ? null : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            return null;
        }
    }

    @Unique
    private static VulkanRenderPipeline selvilin$invalidPipeline(VulkanDevice device, RenderPipeline pipeline) {
        // Every handle is zero and the layout is INVALID_LAYOUT, giving callers a pipeline object
        // that carries no compiled shaders.
        return new VulkanRenderPipeline(pipeline, device, 0L, 0L, 0L, VulkanBindGroupLayout.INVALID_LAYOUT, 0L, 0L);
    }
}
