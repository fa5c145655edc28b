/*
 * Ping-pongs post passes between two screen-sized colour targets. begin copies the main target
 * into targetA and returns it, and output then alternates between targetA and targetB. For the
 * last pass output returns the main target, so the final effect writes straight to it; copyToMain
 * covers a chain that ends on an intermediate target. Both targets are rebuilt whenever the main
 * target's size changes.
 */
package com.selvilin.shaders.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;

public final class PostChain {
	private static final PostChain INSTANCE = new PostChain();

	private RenderTarget targetA;
	private RenderTarget targetB;
	private int width = -1;
	private int height = -1;

	private PostChain() {
	}

	public static PostChain get() {
		return INSTANCE;
	}

	public RenderTarget begin(RenderTarget mainTarget) {
		int targetWidth = Math.max(1, mainTarget.width);
		int targetHeight = Math.max(1, mainTarget.height);
		ensureTargets(targetWidth, targetHeight);
		copy(mainTarget, targetA, targetWidth, targetHeight);
		return targetA;
	}

	/**
	 * Example with three passes: source A gives B (remaining 3), B gives A (remaining 2), then
	 * main (remaining 1). Any source other than targetA, the main target included, yields targetA.
	 */
	public RenderTarget output(RenderTarget currentSource, RenderTarget mainTarget, int remainingPasses) {
		if (remainingPasses <= 1) {
			return mainTarget;
		}
		return currentSource == targetA ? targetB : targetA;
	}

	public void copyToMain(RenderTarget source, RenderTarget mainTarget) {
		if (source == mainTarget) {
			return;
		}
		copy(source, mainTarget, Math.max(1, mainTarget.width), Math.max(1, mainTarget.height));
	}

	public void close() {
		if (targetA != null) {
			targetA.destroyBuffers();
			targetA = null;
		}
		if (targetB != null) {
			targetB.destroyBuffers();
			targetB = null;
		}
		width = -1;
		height = -1;
	}

	/**
	 * Reallocates only when a target is missing or the size differs; close frees the old pair and
	 * resets the cached size before the new pair is made.
	 */
	private void ensureTargets(int width, int height) {
		if (targetA != null && targetB != null && this.width == width && this.height == height) {
			return;
		}

		close();
		this.width = width;
		this.height = height;
		targetA = ShaderRenderTargets.color(width, height).allocate();
		ShaderRenderTargets.color(width, height).prepare(targetA);
		targetB = ShaderRenderTargets.color(width, height).allocate();
		ShaderRenderTargets.color(width, height).prepare(targetB);
	}

	/**
	 * Depth is copied only when both targets have depth textures; callers pass a size clamped to
	 * at least 1.
	 */
	private void copy(RenderTarget source, RenderTarget target, int width, int height) {
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		try {
			encoder.copyTextureToTexture(source.getColorTexture(), target.getColorTexture(), 0, 0, 0, 0, 0, width, height);
			if (source.getDepthTexture() != null && target.getDepthTexture() != null) {
				encoder.copyTextureToTexture(source.getDepthTexture(), target.getDepthTexture(), 0, 0, 0, 0, 0, width, height);
			}
		} finally {
			encoder.submit();
		}
	}
}
