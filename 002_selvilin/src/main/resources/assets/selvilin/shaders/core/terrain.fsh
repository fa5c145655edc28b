#version 450
// Wind terrain: block atlas texel times vertex colour, cut out below ALPHA_CUTOUT, faded into the fog.

layout(binding = 0) uniform sampler2D Sampler0;
layout(std140, binding = 2) uniform Fog {
    vec4 FogColor;
    float FogRenderDistanceStart;
    float FogRenderDistanceEnd;
    float FogEnvironmentalEnd;
    float FogSkyEnd;
};

layout(location = 0) in vec4 vertexColor;
layout(location = 1) in vec2 texCoord0;
layout(location = 2) in float vertexDistance;

layout(location = 0) out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
#ifdef ALPHA_CUTOUT
    if (color.a < ALPHA_CUTOUT) {
        discard;
    }
#endif
    float fog = clamp((vertexDistance - FogRenderDistanceStart) / (FogRenderDistanceEnd - FogRenderDistanceStart), 0.0, 1.0);
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
