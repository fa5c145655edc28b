#version 450
// Terrain shadow receiver: sunlight through the cascade (and entity) shadow maps, sky light in shadow, plus the held light.

layout(binding = 0) uniform sampler2D Sampler0;
layout(std140, binding = 2) uniform Fog {
    vec4 FogColor;
    float FogRenderDistanceStart;
    float FogRenderDistanceEnd;
    float FogEnvironmentalEnd;
    float FogSkyEnd;
};
layout(binding = 4) uniform sampler2D Sampler4; // cascade 0
layout(binding = 5) uniform sampler2D Sampler6; // cascade 1
layout(binding = 6) uniform sampler2D Sampler7; // cascade 2
layout(binding = 7) uniform sampler2D Sampler8; // held light
layout(binding = 8) uniform sampler2D Sampler9; // entity casters, in cascade 0's projection
layout(std140, binding = 9) uniform TerrainShadowSplits {
    mat4 CascadeProjView[3];
    vec4 CascadeParams[3];  // texel world size, receiver start, receiver end, active
    vec4 SplitShadowDir;    // xyz, receiver normal offset scale
    vec4 SplitShadowParams; // strength, sunlight warmth, night blend, transition
    vec4 SplitFlags;        // entity casters present, filter quality, 0, 0
};
layout(std140, binding = 10) uniform SceneLightUniforms {
    vec4 HeldLightPosRadius;     // camera-relative position, radius
    vec4 HeldLightColorStrength;
    vec4 SkyLightColor;          // rgb, 1
    vec4 HeldLightShadowRange;   // cascade 0 end, fade start, shadow active, 0
    mat4 HeldLightShadowProjView;
};

layout(location = 0) in vec4 vertexColor;
layout(location = 1) in vec2 texCoord0;
layout(location = 2) in float vertexDistance;
layout(location = 3) in vec3 worldPos;

layout(location = 0) out vec4 fragColor;

// 1 where nothing nearer to the light is in the depth map at pos, else 0.
float lit(sampler2D shadowMap, mat4 projView) {
    vec4 clip = projView * vec4(worldPos, 1.0);
    vec3 coord = clip.xyz / clip.w * 0.5 + 0.5;
    if (any(lessThan(coord, vec3(0.0))) || any(greaterThan(coord, vec3(1.0)))) {
        return 1.0;
    }
    return texture(shadowMap, coord.xy).r + 0.001 >= coord.z ? 1.0 : 0.0;
}

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
#ifdef ALPHA_CUTOUT
    if (color.a < ALPHA_CUTOUT) {
        discard;
    }
#endif
    float dist = length(worldPos);
    float sun = 1.0;
    if (CascadeParams[0].w > 0.0 && dist < CascadeParams[0].z) {
        sun = lit(Sampler4, CascadeProjView[0]) * (SplitFlags.x > 0.0 ? lit(Sampler9, CascadeProjView[0]) : 1.0);
    } else if (CascadeParams[1].w > 0.0 && dist < CascadeParams[1].z) {
        sun = lit(Sampler6, CascadeProjView[1]);
    } else if (CascadeParams[2].w > 0.0 && dist < CascadeParams[2].z) {
        sun = lit(Sampler7, CascadeProjView[2]);
    }
    vec3 light = mix(SkyLightColor.rgb * (1.0 - SplitShadowParams.x), vec3(1.0), sun);
    float held = HeldLightColorStrength.w * max(1.0 - length(HeldLightPosRadius.xyz - worldPos) / HeldLightPosRadius.w, 0.0);
    if (HeldLightShadowRange.z > 0.0) {
        held *= lit(Sampler8, HeldLightShadowProjView);
    }
    color.rgb *= light + HeldLightColorStrength.rgb * held;
    float fog = clamp((vertexDistance - FogRenderDistanceStart) / (FogRenderDistanceEnd - FogRenderDistanceStart), 0.0, 1.0);
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
