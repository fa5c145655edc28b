/*
 * Exposes the backend field of CommandEncoder through a generated getter, so mod code can reach
 * the encoder's backend object.
 */
package com.selvilin.client.mixin;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.CommandEncoderBackend;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CommandEncoder.class)
public interface CommandEncoderAccessor {

    @Accessor("backend")
    CommandEncoderBackend selvilin$getBackend();
}
