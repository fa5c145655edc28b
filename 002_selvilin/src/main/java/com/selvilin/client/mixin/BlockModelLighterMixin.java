/*
 * Applies a mixin to BlockModelLighter that declares no injections or members.
 */
package com.selvilin.client.mixin;

import net.minecraft.client.renderer.block.BlockModelLighter;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(BlockModelLighter.class)
public abstract class BlockModelLighterMixin {
}
