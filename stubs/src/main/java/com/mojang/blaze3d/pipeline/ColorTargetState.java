// Stand-in for Blaze3D's ColorTargetState: a pipeline's color target blending (none by default).
package com.mojang.blaze3d.pipeline;

import org.jspecify.annotations.Nullable;

public record ColorTargetState(@Nullable BlendFunction blendFunction) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(null);
}
