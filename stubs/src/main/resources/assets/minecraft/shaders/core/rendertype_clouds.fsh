// Stand-in for the game's cloud shader: the cloud colour, faded into the fog.
#version 450

layout(std140, binding = 1) uniform Fog {
    vec4 FogColor;
    float FogRenderDistanceStart;
    float FogRenderDistanceEnd;
    float FogEnvironmentalEnd;
    float FogSkyEnd;
};

layout(location = 0) in vec4 vertexColor;
layout(location = 1) in float vertexDistance;

layout(location = 0) out vec4 fragColor;

void main() {
    float fog = clamp(vertexDistance / FogSkyEnd, 0.0, 1.0);
    fragColor = vec4(mix(vertexColor.rgb, FogColor.rgb, fog), vertexColor.a * (1.0 - fog));
}
