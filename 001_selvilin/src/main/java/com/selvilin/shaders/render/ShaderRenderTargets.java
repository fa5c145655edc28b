/*
 * Builds the descriptor for the RGBA8 targets that PostChain allocates, sized from the arguments
 * and cleared to transparent black.
 */
package com.selvilin.shaders.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;

import org.joml.Vector4f;
import org.joml.Vector4fc;

public final class ShaderRenderTargets {
	private static final Vector4fc CLEAR = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);

	private ShaderRenderTargets() {
	}

	public static RenderTargetDescriptor color(int width, int height) {
		return new RenderTargetDescriptor(width, height, true, CLEAR, GpuFormat.RGBA8_UNORM);
	}
}
