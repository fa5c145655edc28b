#version 450
// Terrain shadow caster: transforms section vertices (wind sway included) by the cascade's or held light's matrix.

layout(std140, binding = 3) uniform ChunkSection {
    mat4 ModelViewMat;
    float ChunkVisibility;
    ivec2 TextureSize;
    ivec3 ChunkPosition;
};
layout(std140, binding = 4) uniform ShadowMatrices {
    mat4 LightProjView;  // camera-relative position to light clip space
    vec4 ShadowDir;      // xyz, 0
    vec4 ShadowParams;   // strength, sunlight warmth, night blend, transition
};
layout(std140, binding = 5) uniform WaveUniforms {
    vec4 WaveParams;
    vec4 CelestialParams;
    vec4 SunDirection;
    vec4 MoonDirection;
};

layout(location = 0) in vec3 Position;
layout(location = 1) in vec4 Color;
layout(location = 2) in vec2 UV0;
layout(location = 3) in ivec2 UV2;

layout(location = 0) out vec2 texCoord0;

void main() {
    vec3 pos = Position + vec3(ChunkPosition);
    int tags = UV2.x & 15;
    if ((tags & 2) != 0 && ((tags & 4) == 0 || (tags & 8) != 0)) {
        pos.xz += 0.06 * sin(WaveParams.x * 2.0 + pos.x + pos.z) * vec2(1.0, 0.6);
    }
    gl_Position = LightProjView * vec4(pos, 1.0);
    texCoord0 = UV0;
}
