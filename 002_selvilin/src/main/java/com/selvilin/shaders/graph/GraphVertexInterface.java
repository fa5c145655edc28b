/*
 * Records the vertex attribute names of a pipeline's vertex format bindings for a shader module on
 * the current thread, then rewrites each SPIR-V input's location to that attribute's position in
 * the list. The caller must call bind before apply on the same thread, and close removes the entry
 * again. Modules are matched by identity, not equals.
 */
package com.selvilin.shaders.graph;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vulkan.glsl.IntermediaryShaderModule;
import com.selvilin.shaders.mixin.GraphSpvVariableAccessor;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class GraphVertexInterface implements AutoCloseable {
	// Vertex attribute names bound per shader module on the current thread
	private static final ThreadLocal<Map<IntermediaryShaderModule, List<String>>> ACTIVE =
			ThreadLocal.withInitial(IdentityHashMap::new);

	private final IntermediaryShaderModule module;

	GraphVertexInterface(IntermediaryShaderModule module, List<String> names) {
		this.module = module;
		// Any earlier entry for the same module on this thread is replaced.
		ACTIVE.get().put(module, names);
	}

	public static GraphVertexInterface bind(IntermediaryShaderModule module, RenderPipeline pipeline) {
		List<String> names = new ArrayList<>();
		// Names from all bindings are joined in order and null bindings are skipped, so indices
		// run across bindings: bindings [Position, Color] and [UV0] give UV0 location 2.
		for (VertexFormat binding : pipeline.getVertexFormatBindings()) {
			if (binding != null) {
				binding.getElements().forEach(element -> names.add(element.name()));
			}
		}
		return new GraphVertexInterface(module, names);
	}

	public static void apply(IntermediaryShaderModule module) {
		List<String> names = ACTIVE.get().get(module);
		// Modules with no binding on this thread keep their SPIR-V unchanged.
		if (names == null) return;

		// Rewrite each input's location word in the SPIR-V to the attribute's index in the bound formats
		IntBuffer words = module.spirv().asIntBuffer();
		for (Object variable : module.inputs()) {
			GraphSpvVariableAccessor input = (GraphSpvVariableAccessor) variable;
			// indexOf returns the first match, so a duplicate name maps to its earliest position.
			int location = names.indexOf(input.selvilin$name());
			if (location < 0) {
				throw new IllegalArgumentException("Missing vertex attribute " + input.selvilin$name());
			}
			// The absolute put writes through the IntBuffer view into the module's SPIR-V bytes.
			words.put(input.selvilin$locationOffset(), location);
		}
	}

	@Override
	public void close() {
		ACTIVE.get().remove(module);
		// Clearing the ThreadLocal once the map is empty drops this thread's map.
		if (ACTIVE.get().isEmpty()) ACTIVE.remove();
	}
}
