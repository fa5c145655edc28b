#version 450
// Water: raises and lowers water-tagged vertices in waves with the wave time and strength.

layout(std140, binding = 1) uniform Projection {
    mat4 ProjMat;
};
layout(std140, binding = 3) uniform ChunkSection {
    mat4 ModelViewMat;
    float ChunkVisibility;
    ivec2 TextureSize;
    ivec3 ChunkPosition;
};
layout(std140, binding = 6) uniform WaveUniforms {
    vec4 WaveParams;     // time (s), wave strength, SSR max distance, SSR quality
    vec4 CelestialParams; // 0, night blend, sun visibility, moon visibility
    vec4 SunDirection;
    vec4 MoonDirection;
};

layout(location = 0) in vec3 Position;
layout(location = 1) in vec4 Color;
layout(location = 2) in vec2 UV0;
layout(location = 3) in ivec2 UV2;

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out vec2 texCoord0;
layout(location = 2) out float vertexDistance;
layout(location = 3) out vec3 worldPos;

void main() {
    vec3 pos = Position + vec3(ChunkPosition);
    // Tag 1 in the low light bits marks water.
    if ((UV2.x & 1) != 0) {
        pos.y += 0.05 * WaveParams.y * (sin(WaveParams.x * 1.5 + pos.x * 0.7 + pos.z * 0.5) - 1.0);
    }
    worldPos = pos;
    vec4 viewPos = ModelViewMat * vec4(pos, 1.0);
    gl_Position = ProjMat * viewPos;
    vertexDistance = length(viewPos.xyz);
    vertexColor = Color * (0.2 + 0.8 * max(UV2.x & 240, UV2.y) / 240.0);
    texCoord0 = UV0;
}
