#version 450
// Water: the captured scene behind, refracted by the waves, seen through the water's tint; sun shadows with WATER_SHADOWS.

layout(binding = 0) uniform sampler2D Sampler0;
layout(std140, binding = 2) uniform Fog {
    vec4 FogColor;
    float FogRenderDistanceStart;
    float FogRenderDistanceEnd;
    float FogEnvironmentalEnd;
    float FogSkyEnd;
};
layout(binding = 4) uniform sampler2D Sampler3; // scene colour behind the water
layout(binding = 5) uniform sampler2D Sampler5; // scene depth behind the water
layout(std140, binding = 6) uniform WaveUniforms {
    vec4 WaveParams;      // time (s), wave strength, SSR max distance, SSR quality
    vec4 CelestialParams; // 0, night blend, sun visibility, moon visibility
    vec4 SunDirection;
    vec4 MoonDirection;
};
layout(std140, binding = 7) uniform SceneLightUniforms {
    vec4 HeldLightPosRadius;
    vec4 HeldLightColorStrength;
    vec4 SkyLightColor;
    vec4 HeldLightShadowRange;
    mat4 HeldLightShadowProjView;
};
#ifdef WATER_SHADOWS
layout(binding = 8) uniform sampler2D Sampler4;  // cascade 0
layout(binding = 9) uniform sampler2D Sampler6;  // cascade 1
layout(binding = 10) uniform sampler2D Sampler7; // cascade 2
layout(binding = 11) uniform sampler2D Sampler8; // held light
layout(binding = 12) uniform sampler2D Sampler9; // entity casters
layout(std140, binding = 13) uniform TerrainShadowSplits {
    mat4 CascadeProjView[3];
    vec4 CascadeParams[3];  // texel world size, receiver start, receiver end, active
    vec4 SplitShadowDir;
    vec4 SplitShadowParams; // strength, sunlight warmth, night blend, transition
    vec4 SplitFlags;
};
#endif

layout(location = 0) in vec4 vertexColor;
layout(location = 1) in vec2 texCoord0;
layout(location = 2) in float vertexDistance;
layout(location = 3) in vec3 worldPos;

layout(location = 0) out vec4 fragColor;

#ifdef WATER_SHADOWS
float lit(sampler2D shadowMap, mat4 projView) {
    vec4 clip = projView * vec4(worldPos, 1.0);
    vec3 coord = clip.xyz / clip.w * 0.5 + 0.5;
    if (any(lessThan(coord, vec3(0.0))) || any(greaterThan(coord, vec3(1.0)))) {
        return 1.0;
    }
    return texture(shadowMap, coord.xy).r + 0.001 >= coord.z ? 1.0 : 0.0;
}
#endif

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
#ifdef ALPHA_CUTOUT
    if (color.a < ALPHA_CUTOUT) {
        discard;
    }
#endif
    color.rgb *= mix(vec3(1.0), SkyLightColor.rgb, 0.25);
#ifdef WATER_SHADOWS
    float dist = length(worldPos);
    float sun = 1.0;
    if (CascadeParams[0].w > 0.0 && dist < CascadeParams[0].z) {
        sun = lit(Sampler4, CascadeProjView[0]);
    } else if (CascadeParams[1].w > 0.0 && dist < CascadeParams[1].z) {
        sun = lit(Sampler6, CascadeProjView[1]);
    } else if (CascadeParams[2].w > 0.0 && dist < CascadeParams[2].z) {
        sun = lit(Sampler7, CascadeProjView[2]);
    }
    color.rgb *= 1.0 - SplitShadowParams.x * (1.0 - sun);
#endif
#ifdef WATER_SCREEN_SCENE
    vec2 uv = gl_FragCoord.xy / vec2(textureSize(Sampler3, 0));
    uv += 0.01 * WaveParams.y * sin(WaveParams.x * 1.5 + worldPos.x * 0.7 + worldPos.z * 0.5);
    // Shallow water shows the scene behind; deeper water its own tint.
    float depthBehind = max(texture(Sampler5, uv).r - gl_FragCoord.z, 0.0);
    color.rgb = mix(texture(Sampler3, uv).rgb, color.rgb, clamp(color.a + depthBehind * 50.0, 0.0, 1.0));
    color.a = 1.0;
#endif
    float fog = clamp((vertexDistance - FogRenderDistanceStart) / (FogRenderDistanceEnd - FogRenderDistanceStart), 0.0, 1.0);
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
