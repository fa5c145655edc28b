/*
 * Exposes a SPIR-V variable's name and the word offset of its location, so
 * GraphVertexInterface.apply can rewrite input locations.
 */
package com.selvilin.shaders.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.mojang.blaze3d.vulkan.glsl.SpvVariable")
public interface GraphSpvVariableAccessor {
	@Accessor("name")
	String selvilin$name();

	@Accessor("locationOffset")
	int selvilin$locationOffset();
}
