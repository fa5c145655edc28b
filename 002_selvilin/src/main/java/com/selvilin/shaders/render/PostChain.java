/*
 * Holds two full-size color targets that post passes alternate between. begin() copies the main
 * color into targetA, output() picks where each pass writes, and copyToMain() copies the final
 * result back when it did not already land in main. Both targets are rebuilt together whenever the
 * main target's size changes.
 */
package com.selvilin.shaders.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.systems.CommandEncoder;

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

	public RenderTarget begin(CommandEncoder commandEncoder, RenderTarget mainTarget) {
		int targetWidth = Math.max(1, mainTarget.width);
		int targetHeight = Math.max(1, mainTarget.height);
		ensureTargets(targetWidth, targetHeight);
		copy(commandEncoder, mainTarget, targetA, targetWidth, targetHeight);
		return targetA;
	}

	/**
	 * With three passes starting from targetA, 3 remaining gives targetB, 2 gives targetA, and 1
	 * gives mainTarget. So the last pass writes main directly, and no pass writes the target it
	 * reads.
	 */
	public RenderTarget output(RenderTarget currentSource, RenderTarget mainTarget, int remainingPasses) {
		if (remainingPasses <= 1) {
			return mainTarget;
		}
		return currentSource == targetA ? targetB : targetA;
	}

	public void copyToMain(CommandEncoder commandEncoder, RenderTarget source, RenderTarget mainTarget) {
		// Nothing to copy when the last pass already wrote into main.
		if (source == mainTarget) {
			return;
		}
		copy(commandEncoder, source, mainTarget, Math.max(1, mainTarget.width), Math.max(1, mainTarget.height));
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

	private void ensureTargets(int width, int height) {
		if (targetA != null && targetB != null && this.width == width && this.height == height) {
			return;
		}
		// close() also resets the stored size to -1, so the new size is recorded after it.
		close();
		this.width = width;
		this.height = height;
		RenderTargetDescriptor descriptor = ShaderRenderTargets.colorOnly(width, height);
		targetA = descriptor.allocate();
		descriptor.prepare(targetA);
		targetB = descriptor.allocate();
		descriptor.prepare(targetB);
	}

	private void copy(CommandEncoder commandEncoder, RenderTarget source, RenderTarget target, int width, int height) {
		// Copies mip level 0 from origin to origin. The width and height come from the main
		// target, so both textures must be at least that large.
		commandEncoder.copyTextureToTexture(
				source.getColorTexture(),
				target.getColorTexture(),
				0,
				0,
				0,
				0,
				0,
				width,
				height
		);
	}
}
